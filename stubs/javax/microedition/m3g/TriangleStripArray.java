// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// triangle strips over consecutive vertices starting at a first index.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

	private final int firstIndex;
	private final int[] stripLengths;

	public TriangleStripArray(int firstIndex, int[] stripLengths) {
		this.firstIndex = firstIndex;
		this.stripLengths = (int[]) stripLengths.clone();
	}
}
