// Part of the CameraX stand-in (CameraX is not served): the frames the stand-in camera sees come
// from image files that the run names; a bound ImageAnalysis gets them as YUV_420_888 ImageProxys.
package androidx.camera.core;

import android.graphics.ImageFormat;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.imageio.ImageIO;

public final class CameraFrames {

    /** Time between two frames of a bound camera. */
    public static final long FRAME_INTERVAL_MS = 40;

    private static volatile List<File> files = List.of();
    private static volatile int rotationDegrees = 0;
    private static final Map<File, int[][]> decoded = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "camera-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private CameraFrames() {
    }

    /** From now on the camera sees these image files (PNG or JPEG), one per frame, in turn; none: no frames. */
    public static void show(File... images) {
        files = List.of(images);
    }

    /** The rotation every frame reports (the default 0: the files are upright as the user holds the phone). */
    public static void setRotationDegrees(int degrees) {
        rotationDegrees = degrees;
    }

    /**
     * Starts handing frames to the analysis' analyzer (stand-in plumbing for ProcessCameraProvider);
     * closing the returned handle stops it.
     */
    public static AutoCloseable stream(ImageAnalysis analysis) {
        AtomicBoolean open = new AtomicBoolean(false);
        int[] index = {0};
        ScheduledFuture<?> task = clock.scheduleWithFixedDelay(() -> {
            List<File> current = files;
            Target target = new Target(analysis);
            if (open.get() || current.isEmpty() || !target.ready()) return;
            File file = current.get(index[0]++ % current.size());
            open.set(true);
            if (!target.deliver(new Frame(yuv(file), rotationDegrees, open))) open.set(false);
        }, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        return () -> task.cancel(false);
    }

    /** The analyzer and its executor as set at the time of one frame. */
    private static final class Target {
        final java.util.concurrent.Executor executor;
        final ImageAnalysis.Analyzer analyzer;

        Target(ImageAnalysis analysis) {
            executor = analysis.executor;
            analyzer = analysis.analyzer;
        }

        boolean ready() {
            return executor != null && analyzer != null;
        }

        boolean deliver(Frame frame) {
            try {
                executor.execute(() -> analyzer.analyze(frame));
                return true;
            } catch (RejectedExecutionException e) {
                return false;
            }
        }
    }

    /** The file as YUV 4:2:0 planes (Y, U, V; BT.601, video range), cropped to even sides; {width, height} last. */
    private static int[][] yuv(File file) {
        return decoded.computeIfAbsent(file, f -> {
            BufferedImage image;
            try {
                image = ImageIO.read(f);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (image == null) throw new IllegalArgumentException("Not an image: " + f);
            int width = image.getWidth() & ~1, height = image.getHeight() & ~1;
            int[] y = new int[width * height];
            int[] u = new int[width * height / 4], v = new int[width * height / 4];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int rgb = image.getRGB(col, row);
                    int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                    y[row * width + col] = clamp(16 + (65.738 * r + 129.057 * g + 25.064 * b) / 256);
                    if (row % 2 == 0 && col % 2 == 0) {
                        int c = (row / 2) * (width / 2) + col / 2;
                        u[c] = clamp(128 + (-37.945 * r - 74.494 * g + 112.439 * b) / 256);
                        v[c] = clamp(128 + (112.439 * r - 94.154 * g - 18.285 * b) / 256);
                    }
                }
            }
            return new int[][]{y, u, v, {width, height}};
        });
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static final class Frame implements ImageProxy {
        private final int width, height, rotation;
        private final PlaneProxy[] planes;
        private final AtomicBoolean open;

        Frame(int[][] yuv, int rotation, AtomicBoolean open) {
            width = yuv[3][0];
            height = yuv[3][1];
            this.rotation = rotation;
            this.open = open;
            planes = new PlaneProxy[]{plane(yuv[0], width), plane(yuv[1], width / 2), plane(yuv[2], width / 2)};
        }

        private static PlaneProxy plane(int[] values, int rowStride) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(values.length);
            for (int value : values) buffer.put((byte) value);
            buffer.flip();
            return new PlaneProxy() {
                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }

                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }
            };
        }

        @Override
        public void close() {
            open.set(false);
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> rotation;
        }
    }
}
