// Stand-in for android-gif-drawable's native decoder (its library is built for Android's libc and can't load on the JVM):
// a Robolectric shadow of GifInfoHandle that decodes the GIF with javax.imageio and renders its first frame.
package stubs.gif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    private static final Map<Long, BufferedImage> images = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong();

    /** Skips LibraryLoader.loadLibrary(): there is no native library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Resources reach the decoder as a file descriptor and the offset of the GIF in that file. */
    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginal) throws IOException {
        FileInputStream in = new FileInputStream(fd);
        in.getChannel().position(offset);
        return open(in);
    }

    @Implementation
    protected static long openByteArray(byte[] bytes) throws IOException {
        return open(new java.io.ByteArrayInputStream(bytes));
    }

    @Implementation
    protected static int getWidth(long handle) {
        return images.get(handle).getWidth();
    }

    @Implementation
    protected static int getHeight(long handle) {
        return images.get(handle).getHeight();
    }

    @Implementation
    protected static int getNumberOfFrames(long handle) {
        return 1;
    }

    /** Draws the frame into the drawable's bitmap; -1 tells the drawable that no later frame follows. */
    @Implementation
    protected static long renderFrame(long handle, Bitmap bitmap) {
        BufferedImage image = images.get(handle);
        int width = image.getWidth();
        int height = image.getHeight();
        bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
        return -1;
    }

    @Implementation
    protected static void free(long handle) {
        images.remove(handle);
    }

    private static long open(InputStream in) throws IOException {
        ImageInputStream stream = ImageIO.createImageInputStream(in);
        Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
        ImageReader reader = readers.hasNext() ? readers.next() : null;
        if (reader == null || !"gif".equalsIgnoreCase(reader.getFormatName())) {
            // The real decoder refuses anything but a GIF the same way, and GifImageView then falls back to a plain image.
            throw new IOException("not a GIF");
        }
        reader.setInput(stream);
        long handle = handles.incrementAndGet();
        images.put(handle, reader.read(0));
        return handle;
    }
}
