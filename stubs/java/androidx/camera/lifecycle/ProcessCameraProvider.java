// Stand-in for CameraX's ProcessCameraProvider (CameraX is not served): binding use cases to a
// lifecycle owner streams the frames of CameraFrames to each bound ImageAnalysis while the owner is
// started; unbindAll (or the owner's destruction) stops it.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraFrames;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider instance = new ProcessCameraProvider();

    /** One binding: its owner, its observer and, while the owner is started, its frame streams. */
    private static final class Binding implements LifecycleEventObserver {
        final LifecycleOwner owner;
        final List<ImageAnalysis> analyses = new ArrayList<>();
        final List<AutoCloseable> streams = new ArrayList<>();

        Binding(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) start();
            else if (event == Lifecycle.Event.ON_STOP) stop();
            else if (event == Lifecycle.Event.ON_DESTROY) instance.unbind(this);
        }

        void start() {
            if (streams.isEmpty()) for (ImageAnalysis analysis : analyses) streams.add(CameraFrames.stream(analysis));
        }

        void stop() {
            for (AutoCloseable stream : streams) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
            streams.clear();
        }
    }

    private final List<Binding> bindings = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return instance;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return instance;
            }
        };
    }

    /**
     * The selector is ignored here, and neither the calling thread nor a use case already bound to
     * another owner is checked, while CameraX throws for a selector matching no camera and for
     * those cases.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalStateException("The lifecycle owner is destroyed");
        }
        Binding binding = new Binding(owner);
        for (UseCase useCase : useCases) {
            // Only ImageAnalysis use cases are kept and fed frames, so a bound Preview gets
            // nothing, unlike CameraX.
            if (useCase instanceof ImageAnalysis) binding.analyses.add((ImageAnalysis) useCase);
        }
        bindings.add(binding);
        // Observing a started owner replays ON_START at once, which starts the streams.
        owner.getLifecycle().addObserver(binding);
        // The returned Camera has no members, while CameraX's gives access to camera control and
        // camera info.
        return new Camera() {
        };
    }

    public void unbindAll() {
        for (Binding binding : new ArrayList<>(bindings)) unbind(binding);
    }

    private void unbind(Binding binding) {
        binding.stop();
        binding.owner.getLifecycle().removeObserver(binding);
        bindings.remove(binding);
    }
}
