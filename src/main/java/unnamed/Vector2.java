package unnamed;

/**
 * A two dimensional vector of 16.16 fixed point values.
 * <p>
 * Angles are in the range 0 to 256 as used by {@link FixedMath}; the polar
 * setters place an angle a at (cos a, sin a).
 */
public final class Vector2 implements Indexer {

	/**
	 * The components.
	 */
	public int x, y;

	public Vector2() {
	}

	public Vector2(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void set(Vector2 v) {
		x = v.x;
		y = v.y;
	}

	/**
	 * Sets this vector to a - b.
	 */
	public void setDifference(Vector2 a, Vector2 b) {
		x = a.x - b.x;
		y = a.y - b.y;
	}

	/**
	 * Sets this vector to a + b.
	 */
	public void setSum(Vector2 a, Vector2 b) {
		x = a.x + b.x;
		y = a.y + b.y;
	}

	/**
	 * Sets this vector to v divided by the fixed point value n.
	 */
	public void setDivided(Vector2 v, int n) {
		x = FixedMath.divide(v.x, n);
		y = FixedMath.divide(v.y, n);
	}

	/**
	 * Sets this vector to the given length in the given direction.
	 */
	public void setPolar(int length, int angle) {
		x = FixedMath.multiply(length, FixedMath.cos(angle));
		y = FixedMath.multiply(length, FixedMath.sin(angle));
	}

	/**
	 * Moves this vector by the given length in the given direction.
	 */
	public void offsetPolar(int length, int angle) {
		x += FixedMath.multiply(length, FixedMath.cos(angle));
		y += FixedMath.multiply(length, FixedMath.sin(angle));
	}

	public void add(Vector2 v) {
		x += v.x;
		y += v.y;
	}

	public void add(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public void subtract(Vector2 v) {
		x -= v.x;
		y -= v.y;
	}

	public void subtract(int dx, int dy) {
		x -= dx;
		y -= dy;
	}

	/**
	 * Multiplies both components by the fixed point value n.
	 */
	public void scale(int n) {
		x = FixedMath.multiply(x, n);
		y = FixedMath.multiply(y, n);
	}

	/**
	 * Divides both components by the fixed point value n.
	 */
	public void divide(int n) {
		x = FixedMath.divide(x, n);
		y = FixedMath.divide(y, n);
	}

	/**
	 * Returns the fixed point dot product with v.
	 */
	public int dot(Vector2 v) {
		return FixedMath.multiply(x, v.x) + FixedMath.multiply(y, v.y);
	}

	/**
	 * Returns the fixed point length.
	 */
	public int length() {
		return length(x, y);
	}

	/**
	 * Returns the direction as an angle from -128 to 128, counted from the
	 * y axis towards the x axis: (sin a, cos a) points along this vector.
	 */
	public int angle() {
		return FixedMath.atan2(x, y);
	}

	public boolean equalTo(Vector2 v) {
		return x == v.x && y == v.y;
	}

	/**
	 * Orders vectors by their length.
	 */
	public int compareTo(Object object) {
		Vector2 v = (Vector2) object;
		// Compares squared lengths in long: no square root, and 16.16 squares overflow int.
		// Example: a length of 200.0 squares to about 1.7e15.
		long d = (long) x * x + (long) y * y - ((long) v.x * v.x + (long) v.y * v.y);
		return d > 0 ? 1 : (d < 0 ? -1 : 0);
	}

	/**
	 * Finds the point of the segment from a to b that is closest to p.
	 * @param out receives the closest point.
	 * @return the fixed point distance from p to that point.
	 */
	public static int closestPoint(Vector2 a, Vector2 b, Vector2 p, Vector2 out) {
		int dx = b.x - a.x;
		int dy = b.y - a.y;
		int squared = FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy);
		int t = 0;
		// A segment of zero length keeps t at 0, so out is a.
		if (squared > 0) {
			// t is the fraction along the segment, 0 to 65536. Example: a (0, 0), b (4, 0), p (1,
			// 3) gives t 16384 (0.25), out (1, 0) and a distance of 3.0.
			t = FixedMath.divide(FixedMath.multiply(p.x - a.x, dx) + FixedMath.multiply(p.y - a.y, dy), squared);
			// Clamped so out stays between a and b.
			t = FixedMath.min(FixedMath.max(t, 0), 65536);
		}
		out.x = a.x + FixedMath.multiply(dx, t);
		out.y = a.y + FixedMath.multiply(dy, t);
		return length(p.x - out.x, p.y - out.y);
	}

	/**
	 * Projects p onto the segment starting at origin that runs along tangent.
	 * @param tangent the segment.
	 * @param direction the segment's unit direction.
	 * @param out receives the projected point.
	 */
	public static void project(Vector2 tangent, Vector2 direction, Vector2 origin, Vector2 p, Vector2 out) {
		// Distance along the direction, which must be a unit vector for this to hold.
		int along = FixedMath.multiply(p.x - origin.x, direction.x) + FixedMath.multiply(p.y - origin.y, direction.y);
		// tangent.dot(direction) is the segment's length, so out stays on the segment.
		along = FixedMath.min(FixedMath.max(along, 0), tangent.dot(direction));
		out.x = origin.x + FixedMath.multiply(direction.x, along);
		out.y = origin.y + FixedMath.multiply(direction.y, along);
	}

	/**
	 * Sets the cells of a width x height grid (row after row in one array)
	 * whose centres lie inside the convex polygon of the given corners (in
	 * cells).
	 * @param wrap true wraps cells outside the grid around, false leaves them out.
	 */
	public static void fillPolygon(Vector2[] points, byte[] grid, int width, int height, byte value, boolean wrap) {
		fill(points, grid, null, width, height, value, wrap);
	}

	/**
	 * Same as above for a grid of rows, grid[y][x]; cells outside the rows are left out.
	 */
	public static void fillPolygon(Vector2[] points, byte[][] grid, int width, int height, byte value, boolean wrap) {
		fill(points, null, grid, width, height, value, wrap);
	}

	/**
	 * Fills either the single array or the rows.
	 */
	private static void fill(Vector2[] points, byte[] cells, byte[][] rows, int width, int height, byte value, boolean wrap) {
		// span holds the row's first cell, the cell after its last, and the row after the
		// polygon's last.
		int[] span = new int[3];
		for (int y = rowRange(points, span); y < span[2]; y++) {
			if (scanRow(points, y, span)) {
				for (int x = span[0]; x < span[1]; x++) {
					// With wrap, cells off the grid come back from the other side; without it they
					// are skipped below.
					int cx = wrap ? FixedMath.positiveMod(x, width) : x;
					int cy = wrap ? FixedMath.positiveMod(y, height) : y;
					if (cx < 0 || cx >= width || cy < 0 || cy >= height) {
						continue;
					}
					if (rows == null) {
						// Row after row in one array: index is y times width plus x.
						cells[cy * width + cx] = value;
					} else if (wrap || cy < rows.length && cx < rows[cy].length) {
						rows[cy][cx] = value;
					}
				}
			}
		}
	}

	private static int length(int x, int y) {
		return FixedMath.sqrt(FixedMath.multiply(x, x) + FixedMath.multiply(y, y));
	}

	/**
	 * Returns the polygon's first row and puts the row after its last in span[2].
	 */
	private static int rowRange(Vector2[] points, int[] span) {
		int top = points[0].y;
		span[2] = top;
		for (int i = 1; i < points.length; i++) {
			top = FixedMath.min(top, points[i].y);
			span[2] = FixedMath.max(span[2], points[i].y);
		}
		return top;
	}

	/**
	 * Puts the cells of the row whose centres lie inside the polygon in
	 * span[0] (first) to span[1] (exclusive); false when the row misses it.
	 */
	private static boolean scanRow(Vector2[] points, int row, int[] span) {
		// in half cells, so that cell centres are whole numbers
		int centre = (row << 1) + 1;
		int left = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		// j trails i, so every edge is visited once, the closing one included.
		for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
			int y0 = points[j].y << 1;
			int y1 = points[i].y << 1;
			// An edge counts only when its ends lie on opposite sides of the centre line. Flat
			// edges never count, so the division below has no zero. Doubled corners are even and
			// centres odd, so no corner lies on the line.
			if ((y0 < centre) != (y1 < centre)) {
				int x0 = points[j].x << 1;
				// Where the edge crosses the centre line, in half cells.
				int edgeX = x0 + (centre - y0) * ((points[i].x << 1) - x0) / (y1 - y0);
				left = FixedMath.min(left, edgeX);
				right = FixedMath.max(right, edgeX);
			}
		}
		// Back to cells. Example: crossings 2 and 8 (1.0 and 4.0) give cells 1 to 3, whose centres
		// 1.5, 2.5 and 3.5 are inside.
		span[0] = left >> 1;
		span[1] = right >> 1;
		// With no crossing left and right keep their start values, so left > right marks a missed
		// row.
		return left <= right;
	}
}
