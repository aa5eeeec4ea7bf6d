// Stand-in for android-gif-drawable's native GIF decoder (libpl_droidsonroids_gif.so is built for Android
// only and does not load on the JVM): a Robolectric shadow of GifInfoHandle (registered in
// robolectric.properties) that decodes the GIF with javax.imageio and renders its frames into the Bitmap.
package stubs.gif;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    /** Time between two frames of an animated GIF, in ms. */
    private static final int FRAME_DELAY = 100;

    private final List<BufferedImage> frames = new ArrayList<>();
    private int next;
    private boolean recycled;

    /** The real class loads the native library here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__(AssetFileDescriptor descriptor) throws IOException {
        byte[] bytes;
        try (InputStream in = descriptor.createInputStream()) {
            bytes = in.readNBytes((int) descriptor.getLength());
        }
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            reader.setInput(stream);
            for (int i = 0, n = reader.getNumImages(true); i < n; i++) frames.add(reader.read(i));
        } finally {
            reader.dispose();
        }
        if (frames.isEmpty()) throw new IOException("No frame in the GIF");
    }

    @Implementation
    protected int getWidth() {
        return frames.get(0).getWidth();
    }

    @Implementation
    protected int getHeight() {
        return frames.get(0).getHeight();
    }

    @Implementation
    protected int getNumberOfFrames() {
        return frames.size();
    }

    @Implementation
    protected boolean isOpaque() {
        return !frames.get(0).getColorModel().hasAlpha();
    }

    /** Draws the next frame into the bitmap; returns the time until the one after, or -1 at the end. */
    @Implementation
    protected long renderFrame(Bitmap bitmap) {
        BufferedImage frame = frames.get(next);
        int width = Math.min(frame.getWidth(), bitmap.getWidth()), height = Math.min(frame.getHeight(), bitmap.getHeight());
        bitmap.setPixels(frame.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
        next = (next + 1) % frames.size();
        return frames.size() > 1 ? FRAME_DELAY : -1;
    }

    @Implementation
    protected long restoreRemainder() {
        return 0;
    }

    @Implementation
    protected void saveRemainder() {
    }

    @Implementation
    protected boolean isRecycled() {
        return recycled;
    }

    @Implementation
    protected void recycle() {
        recycled = true;
    }
}
