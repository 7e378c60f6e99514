package app.font;

/**
 * A piece that walks the board: a character or a crate. keys counts keys carried, slope the
 * easing of yOffset on raised cells, destX and destY a cell to walk to (-1 none), and blockedBy
 * the piece it is stuck against.
 */
public final class MovingSprite extends Sprite {
	public int keys;
	public int slope;
	public int destX = -1;
	public int destY = -1;
	public MovingSprite blockedBy;

	/**
	 * The standing animation for a direction: 0 up, 1 right, 2 down, 3 left; no direction (-1)
	 * stands as up.
	 */
	public static final int animationFor(final int direction) {
		return direction < 0 ? 0 : direction;
	}
}
