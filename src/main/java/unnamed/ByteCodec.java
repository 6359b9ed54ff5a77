/*
 * Static helpers that write and read big-endian ints, shorts, booleans and byte matrices in a byte
 * array at a given offset, with no checks beyond the array's own bounds.
 */
package unnamed;

public final class ByteCodec {

	private ByteCodec() {	
	}
	
	public static byte[] putInt(byte[] out, int offset, int value) {
		// Most significant byte first: 0x12345678 is stored as 12 34 56 78.
		out[offset++] = (byte) (value >> 24);
		out[offset++] = (byte) (value >>> 16);
		out[offset++] = (byte) (value >>> 8);
		out[offset]   = (byte) value;
		return out;
	}
	
	public static int getInt(byte[] in, int offset) {
		// Each byte is masked to 0..255 before shifting so its sign does not spill into the higher
		// bytes.
		return ((in[offset++] & 0xFF) << 24)
		     | ((in[offset++] & 0xFF) << 16)
		     | ((in[offset++] & 0xFF) << 8)
		     | (in[offset]   & 0xFF);
	}
	
	public static byte[] putShort(byte[] out, int offset, int value) {
		out[offset++] = (byte) (value >>> 8);
		out[offset]   = (byte) value;
		return out;
	}
	
	public static int getShort(byte[] in, int offset) {
		// Returns 0 to 65535; the sign is not restored here.
		return ((in[offset++] & 0xFF) << 8)
		     | (in[offset]   & 0xFF);
	}

	public static void putBoolean(byte[] out, int offset, boolean value) {
		out[offset] = (byte) (value ? 1 : 0);
	}

	public static boolean getBoolean(byte[] in, int offset) {
		return in[offset] != 0;
	}

	public static byte[] getBooleans(byte[] in, int offset, boolean[] outValues, int length) {
		for (int i = 0; i < length; i++) {
			outValues[i] = getBoolean(in,offset++ );
		}
		return in;
	}

	public static byte[] getShorts(byte[] in, int offset, int[] outValues, int length) {
		for (int i = 0; i < length; i++) {
			// The cast restores the sign, so bytes FF FE give -2.
			outValues[i] = (short) getShort(in, offset );
			offset+=2;
		}
		return in;
	}

	public static byte[] putByteMatrix(byte[] out, int offset, int[][] A, int rows, int cols) {
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				// Only the low 8 bits of each value are stored.
				out[offset++] = (byte) A[i][j];
			}
		}
		return out;
	}

	public static byte[] getByteMatrix(byte[] in, int offset, int[][] outA, int rows, int cols) {
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				// Bytes are sign-extended, so a stored 200 reads back as -56.
				outA[i][j] = in[offset++];
			}
		}
		return in;
	}
}
