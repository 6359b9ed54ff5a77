// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// a 2D image kept as pixel bytes: a palettized image keeps one index byte per pixel and its palette,
// a mutable image keeps the format's bytes per pixel and takes updates through set().
package javax.microedition.m3g;

public class Image2D extends Object3D {

	public static final int RGB = 99;
	public static final int RGBA = 100;

	private final int format, width, height;
	private final byte[] pixels;
	private final byte[] palette;

	/**
	 * A mutable image, all pixels zero.
	 */
	public Image2D(int format, int width, int height) {
		this(format, width, height, bytesPerPixel(format), null);
	}

	/**
	 * An immutable palettized image: pixels holds one palette index per pixel.
	 */
	public Image2D(int format, int width, int height, byte[] pixels, byte[] palette) {
		this(format, width, height, 1, palette);
		System.arraycopy(pixels, 0, this.pixels, 0, width * height);
	}

	private Image2D(int format, int width, int height, int bytesPerPixel, byte[] palette) {
		this.format = format;
		this.width = width;
		this.height = height;
		this.pixels = new byte[width * height * bytesPerPixel];
		this.palette = palette == null ? null : (byte[]) palette.clone();
	}

	private static int bytesPerPixel(int format) {
		return format == RGBA ? 4 : 3;
	}

	/**
	 * Copies a width x height block of pixels, row by row, to (x, y) of this mutable image.
	 */
	public void set(int x, int y, int width, int height, byte[] image) {
		// Unlike M3G, whose set throws IllegalStateException on an immutable image, this stub has
		// no mutability check.
		int bpp = bytesPerPixel(format);
		for (int row = 0; row < height; row++) {
			System.arraycopy(image, row * width * bpp, pixels, ((y + row) * this.width + x) * bpp, width * bpp);
		}
	}
}
