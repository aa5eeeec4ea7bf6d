// Stand-in for CameraX's ImageInfo (CameraX is not served): the frame's rotation.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
