// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// a background keeps whether it clears the colour and depth buffers.
package javax.microedition.m3g;

public class Background extends Object3D {

	private boolean colorClear = true, depthClear = true;

	public void setColorClearEnable(boolean enable) {
		this.colorClear = enable;
	}

	public void setDepthClearEnable(boolean enable) {
		this.depthClear = enable;
	}
}
