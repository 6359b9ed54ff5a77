// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// blending and depth buffer settings.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

	public static final int ALPHA = 64;
	private static final int REPLACE = 68;

	private int blending = REPLACE;
	private boolean depthTest = true, depthWrite = true;

	public void setBlending(int mode) {
		this.blending = mode;
	}

	public void setDepthTestEnable(boolean enable) {
		this.depthTest = enable;
	}

	public void setDepthWriteEnable(boolean enable) {
		this.depthWrite = enable;
	}
}
