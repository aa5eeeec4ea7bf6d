// Stand-in for CameraX's Camera, CameraControl and CameraInfo (CameraX is not served): what
// bindToLifecycle returns; the callers only read the two members.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
