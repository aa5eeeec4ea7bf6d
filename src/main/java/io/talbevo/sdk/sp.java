package io.talbevo.sdk;

// Class and method names are bound to the JNI symbols of the native libraries.
public class sp {

    static {
        // Runs once on first use of this class; a missing library throws UnsatisfiedLinkError, and
        // later uses fail with NoClassDefFoundError.
        System.loadLibrary("opencv_java4");
        System.loadLibrary("scanning-native-lib");
        System.loadLibrary("scanning-native-jni-lib");
    }

    public static native byte[] d(byte[] data);

    public static native byte[] e(byte[] data);

    public static native long oFB2(long matAddress, int x, int y, int z, int w, boolean save);

    public static native long p(long mat1Address, long mat2Address);

    public static native double bD(long imageAddress);

    public static native int vFFF2(long imageAddress, int x, int y, int z, int w);
}
