// Stand-in for CameraX's CameraInfo (CameraX is not served); no member is called.
package androidx.camera.core;

public interface CameraInfo {
}
