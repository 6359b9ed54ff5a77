package unnamed;

import java.io.DataInput;
import java.io.IOException;

/**
 * A tile or sprite definition: its data bits and its image sequence.
 * 
 * The first value holds the data bits in its low bits and the base image index in bits 21-31. The
 * second value holds the animation: bits 0-7 the frame count (0 or 1 for a still image), bits 8-15
 * the ticks per frame (0 counts as 1).
 */
public final class SpriteData {

	public int state;

	/** Number of animation frames, 0 when still */
	public int frameCount;

	private int animation;

	private int ticks;

	private int offset;

	private int tick;

	public final void setValues(int state, int animation) {
		this.state = state;
		this.animation = animation;
		// Counts 0 and 1 both give 0, a still image. Example: animation 0x0304 gives 4 frames of 3
		// ticks each.
		frameCount = (animation & 0xff) > 1 ? animation & 0xff : 0;
		ticks = (animation >> 8 & 0xff) == 0 ? 1 : animation >> 8 & 0xff;
		// New values always restart the sequence.
		reset();
	}

	/**
	 * Writes both values as big-endian ints
	 */
	public final void saveValues(byte[] buffer, int offset) {
		ByteCodec.putInt(buffer, offset, state);
		ByteCodec.putInt(buffer, offset + 4, animation);
	}

	/**
	 * @return the current image index
	 */
	public final int getFrame() {
		// Unsigned shift, so the base is 0 to 2047 whatever bit 31 holds.
		return (state >>> 21) + offset;
	}

	/**
	 * Shows the given frame of the sequence
	 */
	public final void setFrame(int frame) {
		// No range check here; refresh brings an offset past the end back into the sequence.
		offset = frame;
	}

	/**
	 * Restarts the sequence
	 */
	public final void reset() {
		offset = 0;
		tick = 0;
	}

	/**
	 * Steps the sequence once every ticks calls
	 */
	public final void refresh() {
		if (frameCount > 0 && ++tick >= ticks) {
			tick = 0;
			// Example with 4 frames: offsets 0, 1, 2, 3, 0.
			offset = (offset + 1) % frameCount;
		}
	}

	public final boolean isDynamic() {
		return frameCount > 0;
	}

	/**
	 * @return true if never given values
	 */
	public final boolean isFree() {
		// Also true after setValues(0, 0).
		return state == 0 && animation == 0;
	}

	/**
	 * Reads a count (an unsigned short if wide, else an unsigned byte) and that many value pairs
	 */
	public static SpriteData[] readAll(DataInput in, boolean wide) throws IOException {
		// The count comes first, then 8 bytes for each definition.
		SpriteData[] result = new SpriteData[wide ? in.readUnsignedShort() : in.readUnsignedByte()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new SpriteData();
			result[i].setValues(in.readInt(), in.readInt());
		}
		return result;
	}
}
