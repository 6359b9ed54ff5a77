// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// an appearance keeps its polygon mode, compositing mode and textures.
package javax.microedition.m3g;

public class Appearance extends Object3D {

	private PolygonMode polygonMode;
	private CompositingMode compositingMode;
	private final Texture2D[] textures = new Texture2D[Graphics3D.TEXTURE_UNITS];

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}
}
