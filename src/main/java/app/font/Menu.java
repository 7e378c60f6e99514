package app.font;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game menu widget GameScreen builds its screens from: a list of MenuItems drawn with the
 * game's BitmapFont, one selected, with a left and a back soft key. Buttons, links and font-1 lines
 * are centred on x; font-2 lines, and every text line of a page (flag 512), start at x. Items from top on are drawn from y + gap while they
 * fit in height less gap; a negative height is sized by GameScreen.paint.
 */
public final class Menu {
	public static GameScreen owner;
	public static Menu activeMenu;

	public int flags;
	/**
	 * Pixels kept free above the first item.
	 */
	public int gap;
	public int x;
	public int y;
	public int width;
	public int height;
	public int selected;
	/**
	 * Up from the first selectable item goes to the last one, and down from the last to the first.
	 */
	public boolean cyclic = true;
	public boolean hasNextPage;
	public boolean hasPrevPage;
	public Vector items = new Vector();
	public MenuItem leftItem;
	public MenuItem backItem;
	public GameScreen listener;

	private final int screenHeight;
	/**
	 * The first item drawn.
	 */
	private int top;

	public Menu(int width, int screenHeight, int height, int unused) {
		this.width = width;
		this.screenHeight = screenHeight;
		this.height = height;
	}

	public final void addItem(MenuItem item) {
		items.addElement(item);
	}

	public final MenuItem addImage(int type, Image image) {
		MenuItem item = new MenuItem(type, null, image);
		addItem(item);
		return item;
	}

	/**
	 * Adds text wrapped at the current width, one line item each, in font 1 for type 1 and font 2
	 * for type 2.
	 */
	public final void addText(int type, String text, int lineSpacing) {
		String[] lines = wrapText(text, width, type == 2 ? 2 : 1);
		for (int i = 0; i < lines.length; i++) {
			MenuItem line = new MenuItem(type, null, lines[i]);
			line.lineSpacing = lineSpacing;
			addItem(line);
		}
	}

	public final void addText(int type, String text) {
		addText(type, text, 0);
	}

	/**
	 * Breaks text at spaces and at '\n' into lines no wider than width in the given font. A word
	 * wider than width stands alone on its line.
	 */
	public static final String[] wrapText(String text, int width, int font) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = null;
			int pos = start;
			while (pos < end) {
				int space = text.indexOf(' ', pos);
				if (space < 0 || space > end) {
					space = end;
				}
				String word = text.substring(pos, space);
				if (line == null) {
					line = word;
				} else if (BitmapFont.stringWidth(font, line + " " + word) <= width) {
					line = line + " " + word;
				} else {
					lines.addElement(line);
					line = word;
				}
				pos = space + 1;
			}
			lines.addElement(line == null ? "" : line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private MenuItem itemAt(int i) {
		return i >= 0 && i < items.size() ? (MenuItem) items.elementAt(i) : null;
	}

	private int rowHeight(MenuItem item) {
		return item.getHeight() + (item.isSelectable() ? 4 : 0);
	}

	private int visibleHeight() {
		return (height < 0 ? screenHeight - y : height) - gap;
	}

	/**
	 * Whether items after last would not fit when drawing starts at first.
	 */
	private boolean hiddenBelow(int first) {
		int used = 0;
		for (int i = first; i < items.size(); i++) {
			used += rowHeight(itemAt(i));
			if (used > visibleHeight() && i > first) {
				return true;
			}
		}
		return false;
	}

	private void ensureVisible() {
		MenuItem item = itemAt(selected);
		if (item == null || !item.isSelectable()) {
			return;
		}
		if (selected < top) {
			top = selected;
		}
		while (top < selected) {
			int used = 0;
			for (int i = top; i <= selected; i++) {
				used += rowHeight(itemAt(i));
			}
			if (used <= visibleHeight()) {
				break;
			}
			top++;
		}
	}

	/**
	 * Puts the selection on a selectable item, the first one if it is not on one, and scrolls it
	 * into view.
	 */
	public final void layout() {
		MenuItem item = itemAt(selected);
		if (item == null || !item.isSelectable()) {
			for (int i = 0; i < items.size(); i++) {
				if (itemAt(i).isSelectable()) {
					selected = i;
					break;
				}
			}
		}
		if (top >= items.size()) {
			top = 0;
		}
		ensureVisible();
	}

	/**
	 * Makes this the active menu; the selection is kept.
	 */
	public final void reset() {
		activeMenu = this;
		layout();
	}

	public final void handleKey(int key) {
		final byte[] keys = GMIDlet.keyCodes;
		if (key == keys[7] || key == Canvas.KEY_NUM2) {
			move(-1);
		} else if (key == keys[8] || key == Canvas.KEY_NUM8) {
			move(1);
		} else if (key == keys[3] || key == Canvas.KEY_NUM5) {
			MenuItem item = itemAt(selected);
			if (item != null && item.isSelectable()) {
				step(item, 1);
				choose(item);
			}
		} else if (key == keys[9] || key == Canvas.KEY_NUM4 || key == keys[10] || key == Canvas.KEY_NUM6) {
			MenuItem item = itemAt(selected);
			if (item != null && item.isSelectable() && item.valueCount() > 0) {
				step(item, key == keys[9] || key == Canvas.KEY_NUM4 ? -1 : 1);
				choose(item);
			}
		} else if (key == keys[0]) {
			// An image soft key confirms the selected item.
			choose(leftItem != null && leftItem.type == 4 ? itemAt(selected) : leftItem);
		} else if (key == keys[1]) {
			choose(backItem);
		}
	}

	/**
	 * Moves the selection one selectable item up (-1) or down (1). A menu with no selectable item
	 * scrolls its lines instead.
	 */
	private void move(int dir) {
		MenuItem old = itemAt(selected);
		if (old == null || !old.isSelectable()) {
			if (dir < 0 && top > 0) {
				top--;
			} else if (dir > 0 && hiddenBelow(top)) {
				top++;
			}
			return;
		}
		int next = selected;
		do {
			next += dir;
			if (next < 0 || next >= items.size()) {
				if (!cyclic) {
					return;
				}
				next = next < 0 ? items.size() - 1 : 0;
			}
		} while (!itemAt(next).isSelectable());
		selected = next;
		ensureVisible();
		if (listener != null) {
			listener.prepareScroll(this, old, itemAt(selected));
		}
	}

	private static void step(MenuItem item, int dir) {
		int count = item.valueCount();
		if (count > 0) {
			item.value = (item.value + dir + count) % count;
			item.marker = 1;
		}
	}

	private void choose(MenuItem item) {
		if (item == null) {
			return;
		}
		if (listener != null) {
			listener.onItemSelected(item, this);
		}
		if (item.type == 3 && item.target != null) {
			owner.showMenu(item.target);
		}
	}

	public final void draw(Graphics g) {
		final int screenWidth = owner.getWidth();
		final int limit = visibleHeight();
		boolean more = false;
		final int itemsY = y + gap;
		g.setClip(0, itemsY, screenWidth, limit > 0 ? limit : 0);
		int py = itemsY;
		for (int i = top; i < items.size(); i++) {
			MenuItem item = itemAt(i);
			int h = rowHeight(item);
			if (py + h > itemsY + limit && i > top) {
				more = true;
				break;
			}
			drawItem(g, item, i == selected, py, h);
			py += h;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		// scroll arrows above and below the items, page arrows at the sides
		if (top > 0) {
			g.fillTriangle(x - 4, itemsY - 1, x + 4, itemsY - 1, x, itemsY - 5);
		}
		if (more) {
			g.fillTriangle(x - 4, py + 1, x + 4, py + 1, x, py + 5);
		}
		int midY = itemsY + (py - itemsY >> 1);
		if (hasPrevPage) {
			g.fillTriangle(6, midY - 5, 6, midY + 5, 1, midY);
		}
		if (hasNextPage) {
			g.fillTriangle(screenWidth - 7, midY - 5, screenWidth - 7, midY + 5, screenWidth - 2, midY);
		}
		drawSoftKey(g, leftItem, 2, Graphics.BOTTOM | Graphics.LEFT);
		drawSoftKey(g, backItem, screenWidth - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void drawItem(Graphics g, MenuItem item, boolean isSelected, int py, int h) {
		String text = item.getText();
		if (item.image != null) {
			if ((flags & 1024) != 0) {
				// language picker: flags in a column, image 17 beside the selected one
				g.drawImage(item.image, x, py, Graphics.TOP | Graphics.LEFT);
				if (isSelected && GMIDlet.images[17] != null) {
					g.drawImage(GMIDlet.images[17], x - GameScreen.iconGap, py + GameScreen.offsetY, Graphics.TOP | Graphics.LEFT);
				}
				return;
			}
			g.drawImage(item.image, x, py, Graphics.TOP | Graphics.HCENTER);
		} else if (text != null) {
			if (item.type == 2 || (flags & 512) != 0 && !item.isSelectable()) {
				BitmapFont.drawString(item.font(), text, x, py, Graphics.TOP | Graphics.LEFT);
			} else {
				BitmapFont.drawString(1, text, x, py + (item.isSelectable() ? 2 : 0), Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (isSelected && item.isSelectable()) {
			int boxWidth = item.width > 0 ? item.width : item.textWidth();
			g.setColor(0xFFFFFF);
			g.drawRect(x - (boxWidth >> 1) - 3, py, boxWidth + 6, h - 1);
		}
	}

	private void drawSoftKey(Graphics g, MenuItem item, int px, int anchor) {
		if (item == null) {
			return;
		}
		if (item.image != null) {
			g.drawImage(item.image, px, screenHeight - 2, anchor);
			return;
		}
		String text = item.getText();
		if (text != null) {
			BitmapFont.drawString(1, text, px, screenHeight - 2, anchor);
		}
	}
}
