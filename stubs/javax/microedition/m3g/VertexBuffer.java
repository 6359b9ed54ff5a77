// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// a vertex buffer keeps its position array and texture coordinate arrays with their scale and bias.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

	private VertexArray positions;
	private float positionScale;
	private float[] positionBias;
	private VertexArray[] texCoords = new VertexArray[Graphics3D.TEXTURE_UNITS];
	private float[] texCoordScales = new float[Graphics3D.TEXTURE_UNITS];
	private float[][] texCoordBiases = new float[Graphics3D.TEXTURE_UNITS][];

	/**
	 * M3G throws IllegalArgumentException for a bias shorter than three; this stub keeps any bias.
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
		this.positionScale = scale;
		this.positionBias = bias == null ? null : (float[]) bias.clone();
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords[index] = texCoords;
		this.texCoordScales[index] = scale;
		this.texCoordBiases[index] = bias == null ? null : (float[]) bias.clone();
	}

	/**
	 * A new buffer with the same arrays, scales and biases; later changes to either do not affect the other.
	 */
	public Object3D duplicate() {
		VertexBuffer copy = new VertexBuffer();
		copy.setPositions(positions, positionScale, positionBias);
		for (int i = 0; i < texCoords.length; i++) {
			copy.setTexCoords(i, texCoords[i], texCoordScales[i], texCoordBiases[i]);
		}
		return copy;
	}
}
