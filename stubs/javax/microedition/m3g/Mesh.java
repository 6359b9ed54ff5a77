// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// a mesh keeps its vertex buffer, one index buffer and appearance per submesh.
package javax.microedition.m3g;

public class Mesh extends Node {

	private final VertexBuffer vertices;
	private final IndexBuffer[] submeshes;
	private final Appearance[] appearances;

	public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
		this.vertices = vertices;
		this.submeshes = (IndexBuffer[]) submeshes.clone();
		this.appearances = (Appearance[]) appearances.clone();
	}
}
