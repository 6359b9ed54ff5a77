// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// an array of per-vertex values with 8-bit components.
package javax.microedition.m3g;

public class VertexArray extends Object3D {

	private final int numComponents;
	private final byte[] values;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		this.numComponents = numComponents;
		this.values = new byte[numVertices * numComponents];
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
		System.arraycopy(values, 0, this.values, firstVertex * numComponents, numVertices * numComponents);
	}
}
