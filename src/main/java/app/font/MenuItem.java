package app.font;

import javax.microedition.lcdui.Image;

/**
 * One entry of a Menu. Types: 0 button, 1 text line in font 1, 2 text line in font 2, 3 link that
 * opens target, 4 image (a soft key). A button with value labels or value text ids is an option:
 * value picks the label shown and is stepped by the menu.
 */
public final class MenuItem {
	public int type;
	/**
	 * Index into GameScreen.texts, or -1 when text is used.
	 */
	public int textId = -1;
	public String text;
	public Menu target;
	public Image image;
	public String[] valueLabels;
	public int[] valueTextIds;
	/**
	 * A free tag for the listener: 1 marks the intro's "yes" item, and a language flag holds its
	 * language number.
	 */
	public int index;
	public int value;
	/**
	 * Width of the selection box; 0 means the width of the text.
	 */
	public int width;
	/**
	 * Set to 1 when the menu has stepped the value; callers clear it.
	 */
	public int marker;
	/**
	 * Extra pixels below a text line.
	 */
	public int lineSpacing;

	public MenuItem(int type, int textId) {
		this.type = type;
		this.textId = textId;
	}

	public MenuItem(int type, int textId, Menu target) {
		this(type, textId);
		this.target = target;
	}

	public MenuItem(int type, int textId, String text) {
		this(type, textId);
		this.text = text;
	}

	public MenuItem(int type, int textId, String[] valueLabels) {
		this(type, textId);
		this.valueLabels = valueLabels;
	}

	/**
	 * textOrImage is the line of a text item or the picture of an image item.
	 */
	public MenuItem(int type, int[] valueTextIds, Object textOrImage) {
		this(type, -1);
		this.valueTextIds = valueTextIds;
		if (textOrImage instanceof Image) {
			this.image = (Image) textOrImage;
		} else {
			this.text = (String) textOrImage;
		}
	}

	public final int font() {
		return type == 2 ? 2 : 1;
	}

	/**
	 * The text drawn for the item: an option's current value label, else its own text, else
	 * texts[textId]; null for a pure image.
	 */
	public final String getText() {
		if (valueLabels != null) {
			return valueLabels[value];
		}
		if (valueTextIds != null) {
			return GameScreen.texts[valueTextIds[value]];
		}
		if (text != null) {
			return text;
		}
		if (textId >= 0) {
			return GameScreen.texts[textId];
		}
		return null;
	}

	public final int valueCount() {
		if (valueLabels != null) {
			return valueLabels.length;
		}
		if (valueTextIds != null) {
			return valueTextIds.length;
		}
		return 0;
	}

	public final boolean isSelectable() {
		return type == 0 || type == 3;
	}

	public final int textWidth() {
		String s = getText();
		if (s == null) {
			return image != null ? image.getWidth() : 0;
		}
		return BitmapFont.stringWidth(font(), s);
	}

	public final int getHeight() {
		if (image != null) {
			return image.getHeight();
		}
		return BitmapFont.getHeight2(font()) + lineSpacing;
	}
}
