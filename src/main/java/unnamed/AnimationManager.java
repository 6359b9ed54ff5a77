package unnamed;

/**
 * Tracks the sprite indices whose frames animate() refreshes.
 */
public class AnimationManager {
	
	final protected SpriteData[] sprites;

	final protected int tileCount;

	protected int activeCount = 0;

	final protected int[] activeTiles;

	public AnimationManager(SpriteData[] sprites) {
		this.sprites = sprites;
		this.tileCount = sprites.length;

		// Indices of the active tiles
		activeTiles = new int[tileCount];
	}

	/**
	 * Clears the active tiles list
	 */
	final protected void reset() {
		activeCount = 0;
	}

	/**
	 * Updates all tiles
	 */
	public void update() {
		for (int i = tileCount - 1; i >= 0; i--)
			sprites[i].reset();
	}

	/**
	 * Activates a tile - means repainting of it when using animate
	 * 
	 * @param index
	 *            the index of the tile to activate
	 */
	final public void activate(int index) {
		// Sprites without frames are never listed.
		if (sprites[index].frameCount > 0) {
			for (int i = activeCount - 1; i >= 0; i--) {
				if (activeTiles[i] == index) {
					return;
				}
			}
			activeTiles[activeCount++] = index;
		}
	}

	final public void deactivate(int index) {
		int i = -1;
		for (i = activeCount - 1; i >= 0; i--) {
			if (activeTiles[i] == index) {
				break;
			}
		}

		if (i != -1) {
			activeCount--;

			// Array shift
			for (; i < activeCount; i++) {
				activeTiles[i] = activeTiles[i + 1];
			}
		}
	}

	/**
	 * Refreshes the active tiles
	 */
	public void animate() {
		for (int i = activeCount - 1; i >= 0; i--)
			sprites[activeTiles[i]].refresh();
	}
}
