package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Individual word/line, contains a glyph sequence, 
 * which can be used with glyph resolving functions. 
 */
public final class TextBlock implements Drawable {
	/**
	 * Font of the word.
	 */
	private BitmapFont font;
	/**
	 * Capacity of the word.
	 */
	private int capacity;
	/**
	 * Glyph/character sequence of the word.
	 */
	private short glyphs[];
	/**
	 * Drawing offsets for the letters of the word.
	 */
	private short offsets[];
	/**
	 * Count of the glyphs/characters in the word.
	 */
	private int glyphCount = 0;
	/**
	 * Combined character advances of the word.
	 */
	int advance = 0; // advance must be package-local
	/**
	 * Animator for the word.
	 */
	private Animator animator = null;
	/**
	 * Position of the word on the x-axis.
	 */
	private int x;
	/**
	 * Position of the word on the y-axis.
	 */
	private int y;
	/**
	 * Shared character buffer used for single character operations.
	 */
	private static final char buffer[] = new char[8];

	/**
	 * Creates a new TextBlock using given BitmapFont and capacity parameters.
	 * 
	 * @param font Font to use.
	 * @param capacity Length of the TextBlock.
	 */
	public TextBlock(BitmapFont font, int capacity) {
		this.font =	font;
		this.capacity = capacity;
		glyphs =	new short[capacity];
		offsets =	new short[capacity];
	}

	/**
	 * Returns font associated with this Text Word. 
	 * 
	 * @return BitmapFont.
	 */
	public final BitmapFont getFont() {
		return font;
	}
	
	/**
	 * Sets a single character to this Text Word.
	 * If Text Word contains other parts,
	 * they are cleared first.
	 * 
	 * @param character Single character to set.  
	 */
	public final TextBlock setChar(char character) {
		// Clears glyphs and width but keeps the animator and position, unlike clear().
		glyphCount = 0;
		advance = 0;
		return appendChar(character);
	}

	/**
	 * Sets a character array to this Text Word.
	 * If Text Word contains other parts,
	 * they are cleared first.
	 * 
	 * @param text Character array to use.
	 */
	public final TextBlock setText(char[] text) {
		return setTextRange(text, 0, text.length);
	}

	/**
	 * Sets a character range to this Text Word.
	 * If Text Word contains other parts,
	 * they are cleared first.
	 * 
	 * @param text Character array to use.
	 * @param offset Offset.
	 * @param length Length.
	 */
	public final TextBlock setTextRange(char[] text, int offset, int length) {
		glyphCount = 0;
		advance = 0;
		return appendText(text, offset, length);
	}

	/**
	 * Sets a tab delimited character array to this Text Word.
	 * If Text Word contains other parts,
	 * they are cleared first.
	 * 
	 * @param text Tab delimited character array to use.
	 * @param offset Offset.
	 * @param length Length.
	 * @param tabs Textstops array to use.
	 */
	public final TextBlock setTabbedText(char[] text, int offset, int length, int[] tabs ) {
		if (tabs == null) {
			return setTextRange( text, offset, length );
		}
		int tindex = 0;
		glyphCount = 0;
		advance = 0;
		// Add each part of the text as usually, but
		// set the advance to the position
		// specified in the textstops array.
		int last = offset;
		for (int i = 0; i < length; i++) {
			if (text[ offset + i ] == '\t') {
				// Each segment starts at its tab stop, and tabs[0] positions the text before the
				// first tab. Example: "a\tb" with tabs {0, 40} puts "a" at 0 and "b" at 40. Text
				// with n tabs and trailing text needs n + 1 stops.
				advance = tabs[ tindex++ ];
				appendText( text, last, offset + i - last );
				last = offset + i + 1;
			}
		}
		// Text after the last tab uses the next stop. Text ending in a tab adds nothing here.
		if (last < offset + length) {
			advance = tabs[ tindex ];
			appendText( text, last, (offset + length) - last );
		}
		return this;
	}

	/**
	 * Helper to add a single character to this Text Word.
	 * Existing Text Word is not cleared before appending
	 * the character.
	 * 
	 * @param character Character to use.
	 */
	private TextBlock appendChar(char character) {
		// The buffer is static and shared by all blocks. Locking it keeps concurrent setChar calls
		// from overwriting each other's character.
		synchronized( buffer ) {
			buffer[0] = character;
			appendText( buffer, 0, 1 );
		}
		return this;
	}

	/**
	 * Helper to add characers to this Text Word.
	 * Existing Text Word is not cleared before appending nor
	 * are any measurements done on vertical plane. 
	 * Invisible characters are discared, but
	 * the combined advance of the word is kept correct.
	 * If advance does not match, horizontal measurements misbehaves.
	 * 
	 * @param text Character array to use.
	 * @param offset Offset.
	 * @param length Length.
	 */
	private TextBlock appendText(char[] text, int offset, int length) {
		// Capacity is checked against input characters, not stored glyphs. Characters past the
		// limit are dropped silently, even invisible ones that would take no slot.
		if (glyphCount + length > capacity) {
			length = capacity - glyphCount;
		}
		int glyph;
		for (int i = 0; i < length; i++) {
			// Characters with no glyph add neither a slot nor advance. Non-rendered glyphs add
			// advance but take no slot, which keeps the width correct.
			if ((glyph = font.glyphIndex( text[offset + i] )) != -1) {
				if (font.isRendered( glyph )) {
					glyphs[glyphCount] = (short) glyph;
					// The offset is the advance before this glyph, i.e. its x relative to the
					// block.
					offsets[glyphCount++] = (short) advance;
				}
				advance += font.advances[glyph];
			}
		}
		return this;
	}

	/**
	 * Sets custom TextBlock glyphs, reading from the start of the array.
	 * Ignores -1 as no-change value for insert.
	 * 
	 * @param glyphs Integer array to add.
	 * @param offset Offset (not used).
	 * @param length Length.
	 */
	public final TextBlock setGlyphs(int[] glyphs, int offset, int length) {
		int glyph = 0;
		int value;
		for (int i = 0; i < length; i++) {
			// A -1 entry leaves that glyph unchanged but still advances the index. glyphCount,
			// offsets and advance are never updated here.
			if ((value = glyphs[i]) != -1) {
				this.glyphs[glyph] = (short) value;
			}
			glyph++;
		}
		return this;
	}
	
	/**
	 * Gets TextBlock glyph values as an array, written from the start of the array.
	 * 
	 * @param glyphs Integer array to set.
	 * @param offset Offset (not used).
	 * @param length Length.
	 */
	public final TextBlock getGlyphs(int[] glyphs, int offset, int length) {
		int glyph = 0;
		for (int i = 0; i < length; i++) {
			glyphs[i] = this.glyphs[glyph];
			glyph++;
		}
		return this;
	}
	
	/**
	 * Clears this TextBlock.
	 * Resets combined advance, glyph count and Animator.
	 * TextBlock can be reused when clear is called.
	 */
	public final TextBlock clear() {
		glyphCount = 0;
		advance = 0;
		animator = null;
		return this;
	}
	
	/**
	 * Sets an Animator to apply during rendering passes.
	 * Animator can be saved and reused between TextBlocks.
	 */
	public final TextBlock setAnimator(Animator animator) {
		this.animator = animator;
		return this;
	}
	
	/**
	 * Returns this word x-coordinate.
	 */
	public final int getX() {
		return x;
	}

	/**
	 * Returns this word y-coordinate.
	 */
	public final int getY() {
		return y;
	}

	/**
	 * Returns this words combined character advance.
	 * Invisible characters take part of the advance.
	 */
	public final int getWidth() {
		// Includes the advance of invisible characters, which have no drawn glyph.
		return advance;
	}

	/**
	 * Returns the height of assigned font.
	 */
	public final int getHeight() {
		return font.lineHeight;
	}

	/**
	 * Layouts this Drawable to requested location.
	 * 
	 * @param x X-coordinate.
	 * @param y Y-coordinate.
	 * @param anchor Anchor.
	 */
	public final Drawable layout(int x, int y, int anchor) {
		if ((anchor & Graphics.LEFT) == 0) {
			if ((anchor & Graphics.HCENTER) != 0) {
				// Half the width is rounded up. Example: advance 7 moves x left by 4.
				x -= ( advance + 1 ) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= advance;
			}
		}
		// Each anchor branch moves y by a font metric so the stored y is a baseline position.
		// BASELINE, or no vertical flag, leaves y unchanged.
		if ((anchor & Graphics.BASELINE) == 0) {
			if ((anchor & Graphics.TOP) != 0) {
				y -= font.ascent;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= font.descent;
			} else if ((anchor & Graphics.VCENTER) != 0 ) {
				y += font.lineHeight / 2;
			}
		}
		this.x = x;
		this.y = y;
		return this;
	}

	/**
	 * Moves the word relative to current x and y-coordinates.
	 * 
	 * @return Reference to the TextBlock.
	 */
	public final TextBlock move (int x, int y) {
		this.x += x;
		this.y += y;
		return this;
	}

	/**
	 * Checks if top most bitmap font wide area contains the specified point.
	 * 
	 * @param ox Checked point x-coordinate.
	 * @param oy Checked point y-coordinate.
	 */
	public final boolean contains (int ox, int oy) {
		if (ox >= x && ox < x + advance && oy >= y + font.ascent && oy < y + font.descent) { 
			return true;
		}
		return false;
	}
	
	/**
	 * Draws a TextBlock object at requested coordinates.
	 * Coordinate values are added with TextBlock 
	 * coordinates, so the "real" position depends
	 * from both values.
	 */
	public final void paint(Graphics graphics, int x, int y) {
		// Paint coordinates are offsets from the layout position.
		x += this.x;
		y += this.y;
		if (animator != null) {
			for (int i = 0; i < glyphCount; i++) {
				// Glyphs reach the animator in stored order, one call each, which per-glyph
				// animators such as parity-based bouncing rely on.
				animator.draw( font, graphics, glyphs[i], x + offsets[i], y );
			}
		} else {
			for (int i = 0; i < glyphCount; i++) {
				font.drawGlyph( graphics, glyphs[i], x + offsets[i], y );
			}
		}
	}

	/**
	 * Returns class name and character count of this word.
	 */
	public final String toString () {
		return new StringBuffer(getClass().getName()).append(" [used: ").append( glyphCount ).append( "]" ).toString();
	}

	/**
	 * Factory method creating TextBlocks using capacity of BitmapFont line
	 * size and requested width.
	 * 
	 * @param font Font to use.
	 * @param width Width of the line in pixels.
	 */
	public static final TextBlock createForLines (BitmapFont font, int width) {
		int minAdvance = font.minAdvance;
		if (minAdvance < 1) {
			minAdvance = 1;
		}
		// Capacity is how many of the narrowest glyphs fit in the width. minAdvance is clamped to
		// 1 to avoid dividing by zero. Example: width 100 and minAdvance 6 give 16.
		return new TextBlock (font, width / minAdvance);
	}

	/**
	 * Factory method creating single TextBlock from String.
	 */
	public static final TextBlock fromString (BitmapFont font, String string) {
		// Capacity equals the string length, so no character is clipped.
		TextBlock word = new TextBlock( font, string.length() );
		word.setText( string.toCharArray() );
		return word;
	}

	/**
	 * Creates an array of the TextBlocks.
	 * The width is passed to individual TextBlocks.
	 * 
	 * @param font BitmapFont to use.
	 * @param width Width of a line in pixels.
	 * @param length Length of the array.
	 */
	public static final TextBlock[] createArray (BitmapFont font, int width, int length) {
		TextBlock[] array = new TextBlock[length];
		for (int i = 0; i < length; i++) {
			array[i] = createForLines( font, width );
		}
		return array;
	}
}
