// Stand-in for CameraX's Camera (CameraX is not served): what bindToLifecycle returns; the callers
// keep it and call no member.
package androidx.camera.core;

public interface Camera {
}
