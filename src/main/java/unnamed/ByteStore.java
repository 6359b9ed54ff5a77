package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Simple helper for Byte Array saving and loading.
 */
public final class ByteStore {
    /**
     * Flags variable.
     */
    public int flags;
    /**
     * Capacity of the store.
     */
    private final int capacity;
    /**
     * Stored bytes.
     */
    private final byte[] data;
    /**
     * Current position of the store.
     */
    private int pos = 0;

    /**
     * Creates a new Byte Store.
     */
    public ByteStore() {
        // With zero capacity, writeByte returns the flags and readByte returns 0 without storing
        // anything.
        this( 0 );
    }

    /**
     * Creates a new store using an explicit capacity.
     *
     * @param capacity Capacity to set.
     */
    public ByteStore( int capacity ) {
        data = new byte[capacity];
        this.capacity = capacity;
    }

    /**
     * Checks if requested flag is set.
     *
     * @param flag Flag to check.
     *             return True if is set.
     */
    public final boolean hasFlag( int flag ) {
        return ( flags & flag ) != 0;
    }

    /**
     * Rewinds the store.
     */
    public final void rewind() {
        pos = 0;
    }

    /**
     * Writes the low seven bits of the flags as a byte.
     *
     * @return Byte value written, or the flags if the store is full.
     */
    public final int writeByte() {
        if ( pos < capacity ) {
            // Only the low seven bits are stored, so flags 128 and 256 (GAME_C/GAME_D, '*' and
            // '#') never survive writeByte.
            return data[pos++] = (byte) ( flags & 0x7f );
        }
        return flags;
    }

    /**
     * Reads a byte into the flags.
     *
     * @return Byte value read, or 0 if the end of the store was reached.
     */
    public final int readByte() {
        if ( pos < capacity ) {
            // Masked to 0..255, and all previous flags are replaced, not merged.
            return flags = data[pos++] & 0xff;
        }
        return 0;
    }

    /**
     * Writes the store to the byte array.
     *
     * @param array  Array to write to.
     * @param offset Offset to start writing to.
     * @return Final offset after written.
     */
    public final int writeTo( byte[] array, int offset ) {
        // Layout is a 2-byte position followed by the whole data array, whatever pos is. Example:
        // capacity 10 written at offset 0 returns 12.
        ByteCodec.putShort( array, offset, pos );
        offset += 2;
        System.arraycopy( data, 0, array, offset, data.length );
        return offset + data.length;
    }

    /**
     * Reads from the byte array, always starting at position 8.
     *
     * @param array  Array to read from.
     * @param offset Not used.
     * @return Final offset after read.
     */
    public final int readFrom( byte[] array, int offset ) {
        // Expects the writeTo layout at offset 8: the position at 8, data from 10. It returns 10 +
        // capacity.
        pos = ByteCodec.getShort( array, 8 );
        System.arraycopy( array, ( 8 + 2 ), data, 0, data.length );
        return ( 8 + 2 ) + data.length;
    }

    /**
     * Sets or clears the flag mapped to a game action or, failing that, a key code.
     *
     * @param gameAction Game action to match.
     * @param keyCode    Key code to match.
     * @param pressed    True to set the flag, false to clear it.
     * @return False if neither the game action nor the key is mapped.
     */
    public final boolean setFlag( int gameAction, int keyCode, boolean pressed ) {
        // The game action wins. Key codes are consulted only when the action is unmapped. The
        // keypad mirrors the actions: '2' up, '4' left, '6' right, '8' down, '5' fire.
        int flag = 0;
        switch ( gameAction ) {
            case Canvas.UP: {
                flag = 4;
                break;
            }
            case Canvas.LEFT: {
                flag = 1;
                break;
            }
            case Canvas.RIGHT: {
                flag = 2;
                break;
            }
            case Canvas.DOWN: {
                flag = 8;
                break;
            }
            case Canvas.FIRE: {
                flag = 16;
                break;
            }
            case Canvas.GAME_A: {
                flag = 32;
                break;
            }
            case Canvas.GAME_B: {
                flag = 64;
                break;
            }
            case Canvas.GAME_C: {
                flag = 128;
                break;
            }
            case Canvas.GAME_D: {
                flag = 256;
                break;
            }
            default:
                switch ( keyCode ) {
                    case '#': {
                        flag = 256;
                        break;
                    }
                    case '*': {
                        flag = 128;
                        break;
                    }
                    case '1': {
                        flag = 32;
                        break;
                    }
                    case '2': {
                        flag = 4;
                        break;
                    }
                    case '3': {
                        flag = 64;
                        break;
                    }
                    case '4': {
                        flag = 1;
                        break;
                    }
                    case '5': {
                        flag = 16;
                        break;
                    }
                    case '6': {
                        flag = 2;
                        break;
                    }
                    case '8': {
                        flag = 8;
                        break;
                    }
                    default:
                        return false;
                }
        }
        // Only the mapped bit changes, so other held keys stay set.
        if ( pressed ) {
            this.flags = this.flags | flag;
        } else {
            this.flags = this.flags & ~flag;
        }
        return true;
    }
}
