/*
 * Holds one animated, movable sprite that is built from a prototype and drawn from tile images
 * shared by all sprites. readFrames fills the frame and animation tables. read copies a
 * prototype's settings through copyFrom and then applies per-instance records. prepare or
 * readResources loads the image slots the parts need, and release drops them. Each update advances
 * the current and queued animation scripts, which can set or add velocity and switch frames, and
 * then moves the sprite by its velocity. paint and computeBounds walk the current frame's parts
 * and mirror them by the direction that computeDirection derives from velocity and frame type.
 */
package app.font;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

public class Sprite {
	public boolean resourcesLoaded;
	public int currentFrame;
	public int direction;
	/**
	 * When 0 or more, computeDirection returns this value instead of deriving a direction from
	 * velocity; -1 lets velocity decide.
	 */
	public int forcedDirection;
	public short boundsLeft;
	public short boundsTop;
	public short boundsRight;
	public short boundsBottom;
	public int posX;
	public int posY;
	public int velocityX;
	public int velocityY;
	public int initialVelocityX;
	public int initialVelocityY;
	public int maxVelocity;
	/**
	 * update deactivates and stops the sprite once age exceeds this value; 0 or the default -1
	 * means there is no limit.
	 */
	public int maxAge;
	public boolean active;
	public byte pusherIndex;
	public byte linkDx;
	public byte linkDy;
	public boolean flipped;
	public byte linkedIndex;
	public short startX;
	public short startY;
	public boolean onUpperLayer;
	public byte yOffset;
	public int resetX;
	public int resetY;
	public int startDirection;
	public boolean drawn;
	public byte layer;
	public int speed;
	boolean dirty;
	public boolean fixedFrame;
	/**
	 * Each frame is a 5-byte header followed by 4 bytes per part: signed x and y offsets, then a
	 * big-endian tile index into GMIDlet.tileData. Header byte 0 is the frame type that selects
	 * mirroring, byte 2 is returned by getFrameWidth and byte 4 is used by getLastFrameIndex.
	 * copyFrom shares this table between a prototype and its instances rather than copying it.
	 */
	public byte[][] frames;
	public int typeIndex;
	/**
	 * Chooses among the consecutive images of an image slot in paint; read resets it to 0 unless
	 * record 11 sets it.
	 */
	public int subFrame;
	/**
	 * The lowest bit governs the first part of the current frame, the next bit the second part,
	 * and so on; the default -1 sets every bit.
	 */
	public long frameMask;
	/**
	 * Played alongside currentAnimation on each update; setting it does not change animationIndex.
	 */
	public short[] queuedAnimation;
	public short[] currentAnimation;
	public short[][] animations;
	public int age;
	/**
	 * On a prototype, this counts how many copies copyFrom has made from it; on a copy, it holds
	 * the count at the moment the copy was made. prepare and readResources do nothing while it is
	 * 0.
	 */
	public int instanceCount;
	public boolean running;
	public int animationIndex;
	/**
	 * Templates indexed by typeIndex; the entry for a type must be filled before copyFrom or read
	 * uses it.
	 */
	public static Sprite[] prototypes;

	static {
		new Random(System.currentTimeMillis());
	}

	public Sprite() {
		super();
		this.resourcesLoaded = false;
		this.dirty = false;
		this.fixedFrame = false;
		this.onUpperLayer = false;
		this.instanceCount = 0;
		this.pusherIndex = -1;
		this.boundsLeft = 0;
		this.boundsTop = 0;
		this.boundsRight = 0;
		this.boundsBottom = 0;
		this.forcedDirection = -1;
		this.initialVelocityX = 0;
		this.initialVelocityY = 0;
		this.maxVelocity = 5;
		this.maxAge = -1;
		this.running = false;
		this.active = true;
		this.age = 0;
		this.frameMask = -1L;
		this.animationIndex = -1;
		this.linkedIndex = -1;
		this.layer = 0;
		this.speed = 100;
	}

	/**
	 * Applies the same defaults as the no-argument constructor, then calls copyFrom, which also
	 * raises the instance count of the source's prototype.
	 */
	public Sprite(final Sprite sprite) {
		super();
		this.resourcesLoaded = false;
		this.dirty = false;
		this.fixedFrame = false;
		this.onUpperLayer = false;
		this.instanceCount = 0;
		this.pusherIndex = -1;
		this.boundsLeft = 0;
		this.boundsTop = 0;
		this.boundsRight = 0;
		this.boundsBottom = 0;
		this.forcedDirection = -1;
		this.initialVelocityX = 0;
		this.initialVelocityY = 0;
		this.maxVelocity = 5;
		this.maxAge = -1;
		this.running = false;
		this.active = true;
		this.age = 0;
		this.frameMask = -1L;
		this.animationIndex = -1;
		this.linkedIndex = -1;
		this.layer = 0;
		this.speed = 100;
		this.copyFrom(sprite);
	}

	/**
	 * Loads each image slot referenced by any frame's parts whose flag is still 0, each from its
	 * own resource. The set number is the slot minus GMIDlet.fixedImageCount, and because the path
	 * always starts with a slash the resource becomes /a/s plus that number; slot 7 with 4 fixed
	 * images opens /a/s3. A failed read is closed and swallowed, and resourcesLoaded is still set.
	 */
	public final void prepare() {
		if (this.instanceCount > 0) {
			for (int i = 0; i < this.frames.length; ++i) {
				final byte[] array = this.frames[i];
				int k = 5;
				while (k < array.length) {
					// Skips the part's x and y bytes to reach its tile index.
					k += 2;
					final int tileIndex = (short) ((array[k++] & 0xFF) << 8 | (array[k++] & 0xFF));
					// Byte 4 of a tile's 5-byte record is the image slot that the tile draws from.
					final byte imageSlot = GMIDlet.tileData[tileIndex * 5 + 4];
					if (GMIDlet.imageFlags[imageSlot] == 0) {
						final int setNumber = imageSlot - GMIDlet.fixedImageCount;
						final String path = "/s" + setNumber;
						final DataInputStream dataInputStream = new DataInputStream(WrapperMIDlet.getInstance()
								.handleGetResourceAsStream(this.getClass(), (path.startsWith("/") ? "/a" : "/a/") + path));
						try {
							GMIDlet.readImageSet(dataInputStream, imageSlot, this.fixedFrame ? this.subFrame : (-1));
							dataInputStream.close();
						} catch (IOException ex) {
							try {
								dataInputStream.close();
							} catch (IOException ex2) {}
						}
					}
				}
			}
			this.resourcesLoaded = true;
		}
	}

	/**
	 * Walks the parts the same way as prepare, but reads each missing slot one after another from
	 * the caller's stream, in the order the parts are walked and with -1 in place of a subFrame;
	 * read errors propagate to the caller.
	 */
	public final void readResources(final DataInputStream dataInputStream) throws IOException {
		if (this.instanceCount > 0) {
			for (int i = 0; i < this.frames.length; ++i) {
				final byte[] array = this.frames[i];
				int k = 5;
				while (k < array.length) {
					k += 2;
					final int tileIndex = (short) ((array[k++] & 0xFF) << 8 | (array[k++] & 0xFF));
					final byte imageSlot = GMIDlet.tileData[tileIndex * 5 + 4];
					if (GMIDlet.imageFlags[imageSlot] == 0) {
						GMIDlet.readImageSet(dataInputStream, imageSlot, -1);
					}
				}
				this.resourcesLoaded = true;
			}
		}
	}

	/**
	 * Frees every image slot the frames reference. The low 7 bits of a slot's flag give how many
	 * consecutive images it holds; each image is nulled and the flag is reset to 0. A slot met
	 * again later has flag 0, so its count is 0 and nothing more happens. Unlike prepare, this
	 * runs regardless of instanceCount.
	 */
	public final void release() {
		for (int i = 0; i < this.frames.length; ++i) {
			final byte[] array = this.frames[i];
			int k = 5;
			while (k < array.length) {
				k += 2;
				final int tileIndex = (short) ((array[k++] & 0xFF) << 8 | (array[k++] & 0xFF));
				final byte imageSlot = GMIDlet.tileData[tileIndex * 5 + 4];
				final int imageCount = GMIDlet.imageFlags[imageSlot] & Byte.MAX_VALUE;
				for (int l = 0; l < imageCount; ++l) {
					GMIDlet.images[imageSlot + l] = null;
				}
				GMIDlet.imageFlags[imageSlot] = 0;
			}
		}
		this.resourcesLoaded = false;
	}

	/**
	 * A type byte picks the prototype to copy, then a short count of tagged records overrides
	 * single settings. Each record is a tag byte followed by its value; tags not listed read
	 * nothing further, and tag 12's boolean is read only to skip it. A count of 0 or less applies
	 * no records.
	 */
	public void read(final DataInputStream dataInputStream) throws IOException {
		this.typeIndex = dataInputStream.readByte();
		this.copyFrom(Sprite.prototypes[this.typeIndex]);
		this.subFrame = 0;
		short recordCount = dataInputStream.readShort();
		while (--recordCount >= 0) {
			switch (dataInputStream.readByte()) {
				case 0: {
					this.maxAge = dataInputStream.readShort();
					continue;
				}
				case 1: {
					this.startX = dataInputStream.readShort();
					continue;
				}
				case 2: {
					this.startY = dataInputStream.readShort();
					continue;
				}
				case 3: {
					this.initialVelocityX = dataInputStream.readByte();
					continue;
				}
				case 4: {
					this.initialVelocityY = dataInputStream.readByte();
					continue;
				}
				case 5: {
					this.active = dataInputStream.readBoolean();
					continue;
				}
				case 8:
				case 10: {
					this.maxVelocity = dataInputStream.readByte();
					continue;
				}
				case 9: {
					// A stored 3 becomes a speed of 300.
					this.speed = dataInputStream.readByte() * 100;
					continue;
				}
				case 11: {
					this.subFrame = dataInputStream.readByte();
					continue;
				}
				case 12: {
					dataInputStream.readBoolean();
					continue;
				}
				default: {
					continue;
				}
			}
		}
	}

	/**
	 * A frame's stored part count n gives a 5 + 4n byte array that is read whole. An animation has
	 * a 9-short header, then 2 shorts per step for step type 4 (duration, frame) and 4 shorts
	 * otherwise (duration, dx, dy, frame); 3 steps of type 4 make 9 + 6 = 15 shorts.
	 */
	public final void readFrames(final DataInputStream dataInputStream) throws IOException {
		final short frameCount = dataInputStream.readShort();
		this.frames = new byte[frameCount][];
		for (int i = 0; i < frameCount; ++i) {
			final byte[] frame = new byte[5 + dataInputStream.readShort() * 4];
			dataInputStream.readFully(frame);
			this.frames[i] = frame;
		}
		final int animationCount = dataInputStream.readShort();
		this.animations = new short[animationCount][];
		for (int j = 0; j < this.animations.length; ++j) {
			final short stepCount = dataInputStream.readShort();
			final byte stepType = dataInputStream.readByte();
			final short[] animation = new short[9 + stepCount * ((stepType == 4) ? 2 : 4)];
			animation[4] = stepType;
			animation[3] = dataInputStream.readByte();
			animation[5] = dataInputStream.readByte();
			// Starts stopped, so advanceAnimation skips it until setAnimation moves the position
			// to 9.
			animation[0] = -1;
			animation[1] = -1;
			for (int k = 9; k < animation.length; ++k) {
				animation[k] = dataInputStream.readShort();
			}
			animation[6] = Short.MAX_VALUE;
			this.animations[j] = animation;
		}
	}

	/**
	 * Resets age so that a maxAge limit counts from this call.
	 */
	public final void start() {
		this.running = true;
		this.age = 0;
	}

	public final void stop() {
		this.running = false;
	}

	/**
	 * Draws the current frame's enabled parts at the offset plus the position, but only while the
	 * sprite is both running and active. The direction is recomputed and stored first because the
	 * transform and the mirrored part offsets both depend on it. Both paths return false.
	 */
	public final boolean paint(final int offsetX, final int offsetY) {
		if (this.running && this.active) {
			final int baseX = offsetX + this.posX;
			final int baseY = offsetY + this.posY;
			this.direction = this.computeDirection();
			int transform = 0;
			final byte[] array = this.frames[this.currentFrame];
			final byte frameType = array[0];
			// In the MIDP Sprite transform constants, 1 is a vertical mirror and 2 a horizontal
			// mirror: type 3 frames flip when facing direction 2 (positive Y), and type 2 frames
			// flip when facing direction 3 (negative X).
			switch (this.direction) {
				case 1: {
					if (frameType == 4) {
						transform = 270;
					}
					break;
				}
				case 2: {
					if (frameType == 3) {
						transform = 1;
						break;
					}
					if (frameType == 4) {
						transform = 180;
					}
					break;
				}
				case 3: {
					if (frameType == 2) {
						transform = 2;
						break;
					}
					if (frameType == 4) {
						transform = 90;
					}
					break;
				}
				default: {
					break;
				}
			}
			long partBit = 1L;
			int pos = 5;
			while (pos < array.length) {
				// A part whose mask bit is clear is skipped whole, but the bit still advances so
				// that the bits stay aligned with part order.
				if ((this.frameMask & partBit) == 0L) {
					pos += 4;
					partBit <<= 1;
					continue;
				}
				partBit <<= 1;
				int partX = array[pos++];
				int partY = array[pos++];
				final int tileIndex = (short) ((array[pos++] & 0xFF) << 8 | (array[pos++] & 0xFF));
				int tileOffset = tileIndex * 5;
				final int srcX = toUnsigned(GMIDlet.tileData[tileOffset++]);
				final int srcY = toUnsigned(GMIDlet.tileData[tileOffset++]);
				final byte width = GMIDlet.tileData[tileOffset++];
				final byte height = GMIDlet.tileData[tileOffset++];
				final byte imageSlot = GMIDlet.tileData[tileOffset];
				final byte imageFlag = GMIDlet.imageFlags[imageSlot];
				// A slot's images sit at images[slot .. slot+count-1], with the count in the
				// flag's low 7 bits. With count 3, subFrame 2 draws images[slot+2], while subFrame
				// 5 falls back to images[slot]; fixedFrame always uses the first image.
				int imageOffset = this.subFrame < (imageFlag & 0x7F) ? this.subFrame : 0;
				if (this.fixedFrame) {
					imageOffset = 0;
				}
				final Image image = GMIDlet.images[imageSlot + imageOffset];
				// Mirroring moves the part to the other side of the origin: facing 3, a part at x
				// 4 with width 10 moves to -14, covering -14..-4 instead of 4..14. Facing 2 does
				// the same vertically.
				if (frameType == 2 || frameType == 4 || frameType == 8) {
					switch (this.direction) {
						case 2: {
							partY = -partY - height;
							break;
						}
						case 3: {
							partX = -partX - width;
							if (this.dirty) {}
							break;
						}
						default: {
							break;
						}
					}
				}
				// yOffset shifts every part up by the same amount.
				GMIDlet.graphics.drawRegion(image, srcX, srcY, width, height, transform, partX + baseX, partY + baseY - this.yOffset, Graphics.TOP | Graphics.LEFT);
			}
			this.dirty = false;
			return false;
		}
		return false;
	}

	/**
	 * Maps -128..-1 to 128..255 so that tile source coordinates can reach 255; -1 gives 255.
	 */
	public static final int toUnsigned(final byte b) {
		return (b >= 0) ? b : (b + 256);
	}

	/**
	 * Direction codes are 0 for negative Y, 1 for positive X, 2 for positive Y and 3 for negative
	 * X. Type 2 frames face only 1 or 3, and type 3 frames only 0 or 2; when the relevant velocity
	 * is 0, the old direction is kept if it is allowed, otherwise it becomes 3 or 0. Type 4
	 * follows the faster axis, with ties going to Y: vx -3 and vy 2 give 3. Other frame types keep
	 * the old direction. Only the forced case writes the field.
	 */
	public final int computeDirection() {
		if (this.forcedDirection >= 0) {
			return this.direction = this.forcedDirection;
		}
		int direction = this.direction;
		switch (this.frames[this.currentFrame][0]) {
			case 2: {
				if (this.velocityX != 0) {
					direction = ((this.velocityX >= 0) ? 1 : 3);
					break;
				}
				if (direction != 1 && direction != 3) {
					direction = 3;
					break;
				}
				break;
			}
			case 3: {
				if (this.velocityY != 0) {
					direction = ((this.velocityY >= 0) ? 2 : 0);
					break;
				}
				if (direction != 2 && direction != 0) {
					direction = 0;
					break;
				}
				break;
			}
			case 4: {
				if (Math.abs(this.velocityY) < Math.abs(this.velocityX)) {
					if (this.velocityX != 0) {
						direction = ((this.velocityX >= 0) ? 1 : 3);
						break;
					}
					break;
				} else {
					if (this.velocityY != 0) {
						direction = ((this.velocityY >= 0) ? 2 : 0);
						break;
					}
					break;
				}
			}
		}
		return direction;
	}

	/**
	 * Animations run before movement, so a velocity they set moves the sprite in this same tick.
	 * With maxAge 10, the sprite is stopped on the update that takes age to 11.
	 */
	public void update() {
		if (!this.running) {
			return;
		}
		this.advanceAnimation(this.currentAnimation);
		this.advanceAnimation(this.queuedAnimation);
		this.posX += this.velocityX;
		this.posY += this.velocityY;
		++this.age;
		if (this.maxAge > 0 && this.age > this.maxAge) {
			this.active = false;
			this.stop();
		}
	}

	/**
	 * Starts the given animation at its first step (position 9) with zero loops, or clears the
	 * slot when index is -1; a zero tick count makes the next advance read the first step at once.
	 * The current animation's position is zeroed even when queuing, and advanceAnimation ignores a
	 * position of 0, so queuing halts the current animation.
	 */
	public final void setAnimation(final int index, final boolean queued) {
		if (index < this.animations.length) {
			if (this.currentAnimation != null) {
				this.currentAnimation[0] = 0;
			}
			short[] animation = null;
			if (index != -1) {
				(animation = this.animations[index])[0] = 9;
				animation[2] = 0;
				animation[1] = 0;
			}
			if (queued) {
				this.queuedAnimation = animation;
			} else {
				this.currentAnimation = animation;
				this.animationIndex = index;
			}
		}
	}

	/**
	 * Shows the frame named by a step without playing it, for step type 4 or any type with bit
	 * 0x10. For type 4, step 2 reads index 9 + 1 + 4 = 14; for a 4-short step, step 1 reads index
	 * 9 + 3 + 4 = 16.
	 */
	public final void selectFrame(final int animation, final int step) {
		final short[] array;
		if (((array = this.animations[animation])[4] & 0x10) > 0 || array[4] == 4) {
			final int offset = (array[4] != 4) ? (3 + step * 4) : (1 + step * 2);
			this.currentFrame = array[9 + offset];
		}
	}

	// Header: [0] read position, [1] ticks left in the current step, [2] loop count,
	// [3] loop limit, [4] step type, [5] flags applied when the loops are done.
	public final void advanceAnimation(final short[] array) {
		// Runs only while the position is above 0. Each call takes one tick, and the next step is
		// read when the counter drops to -1. A step of duration d therefore holds for d calls, and
		// 0-duration steps are all applied within a single call.
		if (array != null && array[0] > 0) {
			while (--array[1] == -1) {
				if (array[0] == array.length) {
					// A loop limit of 0 or less repeats forever; with a limit of 3, the script
					// finishes as the third pass ends, leaving the position at 0 and applying the
					// flag bits from [5].
					if (++array[2] >= array[3] && array[3] > 0) {
						array[0] = 0;
						if ((array[5] & 0x2) > 0) {
							this.active = false;
						}
						if ((array[5] & 0x4) > 0) {
							this.stop();
						}
						if ((array[5] & 0x10) > 0) {
							stopAnimation(this.queuedAnimation);
						}
						if ((array[5] & 0x20) > 0) {
							// animationIndex is incremented even when the new index is past the
							// table, in which case setAnimation does nothing.
							this.setAnimation(++this.animationIndex, false);
						}
						if ((array[5] & 0x8) > 0) {
							Board.instance.onAnimationEnd(this);
						}
						return;
					}
					array[0] = 9;
					// Other step types restart at once, because 0 turns into -1 on the next check.
					// For types 2 and 3 the counter is left at -1, drops to -2, and this call
					// reads no further step.
					if (array[4] != 2 && array[4] != 3) {
						array[1] = 0;
					}
					continue;
				}
				array[1] = array[array[0]++];
				int dx = 0;
				short dy = 0;
				if (array[4] != 4) {
					dx = array[array[0]++];
					dy = array[array[0]++];
				}
				if ((array[4] & 0x10) > 0 || array[4] == 4) {
					this.currentFrame = array[array[0]++];
				}
				// A horizontal-only frame facing negative X reverses the step's dx so that the
				// scripted motion follows the facing.
				if (this.frames[this.currentFrame][0] == 2 && this.computeDirection() == 3) {
					dx = -dx;
				}
				// The low 4 bits of the step type pick the effect: 0 sets velocity, 1 adds to it,
				// and any other value leaves it alone. These writes bypass the clamp in
				// setVelocity.
				switch (array[4] & 0xF) {
					case 0: {
						this.velocityX = dx;
						this.velocityY = dy;
						continue;
					}
					case 1: {
						this.velocityX += dx;
						this.velocityY += dy;
						continue;
					}
					default: {
						continue;
					}
				}
			}
		}
	}

	/**
	 * Position -1 keeps advanceAnimation from running the script until setAnimation restarts it.
	 */
	public static final void stopAnimation(final short[] array) {
		if (array != null) {
			array[0] = -1;
		}
	}

	/**
	 * Clamps each axis to plus or minus maxVelocity; with the default of 5, (8, -7) becomes (5,
	 * -5).
	 */
	public final void setVelocity(final int velocityX, final int velocityY) {
		this.velocityX = velocityX;
		if (this.velocityX > this.maxVelocity) {
			this.velocityX = this.maxVelocity;
		} else if (this.velocityX < -this.maxVelocity) {
			this.velocityX = -this.maxVelocity;
		}
		this.velocityY = velocityY;
		if (this.velocityY > this.maxVelocity) {
			this.velocityY = this.maxVelocity;
		} else if (this.velocityY < -this.maxVelocity) {
			this.velocityY = -this.maxVelocity;
		}
	}

	/**
	 * Returns the sprite to its start position and initial velocity and rewinds every animation to
	 * a halted state. Clearing forcedDirection before recomputing lets the initial velocity and
	 * the current frame type set the facing. When animations is null, the current and queued
	 * references are left as they were.
	 */
	public final void reset() {
		this.posX = this.startX;
		this.posY = this.startY;
		this.velocityX = this.initialVelocityX;
		this.velocityY = this.initialVelocityY;
		if (this.animations != null) {
			for (int i = 0; i < this.animations.length; ++i) {
				final short[] array;
				(array = this.animations[i])[0] = 0;
				array[1] = 0;
			}
			this.animationIndex = -1;
			this.currentAnimation = null;
			this.queuedAnimation = null;
		}
		this.forcedDirection = -1;
		this.direction = this.computeDirection();
	}

	public final int getFrameWidth() {
		return this.frames[this.currentFrame][2];
	}

	public final int getLastFrameIndex() {
		return this.frames[this.currentFrame][4] - 1;
	}

	public static final void createPrototypes(final int count) {
		Sprite.prototypes = new Sprite[count];
	}

	/**
	 * The first instance also shares the source's animation arrays, while later instances get
	 * their own copies, because those arrays hold each sprite's playback state in their headers.
	 */
	public final void copyFrom(final Sprite sprite) {
		this.typeIndex = sprite.typeIndex;
		this.subFrame = sprite.subFrame;
		this.frames = sprite.frames;
		this.active = sprite.active;
		this.posX = sprite.posX;
		this.posY = sprite.posY;
		this.velocityX = sprite.velocityX;
		this.velocityY = sprite.velocityY;
		this.startX = sprite.startX;
		this.startY = sprite.startY;
		this.initialVelocityX = sprite.initialVelocityX;
		this.initialVelocityY = sprite.initialVelocityY;
		this.maxVelocity = sprite.maxVelocity;
		this.maxVelocity = sprite.maxVelocity;
		this.speed = sprite.speed;
		this.maxAge = sprite.maxAge;
		this.instanceCount = ++Sprite.prototypes[this.typeIndex].instanceCount;
		if (this.instanceCount > 1) {
			this.animations = new short[sprite.animations.length][];
			for (int i = 0; i < this.animations.length; ++i) {
				System.arraycopy(sprite.animations[i], 0, this.animations[i] = new short[sprite.animations[i].length], 0, this.animations[i].length);
			}
			return;
		}
		this.animations = sprite.animations;
	}

	/**
	 * Sets the bounds to the box around the sprite's position and its enabled parts, mirrored as
	 * in paint but without yOffset. A position of (100, 50) with one 16x16 part at (-8, -16) gives
	 * left 92, right 108, top 34 and bottom 50. The results are cast to short.
	 */
	public final void computeBounds() {
		final int posX = this.posX;
		final int posY = this.posY;
		int boundsLeft;
		int boundsRight;
		boundsLeft = (boundsRight = this.posX);
		int boundsTop;
		int boundsBottom;
		boundsTop = (boundsBottom = this.posY);
		this.direction = this.computeDirection();
		final byte[] array = this.frames[this.currentFrame];
		final byte frameType = array[0];
		int partBit = 1;
		int pos = 5;
		while (pos < array.length) {
			if ((this.frameMask & partBit) == 0x0L) {
				pos += 4;
				partBit <<= 1;
				continue;
			}
			partBit <<= 1;
			int partX = array[pos++];
			int partY = array[pos++];
			final int tileIndex = (short) ((array[pos++] & 0xFF) << 8 | (array[pos++] & 0xFF));
			int tileOffset = tileIndex * 5;
			// skip the source x and y
			tileOffset += 2;
			final byte width = GMIDlet.tileData[tileOffset++];
			final byte height = GMIDlet.tileData[tileOffset];
			if (frameType == 2 || frameType == 4 || frameType == 8) {
				switch (this.direction) {
					case 2: {
						partY = -partY - height;
						break;
					}
					case 3: {
						partX = -partX - width;
						break;
					}
					default: {
						break;
					}
				}
			}
			final int left = partX + posX;
			final int top = partY + posY;
			if (left < boundsLeft) {
				boundsLeft = left;
			}
			if (left + width > boundsRight) {
				boundsRight = left + width;
			}
			if (top < boundsTop) {
				boundsTop = top;
			}
			if (top + height > boundsBottom) {
				boundsBottom = top + height;
			}
		}
		this.boundsLeft = (short) boundsLeft;
		this.boundsTop = (short) boundsTop;
		this.boundsRight = (short) boundsRight;
		this.boundsBottom = (short) boundsBottom;
	}

	/**
	 * Reflects the bounds from the last computeBounds call; both width and height are 0 before the
	 * first call.
	 */
	public final int getWidth() {
		return this.boundsRight - this.boundsLeft;
	}

	public final int getHeight() {
		return this.boundsBottom - this.boundsTop;
	}
}
