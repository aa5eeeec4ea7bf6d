// Stand-in for CameraX's CameraControl (CameraX is not served); no member is called.
package androidx.camera.core;

public interface CameraControl {
}
