package unnamed;

import java.util.Random;

/**
 * A simple math class for processing fixed point numbers.
 */
public final class FixedMath {
	
	/**
	 * Sine values for angles 0-64.
	 */
	private static final int[] sinTable = new int[65];

	/*
	 * Some initialization for sin().
	 */
	static {
		// Precondition
		sinTable[0] = 0;
		// Entries start scaled by 2^30; the loop builds the rest from the sine recurrence s[i] =
		// k·s[i-1] − s[i-2], with k applied through a 30-bit shift.
		sinTable[1] = 26350943;
		// Recurrence
		for (int i = 2; i < 65; i++) {
			sinTable[i] = (int) (sinTable[i - 1] * 2146836866L >> 30) - sinTable[i - 2];
		}
		// Round to 16.16 fixed point
		for (int i = 0; i < 65; i++) {
			// Adding 8192, half of 2^14, before the shift rounds to nearest, since + binds tighter
			// than >>. Example: index 1 becomes 26350943 / 16384 ≈ 1608.
			sinTable[i] = sinTable[i] + 8192 >> 14;
		}
	}

	/**
	 * Shift applied to tangent values to index the inverse tangent table.
	 */
	private static final int tableShift;
	
	/**
	 * Inverse tangent table.
	 * <p>
	 * Useful for computing atan2().
	 */
	private static final byte[] inverseTable;
	private static final int inverseTableSize;

	/*
	 * Some initialization for atan inverse tangent table.
	 */
	static {
		// Find a safe tableShift value
		int shift = 0;
		int shifted0, shifted1;
		// Halves tan(0) and tan(1) together while tan(1) stays above tan(0). The result is the
		// largest shift that keeps angles 0 and 1 in different slots. Example: tan(1) of about
		// 1608 gives 10.
		for (shifted0 = tan(0), shifted1 = tan(1); shift < 32 && (shifted1 >>= 1) > (shifted0 >>= 1); shift++) ;
		tableShift = shift;

		// Scale tangent values
		int[] shiftedTan = new int[64];
		for (int i = 0; i < 64; i++) {
			// Only angles 0 to 63 are used, because cos(64) is zero and tan(64) would make
			// divide() throw ArithmeticException.
			shiftedTan[i] = tan(i) >> shift;
		}

		// Places similar values in adjacent slots; one angle value can be used for multiple tangents
		inverseTable = new byte[inverseTableSize = shiftedTan[63]];
		// Slots from shiftedTan[x] to shiftedTan[x+1]-1 hold angle x, so lookups round down. An
		// angle whose shifted tangent equals the next one gets no slot. Slots at or past
		// shiftedTan[63] are not stored, and atan2 clamps them to 63.
		for (byte x = 0; x < 63; x++) {
			int start = shiftedTan[x];
			int end = shiftedTan[x + 1];
			for (int k = start; k < end; k++) {
				inverseTable[k] = x;
			}
		}
	}

	/**
	 * Random number generator, created on first use.
	 */
	private static Random random;

	private FixedMath() {
	}

	/**
	 * Multiplies fixed point values.
	 * @param x the first number.
	 * @param y the second number.
	 * @return the multiplication result in fixed point.
	 */
	public static int multiply(int x, int y) {
		// The product is formed in long so it cannot overflow before the 16 fraction bits are
		// dropped. Example: 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
		return (int) (((long) x * (long) y) >> 16);
	}

	/**
	 * Divides fixed point values.
	 * @param x the first number.
	 * @param y the second number.
	 * @return the division result in fixed point.
	 */
	public static int divide(int x, int y) {
		// Computes x·65536/y, and a y of zero throws ArithmeticException. Example: divide(0x10000,
		// 0x20000) returns 0x8000 (0.5).
		return (int) (((long) x << 32) / (long) y >> 16);
	}

	/**
	 * Returns the sine in fixed point of an angle here in the range 0 to 256 corresponding to
	 * 0 to 2*Math.PI in radians.
	 * @param angle the angular measure.
	 * @return the sine as a fixed point value.
	 */
	public static int sin(int angle) {
		// The mask wraps any angle, negatives included, into one turn of 256, so -1 becomes 255.
		int index = angle & 0xFF;
		// Mirror the angle into the first quadrant of the table
		if (index < 128) {
			if (index < 64) {
				return sinTable[index];
			} else {
				// sinTable has 65 entries, so index 64 reached here is valid.
				return sinTable[128 - index];
			}
		} else {
			if (index < 192) {
				return -sinTable[index - 128];
			} else {
				return -sinTable[256 - index];
			}
		}
	}

	/**
	 * Returns the cosine in fixed point of an angle here in the range 0 to 256 corresponding to
	 * 0 to 2*Math.PI in radians.
	 * @param angle the angular measure.
	 * @return the cosine as a fixed point value.
	 */
	public static int cos(int angle) {
		int index = angle & 0xFF;
		// Mirror the angle into the first quadrant of the table
		if (index < 128) {
			if (index < 64) {
				// The cosine is the sine a quarter turn (64 steps) ahead.
				return sinTable[64 - index];
			} else {
				return -sinTable[index - 64];
			}
		} else {
			if (index < 192) {
				return -sinTable[192 - index];
			} else {
				return sinTable[index - 192];
			}
		}
	}

	/**
	 * Returns the tangent of an angle as a fixed point value.
	 * @param angle the angular measure.
	 * @return the tangent as a fixed point value.
	 */
	private static int tan(int angle) {
		// Only called with 0 to 63; at 64 the cosine is zero and divide() throws.
		int y = sin(angle);
		int x = cos(angle);
		return divide(y, x);
	}

	/** 
	 * Returns the inverse tangent as an angle between -128 to 128 corresponding to
	 * -Math.PI to Math.PI in radians.
	 * @param y the vertical component.
	 * @param x the horizontal component.
	 * @return the angle in the range -128 to 128.
	 */
	public static int atan2(int y, int x) {
		// Angle looked up in the inverse tangent table
		int value;
		// The +1 keeps an x of zero from dividing by zero.
		int scaled = divide(y, abs(x) + 1);
		// Adding half a slot before the shift rounds the ratio to the nearest slot.
		int shiftedValue = (scaled + (1 << tableShift - 1)) >> tableShift;
		if (shiftedValue < 0) {
			// Negative ratios reuse the table through atan's odd symmetry. Ratios past the table
			// clamp to ±63.
			if (shiftedValue <= -inverseTableSize) {
				value = -63;
			} else {
				value = -inverseTable[-shiftedValue];
			}
		} else if (shiftedValue >= inverseTableSize) {
			value = 63;
		} else {
			value = inverseTable[shiftedValue];
		}
		// Adjust the angle to the quadrant of (x, y)
		if (x > 0) {
			return value;
		} else if (x < 0) {
			if (y < 0) {
				// For x < 0 the angle is reflected across the y axis; value has the sign of y, so
				// the result stays within -128 to 128.
				return -128 - value;
			} else if (y > 0) {
				return 128 - value;
			} else {
				return 128;
			}
		} else {
			if (y > 0) {
				return 64;
			} else {
				return -64;
			}
		}
	}

	/**
	 * Approximates the length of the vector (x, y).
	 * @param dx not used.
	 * @param dy not used.
	 * @param x the x component.
	 * @param y the y component.
	 * @return the approximate length.
	 */
	public static int approxMagnitude(int dx, int dy, int x, int y) {
		// Find absolute values
		int absX = x;
		if (x < 0) {
			absX = -absX;
		}
		int absY = y;
		if (y < 0) {
			absY = -absY;
		}
		// Sum of the absolute values minus half of the smaller one
		return absX + absY - ((absX > absY ? absY : absX) >> 1);
	}

	/**
	 * Returns the fixed point square root of a value.
	 * @param value A value you want the square root of.
	 * @return The square root.
	 */
	public static int sqrt(int value) {
		if (value <= 0) {
			return 0;
		}
		long root = 0L;
		long remainder = value;
		// Determine the root bit by bit, from the highest bit down
		for (int shift = 30; shift >= 8; shift--) {
			long newRoot = root | 1 << shift;
			if (remainder >= newRoot) {
				remainder -= newRoot;
				root = newRoot + (1 << shift);
			}
			// Shift the remainder for the next bit
			remainder <<= 1;
		}
		return (int) (root >> 8);
	}

	/**
	 * Returns the absolute value of an integer value.
	 * @param value a value.
	 * @return the absolute value of the argument.
	 */
	public static int abs(int value) {
		if (value < 0) {
			return -value;
		} else {
			return value;
		}
	}

	/**
	 * Returns the smaller of two values.
	 * @param value0 a value.
	 * @param value1 a value.
	 * @return the smaller value of the two arguments.
	 */
	public static int min(int value0, int value1) {
		if (value0 < value1) {
			return value0;
		} else {
			return value1;
		}
	}

	/**
	 * Returns the bigger of two values.
	 * @param value0 a value.
	 * @param value1 a value.
	 * @return the bigger value of the two arguments.
	 */
	public static int max(int value0, int value1) {
		if (value0 > value1) {
			return value0;
		} else {
			return value1;
		}
	}

	/**
	 * Returns a modulo value that keeps negative to positive range patterns.
	 * @param a the value being 'wrapped'.
	 * @param b the wrapping bound value.
	 * @return the wrapped value.
	 */
	public static int positiveMod(int a, int b) {
		int value = a % b;
		// Java's % keeps the sign of a, so a negative remainder is lifted by b; positiveMod(-3,
		// 256) is 253. A b of zero throws ArithmeticException.
		if (value < 0) {
			return b + value;
		} else {
			return value;
		}
	}

	/**
	 * Returns a random value scaled to the given range.
	 * <p>
	 * Creates the {@link Random} generator on first use, takes the top
	 * 16 bits of its next integer and multiplies them with the supplied
	 * range.
	 * @param range a range value.
	 * @return the scaled random value.
	 */
	public static int randomScaled(int range) {
		if (random == null) {
			random = new Random();
		}
		// The top 16 bits are 0 to 65535, so a positive range gives 0 to range-1 (range 100 gives
		// at most 99). A range above 32768 can overflow the int product.
		return ((random.nextInt() >>> 16) * range) >> 16;
	}
}
