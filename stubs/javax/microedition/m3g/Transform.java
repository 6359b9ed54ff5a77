// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// a 4x4 matrix (row-major) that translations and rotations are multiplied onto from the right.
package javax.microedition.m3g;

public class Transform {

	private final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = i % 5 == 0 ? 1f : 0f;
		}
	}

	public void postTranslate(float tx, float ty, float tz) {
		postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
	}

	/**
	 * Multiplies by a rotation of angle degrees about the axis (ax, ay, az); a zero axis with a non-zero angle is an error.
	 */
	public void postRotate(float angle, float ax, float ay, float az) {
		if (angle == 0) return;
		float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (length == 0) throw new IllegalArgumentException();
		ax /= length;
		ay /= length;
		az /= length;
		float c = (float) Math.cos(Math.toRadians(angle));
		float s = (float) Math.sin(Math.toRadians(angle));
		float t = 1 - c;
		postMultiply(new float[] {
			t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
			t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
			t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
			0, 0, 0, 1});
	}

	private void postMultiply(float[] r) {
		float[] product = new float[16];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				float sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += m[row * 4 + k] * r[k * 4 + col];
				}
				product[row * 4 + col] = sum;
			}
		}
		System.arraycopy(product, 0, m, 0, 16);
	}
}
