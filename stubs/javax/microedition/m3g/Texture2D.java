// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// a texture keeps its image, filtering and wrapping modes.
package javax.microedition.m3g;

public class Texture2D extends Object3D {

	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_NEAREST = 210;
	public static final int WRAP_CLAMP = 240;
	private static final int WRAP_REPEAT = 241;

	private final Image2D image;
	private int levelFilter = FILTER_BASE_LEVEL, imageFilter = FILTER_NEAREST;
	private int wrapS = WRAP_REPEAT, wrapT = WRAP_REPEAT;

	public Texture2D(Image2D image) {
		this.image = image;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	public void setWrapping(int wrapS, int wrapT) {
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}
}
