/*
 * Holds the game's images, sounds, tile data and options in static fields, filling them from
 * DataInputStreams and drawing or playing them on request. startApp creates and starts the
 * GameScreen once, and destroyApp and stopAll set GameScreen.gameState to -1 and stop sound.
 * initImages has to run before images are read or measured, and graphics must be set before any
 * draw call. optionFlags packs volume, difficulty and on/off bits, and setOption and playSound
 * both read its volume bits.
 */
package app.font;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public final class GMIDlet implements PlayerListener, Wrapped {
	public static GMIDlet instance;
	private static Display display;
	private static GameScreen canvas;
	public static Graphics graphics;

	/**
	 * Stays at Integer.MAX_VALUE until initImages sets it; readTileData adds it to each tile's
	 * image byte, so initImages has to come first.
	 */
	public static int fixedImageCount = Integer.MAX_VALUE;
	public static Image[] images;
	/**
	 * For each slot, readImage stores the frame count here and sets bit 0x80 when the entry's flag
	 * byte has bit 0x04.
	 */
	public static byte[] imageFlags;

	public static final byte[] volumeLevels = { 33, 66, 100 };

	/**
	 * bits 0-1 = sound volume level (0 = off); bits 5-6 = the difficulty;
	 * other bits = single on/off flags (16 = codes)
	 */
	public static byte optionFlags = 0x1D;

	/**
	 * Each slot holds either a byte[] clip whose last byte indexes mimeSubtypes or a short[3]
	 * tone; several slots may share one object, and null means no sound.
	 */
	public static Object[] sounds;
	private static final String[] mimeSubtypes = { "midi",
		"x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr",
		"amr-wb" };

	private static Player player;
	public static int currentSound = -1;


	public static byte[] tileData;

	public final void startApp() throws MIDletStateChangeException {
		instance = this;

		if (display == null) {
			display = Display.getDisplay(WrapperMIDlet.getInstance());
			canvas = new GameScreen(this);
			canvas.startLoop();
		}
	}

	public final void pauseApp() {
		if (canvas != null)
			canvas.hideNotify();
	}

	public final void destroyApp(boolean unconditional) {
		stopAll();
	}

	public final void stopAll() {
		GameScreen.gameState = -1;

		stopSound();
	}

	public static final byte[] keyCodes = new byte[15];

	/**
	 * Reads a short count and then that many UTF strings, the same layout MainMIDlet writes for
	 * the /lang resource.
	 */
	public final static String[] readStrings(final DataInputStream in) throws IOException {
		final String[] strings = new String[in.readShort()];
		for (int s = 0; s < strings.length; s++) {
			strings[s] = in.readUTF();
		}//endfor
		return strings;
	}

	public static final void initImages(final int fixedCount, final int varCount) {
		fixedImageCount = fixedCount;
		images = new Image[fixedCount + varCount];
		imageFlags = new byte[images.length];
	}

	public static final int getImageWidth(final int i) {
		return images[i].getWidth();
	}

	public static final int getImageHeight(final int i) {
		return images[i].getHeight();
	}

	public final static void readImageSet(final DataInputStream in,
			final int from, final int to) throws IOException {

		readImage(in, images, imageFlags, from, to);
	}

	public final static void readImage(final DataInputStream in,
			final Image[] images, final byte[] imageFlags, final int from,
			final int to) throws IOException {

		byte[] data = null;

		// Entry layout: a flag byte (bit 0x02 marks several frames), a short length, the base
		// image bytes, then for multi-frame entries a short frame count followed by one patch
		// record per frame after the first.
		final byte flag = in.readByte();
		final boolean singleFrame = (flag & 0x02) == 0;
		final int dataLength = in.readShort();

		// For multi-frame entries, to picks the frame to build; a negative to builds every frame
		// into consecutive slots starting at from.
		final int frameIndex = (singleFrame ? 0 : to);
		int frameCount = (singleFrame ? 1 : 0);

		// empty entry
		if (dataLength == 0) {
			return;
		}

		data = new byte[dataLength];

		in.readFully(data);

		if (!singleFrame) {
			frameCount = in.readShort();
		}

		// a negative frame index loads every frame into consecutive slots
		int index = from;

		if (frameIndex < 0) {
			final byte[] frameData = new byte[dataLength];

			for (int i = 0; i < frameCount; i++) {
				// Each frame starts from a fresh copy of the base bytes, so patches apply to frame
				// 0, not to the frame before.
				System.arraycopy(data, 0, frameData, 0, data.length);

				if (i > 0) {
					// A patch record is an unsigned byte count followed by that many entries of a
					// short offset and a byte value.
					int size = Sprite.toUnsigned(in.readByte());
					for (int p = 0; p < size; p++) {
						frameData[in.readShort()] = in.readByte(); // patch
																// bytes
					}
				}

				if (images[index] == null) {
					images[index] = Image.createImage(frameData, 0, frameData.length);
					try {
						Thread.sleep(50);
					} catch (InterruptedException ee) {

					}// endtry
				}
				index++;
			}// endfor
		} else {
			// skip the patches of the frames before the requested one
			for (int i = 1; i < frameIndex; ++i) {
				// Here a zero byte count means a short count follows, and each entry is 3 bytes.
				// Example: to = 2 with 4 frames skips frame 1's record here, patches frame 2 below
				// and skips frame 3's record afterwards.
				int size = Sprite.toUnsigned(in.readByte());
				if (size == 0) {
					size = in.readShort();
				}
				in.skipBytes(size * 3);
			}// endfor

			if (frameIndex > 0) {
				int size = Sprite.toUnsigned(in.readByte());
				if (size == 0) {
					size = in.readShort();
				}
				for (int i = 0; i < size; i++) {
					data[in.readShort()] = in.readByte();
				}
			}// endif

			if (images[from] == null) {
				final Image image = Image.createImage(data, 0, data.length);
				try {
					Thread.sleep(50);
				} catch (InterruptedException ee) {

				}
				images[from] = image;
			}// endif

			// skip the rest of the frames
			for (int i = frameIndex + 1; i < frameCount; i++) {
				in.skipBytes(3 * Sprite.toUnsigned(in.readByte()));
			}// endfor
		}

		imageFlags[from] = (byte) frameCount; // number of FRAMES
		if ((flag & 0x04) != 0) {
			imageFlags[from] |= 0x80;
		}
	}

	/**
	 * Skips the flag byte and reads one image; a length of zero or less returns null after only
	 * three bytes, and a negative index returns the image without storing it.
	 */
	public final static Image readSingleImage(final DataInputStream in, final int index)
			throws IOException {

		Image image = null;

		in.readByte();

		final int len = in.readShort();

		if (len > 0) {
			final byte[] data = new byte[len];
			in.readFully(data, 0, data.length);
			image = Image.createImage(data, 0, data.length);
			try {
				Thread.sleep(50);
			} catch (InterruptedException ee) {

			}
			if (index >= 0) {
				images[index] = image;
			}

		}
		return image;
	}

	public static final void drawImage(final Image img, final int x,
			final int y, final int anchor) {
		graphics.drawImage(img, x, y, anchor);
	}

	public final static void drawImageIndex(final int index, final int x,
			final int y, final int anchor) {
		graphics.drawImage(images[index], x, y, anchor);
	}

	/**
	 * Example: a 96 by 32 image with 3 columns and 1 row gives 32 by 32 cells, so tX = 2 copies
	 * from x = 64.
	 */
	public final static void drawFrame(final int index, final int x,
			final int y, final int columns, final int rows, final int tX, final int tY) {
		final Image image = images[index];
		// The image is a grid of columns by rows; tX and tY pick the cell.
		final int width = image.getWidth() / columns;
		final int height = image.getHeight() / rows;
		graphics.drawRegion(image, tX * width, tY * height, width, height, 0,
				x, y, Graphics.LEFT | Graphics.TOP);
	}

	public static final void setOption(final int flag, int value) {
		final boolean turningOn = (optionFlags & 0x03) == 0;
		// Volume (0x03) keeps value as is and difficulty (0x60) shifts it into bits 5 and 6, so 2
		// becomes 0x40; for any other flag a nonzero value becomes -1, which sets every bit of
		// flag, and 0 clears them.
		if (flag == 0x03 || value == 0 || flag == 0x60) {
			if (flag == 0x60) {
				value <<= 5;
			};
		} else {
			value = -1;
		}

		// Example: the initial 0x1D holds volume 1, difficulty 0 and bits 0x04, 0x08 and 0x10;
		// setOption(0x03, 3) gives 0x1F.
		optionFlags = (byte) ((~flag & optionFlags) | (flag & value));

		if (flag == 0x03) {
			if (value == 0) {
				stopSound();
			} else {
				if (player != null && player.getState() == Player.STARTED) {
					final VolumeControl volCntl = (VolumeControl) ((Controllable) player)
							.getControl("VolumeControl");
					if (volCntl != null) {
						volCntl.setLevel(volumeLevels[value - 1]);
					}// endif
				}// endif
				// Sound 0 starts only when volume goes from off to on while GameScreen.board is
				// null.
				if (GameScreen.board == null && turningOn) {
					playSound(0);
				}
			}
		}
	}

	/**
	 * Volume and difficulty return 0 to 3; any other flag returns 1 if any of its bits is set,
	 * else 0.
	 */
	public static final int getOption(final int flag) {
		if (flag == 0x03) {
			return flag & optionFlags;
		} else if (flag == 0x60) {
			return (flag & optionFlags) >> 5;
		} else {
			return (flag & optionFlags) > 0 ? 1 : 0;
		}
	}

	public static final void stopSound() {
		if (currentSound >= 0 && player != null) {
			try {
				player.stop();
			} catch (final Exception e) {
			}
			try {
				player.deallocate();
			} catch (final Exception e) {
			}
			try {
				player.close();
			} catch (final Exception e) {
			}
			player = null;
		}

		currentSound = -1;
	}

	/**
	 * Plays the stored sound at the given index, if there is one.
	 * Sounds 0 and 1 loop.
	 * 
	 * @param soundIndex
	 *            index of the sound to be played.
	 */
	public static final void playSound(final int soundIndex) {

		if ((optionFlags & 0x03) == 0) {
			return;
		}

		try {
			if (sounds == null
					|| (soundIndex < 0 || soundIndex >= sounds.length)
					|| sounds[soundIndex] == null) {

				if (soundIndex == 1 && currentSound >= 0) {
					stopSound();
				}
				return;
			}

			if (currentSound >= 0 && player != null) {
				// The looping sounds 0 and 1 are left running when the same one is asked for
				// again, so they do not restart.
				if (player.getState() == Player.STARTED && currentSound == soundIndex && (soundIndex == 0 || soundIndex == 1)) {
					return;
				}
				stopSound();
			}

			if (sounds[soundIndex] instanceof byte[]) {
				final byte[] snd = (byte[]) sounds[soundIndex];

				final InputStream stream = new ByteArrayInputStream(snd, 0,
						snd.length - 1);

				Player p = null;
				try {
					p = Manager.createPlayer(stream, "audio/"
							+ mimeSubtypes[snd[snd.length - 1]]);
					p.realize();
					p.prefetch();
					p.addPlayerListener(instance);

					p.setLoopCount((soundIndex == 1 || soundIndex == 0) ? -1 : 1);

					final VolumeControl volCntl = (VolumeControl) ((Controllable) p)
							.getControl("VolumeControl");
					if (volCntl != null) {
						volCntl.setLevel(volumeLevels[(optionFlags & 0x03) - 1]);
					}// endif

					p.start();

					currentSound = soundIndex;
					player = p;
				} catch (final Exception e) {
					try {
						p.close();
					} catch (final Exception ignored) {
					}// endtry
				} finally {
					try {
						stream.close();
					} catch (final IOException e) {
					}// endtry
				}

			} else {
				final short[] notes = (short[]) sounds[soundIndex];
				try {
					// Tones pass note, duration and volume to Manager.playTone and leave player
					// and currentSound unset.
					Manager.playTone(notes[0], notes[1], notes[2]);
				} catch (final Exception e) {
				}
			}
		} catch (final Exception e) {
		}

	}

	/**
	 * Reads audio data from the DataInputStream, and stores it into the
	 * sounds array.
	 * 
	 * @param in
	 *            DataInputStream where audio will be read from.
	 * @throws IOException
	 */

	public final static void readSounds(final DataInputStream in)
			throws IOException {
		// Room for 14 slots. Layout: a short entry count; per entry a type byte, the sound data, a
		// short count of slot indices, those byte indices, then one unused short.
		sounds = new Object[14];
		Object snd = null;
		for (int count = in.readShort(); count-- > 0;) {
			// An exception within an entry, such as a slot index outside 0 to 13, is swallowed and
			// the loop goes on to the next entry.
			try {
				switch (in.readByte()) {
				case 4: // encoded audio clip, last byte is the MIME subtype index
					final short size = in.readShort();
					snd = new byte[size + 1];
					in.readFully((byte[]) snd);
					break;
				case 5: // tone
					final short[] tone = new short[3];
					tone[0] = in.readByte();
					tone[1] = in.readShort();
					tone[2] = in.readByte();
					snd = tone;
					break;
				default:
					return;
				}
				for (int n = in.readShort(); n-- > 0;) {
					sounds[in.readByte()] = snd;
				}
				in.readShort(); // unused
			} catch (final Exception e) {
			}
		}
	}

	public final void playerUpdate(final Player p, final String event,
			final Object eventData) {
	}

	public final static void readTileData(final DataInputStream in)
			throws IOException {
		// Layout: a short tile count, a short run count, then per run a short length, an image
		// byte relative to fixedImageCount and length records of 4 bytes.
		final short tileCount = in.readShort();
		int offset = 0;

		// each tile takes 4 bytes read from the stream plus its image index
		tileData = new byte[tileCount * 5];

		for (int run = in.readShort(); run > 0; run--) {
			final short runLength = in.readShort();
			final byte imageSlot = (byte) (in.readByte() + fixedImageCount);

			for (int i = runLength; i > 0; i--) {
				in.readFully(tileData, offset, 4);
				offset += 4;
				tileData[offset++] = imageSlot;
			}
		}// end for
	}

}
