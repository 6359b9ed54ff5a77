// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// a camera keeps its perspective projection.
package javax.microedition.m3g;

public class Camera extends Node {

	private float fovy, aspectRatio, near, far;

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}
}
