// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// polygon culling and perspective correction settings.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

	public static final int CULL_BACK = 160;

	private int culling = CULL_BACK;
	private boolean perspectiveCorrection;

	public void setCulling(int mode) {
		this.culling = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
		this.perspectiveCorrection = enable;
	}
}
