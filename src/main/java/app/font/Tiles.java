/*
 * Renders a wrapping tile map through an off-screen ring buffer and answers collision and trigger
 * queries against it. load reads the map and per-tile tables, and setBounds then fixes the scroll
 * limits and visible tile counts. allocBuffer must have created the buffer before scrollTo draws
 * into it. scrollTo moves the view by whole tiles, shifting the ring origin and redrawing only the
 * newly exposed row or column, and drawView then copies the buffer to the screen in up to four
 * clipped pieces. Each cell is drawn as its base tile, then overlays chosen from Board.tiles
 * flags, then an 8-pixel strip that overhangs the cell above.
 */
package app.font;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tiles {

	/**
	 * Indexed by sheet index; each entry minus one is a strip row in images[9], so 0 means no
	 * strip.
	 */
	public static byte[] upperTiles;

	public int pixelWidth;
	public int pixelHeight;

	/**
	 * Map tile ids in row-major order, read as unsigned: id 0 uses fillTile, ids 1 and 2 use sheet
	 * index id - 1, and higher ids go through extraTileIdx.
	 */
	private byte[] tileIds;
	public int mapWidth;
	public int mapHeight;
	private byte[] tileAttrs;
	/**
	 * Four 2-bit collision fields per id, one for each 8x8 quarter; zero makes getBlockFlags fall
	 * back to tileAttrs.
	 */
	private byte[] tileCollide;
	private byte[] tileTrigger;
	private byte[] tileProps; // 3 bytes for each

	/**
	 * Wrapped coordinates of the tile last hit by touchTile.
	 */
	public int lastTileX;
	public int lastTileY;

	/**
	 * Pixel shift added to x in scrollTo, drawView, getBlockFlags and touchTile.
	 */
	public int scrollOffsetX;

	/**
	 * Scroll limits in tiles, set by setBounds; maxTileX and maxTileY are the last allowed
	 * top-left tiles of the view.
	 */
	public int minTileX;
	public int minTileY;
	public int maxTileX;
	public int maxTileY;

	/**
	 * Holds each extra id's sheet index minus 2, indexed by id minus 3.
	 */
	private int[] extraTileIdx;
	public static Image tileSheet;

	private static Image viewBuffer;

	private static Graphics viewGraphics;
	public static int tilesPerRow;
	private int fillTile;
	private int viewWidth;
	private int viewHeight;

	/**
	 * Map tile shown at the view's top-left corner.
	 */
	public int viewTileX;
	public int viewTileY;

	private static int bufferHeight;
	/**
	 * Ring slot, in tiles, that currently holds column viewTileX; scrollTileY does the same for
	 * row viewTileY.
	 */
	private int scrollTileX;
	private int scrollTileY;

	/**
	 * Ring width in tiles, by which drawCell wraps slot positions.
	 */
	public int visTilesW;

	public int visTilesH;
	/**
	 * Cleared only while invalidateCell redraws the row below a changed cell.
	 */
	private boolean drawUpper=true;

	public static byte[][] upperTileTables;

	public static Image arrowSheet;
	public static Image itemSheet;

	/**
	 * Triples of old id, y and x pushed by setTile, newest last.
	 */
	private short[] undoStack;
	private int undoCount;

	/**
	 * Tile count is ((size + 9) >> 4) + 1, rounded up to even: width 176 gives 185 >> 4 = 11, plus
	 * one makes 12, so the buffer is 192 pixels wide. setBounds derives visTilesW with the same
	 * formula, so the ring fits the buffer.
	 */
	public static final void allocBuffer(int width, int height)
	{
			int tilesW = (width + 8 + 1 >> 4) + 1;
			int tilesH = (height + 8 + 1 >> 4) + 1;
			if ((tilesW & 1) != 0)
			{
				tilesW++; // round up to an even count
			}
			if ((tilesH & 1) != 0)
			{
				tilesH++;
			}
			viewBuffer = null;
			viewGraphics = null;
			bufferHeight = tilesH << 4;
			viewBuffer = Image.createImage(tilesW << 4, bufferHeight);
			viewGraphics = viewBuffer.getGraphics();
			arrowSheet = GMIDlet.images[8];
			itemSheet = GMIDlet.images[8];
	}

	/**
	 * Maps idx into 0..size-1, e.g. (-3, 10) gives 7 and (23, 10) gives 3; size must be positive.
	 */
	public static final int wrapIndex(int idx, int size)
	{
		for (; idx < 0; idx += size)
		{
			// keep adding
		}
		if (idx >= size)
		{
			idx %= size;
		}
		return idx;
	}

	public Tiles(int w, int h)
	{
		undoStack = new short[30];
		undoCount = 0;
		viewWidth = w;
		viewHeight = h;
	}

	/**
	 * Returns whether the view tile changed. Because setBounds leaves viewTileX at a far sentinel,
	 * the first call after it always takes the full redraw.
	 */
	public final boolean scrollTo(int x, int y)
	{
		x += scrollOffsetX;
		int oldViewTileX = viewTileX;
		int oldViewTileY = viewTileY;
		viewTileX = x >> 4;
		viewTileY = y >> 4;
		if (viewTileX < minTileX)
		{
			viewTileX = minTileX;
		}
		if (viewTileY < minTileY)
		{
			viewTileY = minTileY;
		}
		if (viewTileX > maxTileX)
		{
			viewTileX = maxTileX;
		}
		if (viewTileY > maxTileY)
		{
			viewTileY = maxTileY;
		}
		int dx = viewTileX - oldViewTileX;
		int dy = viewTileY - oldViewTileY;
		if (dx == 0 && dy == 0)
		{
			return false;
		}
		int endX = viewTileX + visTilesW;
		int endY = viewTileY + visTilesH;

		// For a step of at most one tile per axis, the ring slot is shifted before drawing, so the
		// new edge lands in the departed edge's slot: with visTilesW 12, scrollTileX 11 and dx 1,
		// scrollTileX becomes 0 and the new right column goes to slot wrap(11 + 0) = 11.
		if (Math.abs(dx) < 2 && Math.abs(dy) < 2)
		{
			// scroll the buffer
			scrollTileX = wrapIndex(scrollTileX + dx, visTilesW);
			scrollTileY = wrapIndex(scrollTileY + dy, visTilesH);

			// A diagonal step draws both a row and a column, so the shared corner is drawn twice.
			if (dy > 0)
			{
				for (int i = viewTileX; i < endX; i++)
				{
					drawCell(i, endY - 1);
				}
			}
			if (dy < 0)
			{
				for (int i = viewTileX; i < endX; i++)
				{
					drawCell(i, viewTileY);
				}
			}
			if (dx > 0)
			{
				for (int i = viewTileY; i < endY; i++)
				{
					drawCell(endX - 1, i);
				}
			}
			if (dx < 0)
			{
				for (int i = viewTileY; i < endY; i++)
				{
					drawCell(viewTileX, i);
				}
			}
		} else // jumped too far, redraw everything
		{
			// Farther jumps restart the ring at slot 0 and redraw every visible cell.
			scrollTileX = 0;
			scrollTileY = 0;
			for (int i = viewTileX; i < endX; i++)
			{
				for (int j = viewTileY; j < endY; j++)
				{
					drawCell(i, j);
				}
			}
		}
		return true;
	}

	/**
	 * The view's origin sits at buffer pixel scrollTile * 16 + off; partW and partH measure from
	 * there to the buffer's right and bottom edges, and the rest is taken from the buffer's start.
	 * With visTilesW 12, scrollTileX 10, offX 5 and viewWidth 176: partW = 32 - 5 = 27, restW =
	 * 149.
	 */
	public final void drawView(int x, int y)
	{
		x += scrollOffsetX;
		int offX = x - (viewTileX << 4);
		int offY = y - (viewTileY << 4);
		int partW = Math.min(viewWidth, ((visTilesW - scrollTileX) << 4) - offX);
		int partH = Math.min(viewHeight, ((visTilesH - scrollTileY) << 4) - offY);
		int restW = viewWidth - partW;
		int restH = viewHeight - partH;
		int copyX;
		int copyY;

		if (partW > 0 && partH > 0)
		{
			GMIDlet.graphics.setClip(0, 0, partW, partH);
			copyX = offX + (scrollTileX << 4);
			copyY = offY + (scrollTileY << 4);
			GMIDlet.graphics.drawImage(viewBuffer, -copyX, -copyY, Graphics.TOP | Graphics.LEFT);
		}
		// The remaining pieces place the buffer's wrapped start at screen x partW and/or y partH.
		if (restW > 0 && partH > 0)
		{
			GMIDlet.graphics.setClip(partW, 0, restW, partH);
			GMIDlet.graphics.drawImage(viewBuffer, partW, -(offY + (scrollTileY << 4)), Graphics.TOP | Graphics.LEFT);
		}
		if (partW > 0 && restH > 0)
		{
			GMIDlet.graphics.setClip(0, partH, partW, restH);
			GMIDlet.graphics.drawImage(viewBuffer, -(offX + (scrollTileX << 4)), partH, Graphics.TOP | Graphics.LEFT);
		}
		if (restW > 0 && restH > 0)
		{
			GMIDlet.graphics.setClip(partW, partH, restW, restH);
			GMIDlet.graphics.drawImage(viewBuffer, partW, partH, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Returns the strip row for pixel (x, y), or -1 outside the bounds. A y not on a tile edge
	 * reads the next row down, the row whose strip covers the lower half of row y >> 4. Id 5 with
	 * extraTileIdx[2] = 9 gives index 11.
	 */
	public final int getUpperTileAt(int x, int y)
	{
		int ret = -1;
		int tx = x >> 4;
		int ty = y >> 4;
		if (y % 16 != 0)
		{
			ty++;
		}
		// Read before the bounds check, so both coordinates are wrapped first.
		int attr = Sprite.toUnsigned(tileIds[wrapIndex(tx, mapWidth) + wrapIndex(ty, mapHeight) * mapWidth]);
		if (inBounds(tx, ty))
		{
			int sx;
			int sy = sx = 0;
			int index = attr - 1;
			if (attr == 0)
			{
				index = fillTile;
			} else if (attr > 2)
			{
				index = extraTileIdx[attr - 3] + 2;
			}
			ret = upperTiles[index] - 1;
		}
		return ret;
	}

	/**
	 * Draws map cell (x, y) into its ring slot. The sheet position comes from the index: index 13
	 * with tilesPerRow 8 gives sx 80 and sy 16.
	 */
	private void drawCell(int x, int y)
	{
		int attr = Sprite.toUnsigned(tileIds[wrapIndex(x, mapWidth) + wrapIndex(y, mapHeight) * mapWidth]);
		int px = wrapIndex(x - viewTileX + scrollTileX, visTilesW);
		int py = wrapIndex(y - viewTileY + scrollTileY, visTilesH);
		px <<= 4;
		py <<= 4;
		int index = attr - 1;
		// Id 0 uses fillTile, as in getUpperTileAt.
		if (attr == 0)
		{
			index = fillTile;
		}
		if (attr > 2)
		{
			index = extraTileIdx[attr - 3] + 2;
		}

		int sx=(index % tilesPerRow) << 4;
		int sy= (index / tilesPerRow) << 4;
		viewGraphics.setClip(0, 0, 1000, 1000);
		if (drawUpper) {

			// Indices past the sheet's height draw no base tile.
			if (sy < tileSheet.getHeight())
			{
				viewGraphics.drawRegion(tileSheet, sx, sy, 16, 16, 0, px, py, Graphics.TOP | Graphics.LEFT);
			}

			// The top half of the row below overlaps the lower half of this cell. It is skipped
			// while invalidateCell clears drawUpper.
			if (y < maxTileY)
			{
				// The strip of the row below is drawn over this cell's lower half, on top of the
				// base tile.
				drawUpperPart(x, y+1, px, py+8);

			}
		}

		// Bit 0 gates every overlay, bits 1-2 select a direction, and bit 5 switches between
		// variants.
		short tileFlags = Board.tiles[y * Board.mapWidth + x];
		if ((tileFlags & 1) == 1)
		{
			int itemY;
			int dirType;
			if ((tileFlags & 1 << 9) >> 9 == 1 && (tileFlags & 1 << 5) >> 5 == 0)
			{
				// Direction 0 uses the sheet's top-left tile; the other directions use row 16 at
				// the base tile's column sx.
				int yRegion = 0;
				dirType = (tileFlags & 6) >> 1;
				if (dirType == 0)
				{
					yRegion = 0;
					sx = 0;
				} else
				{
					yRegion = 16;
				}
				viewGraphics.drawRegion(tileSheet, sx, yRegion, 16, 16, 0, px, py, Graphics.TOP | Graphics.LEFT);
			}
			if ((tileFlags & 1 << 10) >> 10 == 1 && (tileFlags & 1 << 5) >> 5 == 0)
			{
				// Item sheet row 304 for direction 0 and 336 for direction 1; any other direction
				// keeps row 0.
				itemY = 0;
				dirType = (tileFlags & 6) >> 1;
				switch (dirType)
				{
				case 0:
					itemY = 304;
					break;
				case 1:
					itemY = 336;
					break;
				case 2:
					break;
				default:
					break;
				}
				viewGraphics.drawRegion(itemSheet, 0, itemY, 16, 16, 0, px, py, Graphics.TOP | Graphics.LEFT);
			}
			if ((tileFlags & 1 << 12) >> 12 == 1 || (tileFlags & 1 << 13) >> 13 == 1)
			{
				itemY = 192;
				if ((tileFlags & 1 << 5) >> 5 == 1)
				{
					itemY = 208;
				}
				viewGraphics.drawRegion(itemSheet, 0, itemY, 16, 16, 0, px, py, Graphics.TOP | Graphics.LEFT);
			}
			if ((tileFlags & 1 << 14) >> 14 == 1)
			{
				// Bit 5 overrides the direction's choice with row 352; direction 2 keeps row 0.
				itemY = 0;
				if ((tileFlags & 6) >> 1 == 0)
				{
					itemY = 224;
				}
				if ((tileFlags & 6) >> 1 == 1 || (tileFlags & 6) >> 1 == 3)
				{
					itemY = 240;
				}
				if ((tileFlags & 1 << 5) >> 5 == 1)
				{
					itemY = 352;
				}

				viewGraphics.drawRegion(itemSheet, 0, itemY, 16, 16, 0, px, py, Graphics.TOP | Graphics.LEFT);
			}
		}
		// This cell's own strip goes over the lower half of the cell above.
		drawUpperPart(x, y, px, py-8);
	}

	/**
	 * Draws tile (x, y)'s 16x8 strip at (px, py). The top view row returns early because the ring
	 * slot above it belongs to the bottom row, which would be overwritten. Id 0 has no strip.
	 */
	private final void drawUpperPart(int x, int y, int px, int py)
	{
		if (y == viewTileY)
		{
			return;
		}

		short tileFlags = Board.tiles[y * Board.mapWidth + x];

		int attr = Sprite.toUnsigned(tileIds[wrapIndex(x, mapWidth) + wrapIndex(y, mapHeight) * mapWidth]);
		int index = attr - 1;
		if (attr == 0)
		{
			return;
		}
		if (attr > 2)
		{
			index = extraTileIdx[attr - 3] + 2;
		}

		if (index > upperTiles.length)
		{
			System.out.println("index = " + index + ", upperTileTab.length = " + upperTiles.length);
		}

		int upperTile = upperTiles[index] - 1;

		// A tile without a strip borrows sheet index 1's strip, or the item-sheet strip marked -2,
		// when its flags carry bit 9 or bit 10 with bit 5 clear and direction 1; bit 10 wins if
		// both apply.
		if (upperTile < 0)
		{
			if ((tileFlags & 1 << 9) >> 9 == 1 && (tileFlags & 1 << 5) >> 5 == 0 && (tileFlags & 6) >> 1 == 1)
			{
				upperTile = upperTiles[1] - 1;
			}

			if ((tileFlags & 1 << 10) >> 10 == 1 && (tileFlags & 1 << 5) >> 5 == 0 && (tileFlags & 6) >> 1 == 1)
			{
				upperTile = -2;
			}
		}

		int drawY = py;


		// For ring row 0 the strip starts at -8 and wraps to the buffer's bottom by adding
		// bufferHeight.
		if (py < 0)
		{
			drawY += bufferHeight;
		}

		if (py > bufferHeight){
			drawY -= bufferHeight;
		}


		if (upperTile >= 0)
		{
			// Strip rows are 8 pixels high in images[9].
			viewGraphics.drawRegion(GMIDlet.images[9], 0, upperTile << 3, 16, 8, 0, px, drawY, Graphics.TOP | Graphics.LEFT);
		}

		if (upperTile == -2)
		{
			int sx = 0;
			viewGraphics.drawRegion(itemSheet, 0, 328, 16, 8, 0, px, drawY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Cells outside the current view window have no ring slot, so they are skipped.
	 */
	private void drawCellIfVisible(int x, int y)
	{
		if (x >= viewTileX && x < viewTileX + visTilesW && y >= viewTileY && y < viewTileY + visTilesH)
		{
			drawCell(x, y);
		}
	}

	/**
	 * The row above is redrawn so its lower half loses the old strip. The row below is redrawn
	 * without its base tile or lower strip, so its strip lands again over the changed cell's lower
	 * half, on top of that cell's overlays.
	 */
	public final void invalidateCell(int x, int y)
	{
		drawCellIfVisible(x, y - 1);
		drawCellIfVisible(x, y);
		drawUpper = false;
		drawCellIfVisible(x, y + 1);
		drawUpper = true;
	}

	/**
	 * Returns 0 outside the bounds. A nonzero tileCollide value selects the field for the quarter
	 * holding the pixel: collide 0x1C with innerX 10 and innerY 3 gives the top-right field, (0x1C
	 * >> 2) & 3 = 3. Otherwise tileAttrs is returned with bit 7 masked off.
	 */
	public final int getBlockFlags(int x, int y)
	{
		int ret = 0;
		int tx = x + scrollOffsetX >> 4;
		int ty = y >> 4;
		if (!inBounds(tx, ty))
		{
			return 0;
		}
		int px = wrapIndex(tx, mapWidth);
		int py = wrapIndex(ty, mapHeight);
		int attr = Sprite.toUnsigned(tileIds[px + py * mapWidth]);
		int collide;
		if ((collide = tileCollide[attr]) != 0)
		{
			int innerX = wrapIndex(x - (px << 4), 16);
			int innerY = wrapIndex(y - (py << 4), 16);
			if (innerX < 8 && innerY < 8)
			{
				ret = (ret | collide & 3);
			}
			collide >>= 2;
			if (innerX >= 8 && innerY < 8)
			{
				ret = (ret | collide & 3);
			}
			collide >>= 2;
			if (innerX < 8 && innerY >= 8)
			{
				ret = (ret | collide & 3);
			}
			collide >>= 2;
			if (innerX >= 8 && innerY >= 8)
			{
				ret = (ret | collide & 3);
			}
		} else
		{
			ret = tileAttrs[attr] & 127;
		}
		return ret;
	}

	/**
	 * Returns 0 outside the bounds, leaving lastTileX and lastTileY unchanged. Otherwise returns
	 * the raw tileAttrs byte, unmasked, and a positive trigger t runs Board script t - 1 with the
	 * tile coordinates.
	 */
	public final int touchTile(int x, int y)
	{
		int tx = x + scrollOffsetX >> 4;
		int ty = y >> 4;
		if (!inBounds(tx, ty))
		{
			return 0;
		}
		lastTileX = wrapIndex(tx, mapWidth);
		lastTileY = wrapIndex(ty, mapHeight);
		int attr = Sprite.toUnsigned(tileIds[lastTileY * mapWidth + lastTileX]);
		int blockFlags = tileAttrs[attr];
		int scriptNum;
		if ((scriptNum = tileTrigger[attr]) > 0)
		{
			scriptNum--;
			Board.runScript(scriptNum, new short[]
			{
				(short) lastTileX, (short) lastTileY
			});
		}
		return blockFlags;
	}

	/**
	 * Stream layout: width and height shorts, width*height id bytes, then extra-count and
	 * extra-size-minus-one bytes. Next come (short sheet index, byte id) pairs and a default
	 * attribute byte. Three short-counted lists of (id, byte) pairs follow for attributes,
	 * collision and triggers, then a short count of 3-byte records.
	 */
	public final void load(DataInputStream input) throws IOException
	{
		mapWidth = input.readShort();
		mapHeight = input.readShort();
		tileIds = new byte[mapWidth * mapHeight];
		input.readFully(tileIds);
		// Shrinks the view to the map's pixel size; an 8-tile-wide map limits viewWidth 176 to
		// 128.
		if (viewWidth > mapWidth * 16)
		{
			viewWidth -= viewWidth - mapWidth * 16;
		}
		if (viewHeight > mapHeight * 16)
		{
			viewHeight -= viewHeight - mapHeight * 16;
		}
		int extraCount = Sprite.toUnsigned(input.readByte());
		int extraSize = Sprite.toUnsigned(input.readByte()) + 1;

		fillTile = 1;
		extraTileIdx = new int[extraSize];

		while (extraCount > 0)
		{
			// Entry (12, 5) stores 9 at extraTileIdx[2], and lookup adds 2, so id 5 draws sheet
			// index 11. Each id must be at least 3 and below extraSize + 3.
			int idx = input.readShort() - 3;
			int ext = Sprite.toUnsigned(input.readByte());
			extraTileIdx[ext - 3] = idx;
			extraCount--;
		}

		int defaultAttr = input.readByte();
		tileAttrs = new byte[extraSize + 3];
		tileCollide = new byte[extraSize + 3];

		for (int i = tileAttrs.length - 1; i >= 0; i--)
		{
			tileAttrs[i] = (byte) defaultAttr;
		}
		// Ids 0 to 2 start with no attributes, though the list below can still set them.
		tileAttrs[0] = 0;
		tileAttrs[1] = 0;
		tileAttrs[2] = 0;

		int tileIdx;
		int value;
		for (int i = input.readShort(); i-- > 0;)
		{
			tileIdx = Sprite.toUnsigned(input.readByte());
			value = input.readByte();
			tileAttrs[tileIdx] = (byte) value;
		}
		for (int i = input.readShort(); i-- > 0;)
		{
			tileIdx = Sprite.toUnsigned(input.readByte());
			value = input.readByte();
			tileCollide[tileIdx] = (byte) value;
		}

		tileTrigger = new byte[extraSize + 3];

		for (int i = input.readShort(); i-- > 0;)
		{
			tileIdx = Sprite.toUnsigned(input.readByte());
			value = input.readByte();
			tileTrigger[tileIdx] = (byte) value;
		}

		short propCount = input.readShort();
		tileProps = new byte[propCount * 3];
		if (propCount > 0)
		{
			input.readFully(tileProps);
		}
	}

	/**
	 * Bounds count whole map repeats: minX 0 and maxX 2 on a 20-wide map allow tiles 0..39, so
	 * pixelWidth is 640 and maxTileX is 40 - visTilesW. Visible counts use allocBuffer's formula,
	 * capped to the bounded area. Call after load, which sets mapWidth and may shrink viewWidth.
	 */
	public final void setBounds(int minX, int minY, int maxX, int maxY)
	{
		int px = maxX - minX;
		px *= mapWidth;
		int py = maxY - minY;
		py *= mapHeight;
		pixelWidth = px << 4;
		pixelHeight = py << 4;
		visTilesW = (viewWidth + 8 + 1 >> 4) + 1;
		visTilesH = (viewHeight + 8 + 1 >> 4) + 1;
		if ((visTilesW & 1) != 0)
		{
			visTilesW++;
		}
		if ((visTilesH & 1) != 0)
		{
			visTilesH++;
		}
		if (visTilesW > px)
		{
			visTilesW = px;
		}
		if (visTilesH > py)
		{
			visTilesH = py;
		}
		minTileX = minX * mapWidth;
		minTileY = minY * mapHeight;
		maxTileX = maxX * mapWidth - visTilesW;
		maxTileY = maxY * mapHeight - visTilesH;
		// The far sentinel makes the next scrollTo see a large jump and redraw everything.
		viewTileX = -1073741824;
	}

	/**
	 * Accepts tiles from minX * mapWidth up to maxX * mapWidth, and likewise for y.
	 */
	private boolean inBounds(int x, int y)
	{
		if (x >= minTileX && x < maxTileX + visTilesW && y >= minTileY && y < maxTileY + visTilesH)
		{
			return true;
		}
		return false;
	}

	/**
	 * Pops triples newest first, so repeated edits of one cell end at its earliest saved id.
	 * Restores pass saveOld false so nothing is pushed again, and each one redraws through
	 * invalidateCell.
	 */
	public final void flushUndo()
	{
		int t;
		int y;
		int x;
		while (undoCount > 0)
		{
			x = undoStack[--undoCount];
			y = undoStack[--undoCount];
			t = undoStack[--undoCount];
			setTile(x, y, (byte) t, false);
		}
	}

	/**
	 * x and y are map coordinates, used unwrapped. With saveOld, the stack grows to undoCount + 30
	 * when a triple would not fit, then old id, y and x are pushed so that flushUndo pops them in
	 * reverse.
	 */
	public final void setTile(int x, int y, byte t, boolean saveOld)
	{
		if (saveOld)
		{
			if (undoStack.length < undoCount + 3)
			{
				short[] newStack = new short[undoCount + 30];
				System.arraycopy(undoStack, 0, newStack, 0, undoStack.length);
				undoStack = newStack;
			}
			undoStack[undoCount++] = tileIds[x + y * mapWidth];
			undoStack[undoCount++] = (short) y;
			undoStack[undoCount++] = (short) x;
		}
		tileIds[x + y * mapWidth] = t;
		invalidateCell(x, y);
	}
}
