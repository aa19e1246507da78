/*
 * Shows one of several selectable objects, each an image animation with sounds, identified by a
 * single letter from 'a' upward. The letter is kept in the "sb2_sett" record between visits. enter
 * restores the letter and loads that object's settings, frames and button images. Keys, taps and
 * horizontal swipes call showNext or showPrevious, which only choose pendingObjectId and start a
 * slide. tick moves the slide, and when the slide-out ends it sets loadPending; the following tick
 * swaps in the new object. togglePlay starts and stops sound through SoundPlayer's static player
 * and key, and also starts the frame animation that tick advances.
 */
import app.engine.core.base.Engine;
import app.engine.core.base.Panel;
import app.ui.views.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class SoundObjectPanel implements Panel {

	private int originX, originY;
	private int width, height;

	private int backgroundColor;
	private int frameDelay;
	private int frameCount;
	private int soundCount;
	/**
	 * 1 loops forward, 2 plays once and stops, 3 runs forward to the last frame and then back to
	 * the first, repeating while animating.
	 */
	private int animMode;
	private boolean randomOrder;
	private boolean stopAtStart;
	private boolean repeatSound;

	private int objectCount;

	/**
	 * Wall-clock time at which tick may advance to the next frame.
	 */
	private long nextFrameTime;
	private int frameIndex;

	private Image backgroundImage;
	private Image currentImage;
	private Image[] frames;

	private Image startButtonImage;
	private Image stopButtonImage;

	private Image leftButtonImage;
	private Image rightButtonImage;

	private boolean playing;
	private boolean animating;
	private boolean forward;
	/**
	 * -1 after a reset, so sequential order starts at sound 0 on the first play.
	 */
	private int soundIndex;

	private String objectId;
	/**
	 * Set when a slide-out completes. The next tick loads pendingObjectId, and render shows the
	 * loading text while this is set.
	 */
	private boolean loadPending;

	// 0 = idle, 1/2 = sliding out (next/previous), 3/4 = sliding back in (next/previous)
	private int slideState;
	/**
	 * Horizontal pixel shift applied in render; its sign and slideState together give the slide
	 * direction.
	 */
	private int slideOffset;
	private String pendingObjectId;

	/**
	 * Key presses are ignored until a key release or a pointer press has been seen after enter.
	 */
	private boolean inputActive;

	private boolean dragging = false;
	private int lastPointerX;
	private int pressX;
	/**
	 * Pointer movement since the drag began, applied to render. It is cleared when the slide-out
	 * ends.
	 */
	private int dragOffset;
	private int totalDragOffset;

	private boolean pressed = false;

	public final void enter(int viewId, int indexInGroup, View view, boolean groupWasChanged) {
		readSettings();

		objectCount = Engine.getInt("sb.objects", 1);

		objectId = "a";

		restore: {
			final byte[] record = Engine.loadRecord("sb2_sett", 1);

			if (record == null)
				break restore;

			final ByteArrayInputStream baIn = new ByteArrayInputStream(record);
			final DataInputStream dis = new DataInputStream(baIn);

			try {
				// If readUTF throws, objectId keeps "a", because the assignment never happens.
				objectId = dis.readUTF();

				if (objectId != null && objectId.length() > 0) {
					final char ch = objectId.charAt(0);
					final int index = ch - 'a';

					// Only letters inside the current object count are kept, e.g. with 3 objects a
					// stored "d" gives index 3 and falls back to "a".
					if (index >= objectCount)
						objectId = "a";
				} else
					objectId = "a";
			} catch (final Exception e) {
			}
		}

		// With one object the global properties are used as they are. With more, the object's own
		// property file is loaded and the settings are read again, so its values override the
		// global ones.
		if (objectCount > 1)
			loadObject();

		loadFrames();

		backgroundImage = Engine.loadImage("/background.png", false);
		startButtonImage = Engine.loadImage("/button_start.png", false);
		stopButtonImage = Engine.loadImage("/button_stop.png", false);
		leftButtonImage = Engine.loadImage("/button_left.png", false);
		rightButtonImage = Engine.loadImage("/button_right.png", false);

		resetPlayback();
		inputActive = false;

		// Any non-empty value, such as the "true" written by CountdownPanel, starts playback once.
		// The flag is then cleared so later entries do not start it again.
		if (Engine.getString("sb.sys.timerdone", "").length() > 0) {
			if (!playing)
				togglePlay();

			Engine.setString("sb.sys.timerdone", "", true);
		}
	}

	private void readSettings() {
		backgroundColor = Engine.getInt("sb.bg", 0);
		frameDelay = Engine.getInt("sb.anim.delay", 200);
		frameCount = Engine.getInt("sb.anim.frames", 1);
		soundCount = Engine.getInt("sb.sounds", 1);

		animMode = 2; // play once (default)
		// Matches substrings. "reverse" is checked last, so a value holding both words, e.g. "loop
		// reverse", gives mode 3.
		if (Engine.getString("sb.anim.mode", "").indexOf("loop") > -1)
			animMode = 1; // loop
		if (Engine.getString("sb.anim.mode", "").indexOf("reverse") > -1)
			animMode = 3; // reverse

		randomOrder = Engine.getString("sb.order", "").indexOf("random") > -1;
		stopAtStart = Engine.getString("sb.anim.stop", "").indexOf("start") > -1;
		repeatSound = Engine.getString("sb.repeat", "").indexOf("true") > -1;
	}

	private void loadObject() {
		Engine.loadProperties("/sb.object." + objectId + ".prop");
		readSettings();
	}

	private void resetPlayback() {
		nextFrameTime = System.currentTimeMillis();
		frameIndex = 0;
		playing = false;
		animating = false;
		forward = true;
		soundIndex = -1;
	}

	private void loadFrames() {
		// frameCount must be at least 1, because frames[0] is read below.
		frames = new Image[frameCount];

		for (int i = 0; i < frameCount; i++)
			frames[i] = Engine.loadImage("/object_" + objectId + "_" + i + ".png", false);

		currentImage = frames[0];
	}

	public final void setBounds(final int x, final int y, final int width, final int height) {
		originX = x;
		originY = y;
		this.width = width;
		this.height = height;
	}

	public final void save(final boolean viewChanged) {
		// A one-shot sound leaves playing false while it may still be sounding, so the non-playing
		// branch stops the player directly.
		if (playing)
			togglePlay();
		else
			SoundPlayer.stop();

		final ByteArrayOutputStream baOut = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baOut);

		try {
			dos.writeUTF(objectId != null ? objectId : "");
			Engine.saveRecord("sb2_sett", baOut.toByteArray());
		} catch (final Exception e) {
		}
	}

	public final void tick() {
		// Stops sound before objectId changes. The object must be loaded before its frames,
		// because loadObject rereads frameCount, which loadFrames uses to size the array.
		if (loadPending) {
			if (playing)
				togglePlay();
			else
				SoundPlayer.stop();

			objectId = pendingObjectId;
			loadObject();
			loadFrames();
			resetPlayback();
			loadPending = false;
		}

		// e.g. with 4 frames in once mode the index goes 1, 2, 3, then 4 ends at 3, or at 0 with
		// stopAtStart. Loop mode goes from 3 back to 0.
		if (animating && System.currentTimeMillis() >= nextFrameTime) {
			if (forward) {
				frameIndex++;

				if (frameIndex >= frameCount) {
					if (animMode == 1)
						frameIndex = 0;
					if (animMode == 3)
						frameIndex = frameCount - 1;
					if (animMode == 3)
						forward = false;
					if (animMode == 2) {
						animating = false;
						frameIndex = frameCount - 1;

						if (stopAtStart)
							frameIndex = 0;
					}
				}
			} else {
				frameIndex--;

				// Turning at the first frame: the index is set to 0 and the next step goes to 1.
				if (frameIndex < 0) {
					forward = true;
					frameIndex = 0;
				}
			}

			currentImage = frames[frameIndex];
			// Timed from now rather than from the previous deadline, so late ticks do not make
			// frames catch up.
			nextFrameTime = System.currentTimeMillis() + frameDelay;
		}

		if (slideState != 0) {
			boolean dragEnd = false;

			// The slide-in states are checked before the slide-out states, so a state set during
			// slide-out in this tick is not also eased in this tick.
			if (slideState == 3) {
				// Eases in by more than half each tick, e.g. width 240 gives 240, 118, 57, 27, 12,
				// 4, 0, then idle.
				slideOffset -= slideOffset / 2 + 2;

				if (slideOffset <= 0) {
					slideState = 0;
					slideOffset = 0;
				}
			}

			if (slideState == 1) {
				// Slide-out moves a fifth of the screen per tick, e.g. 48 px on a 240 px screen,
				// reaching -240 after five ticks.
				slideOffset -= (Engine.screenWidth / 5);

				if (slideOffset <= -Engine.screenWidth) {
					slideState = 3;
					slideOffset = Engine.screenWidth;
					dragEnd = true;
				}
			}

			if (slideState == 4) {
				slideOffset -= slideOffset / 2 + 2;

				if (slideOffset <= 0) {
					slideState = 0;
					slideOffset = 0;
				}
			}

			if (slideState == 2) {
				slideOffset -= (Engine.screenWidth / 5);

				if (slideOffset <= -Engine.screenWidth) {
					slideState = 4;
					slideOffset = Engine.screenWidth;
					dragEnd = true;
				}
			}

			// The new object is loaded on the next tick while it slides back in from the screen
			// edge.
			if (dragEnd) {
				dragOffset = 0;
				loadPending = true;
			}
		}
	}

	public final void onKeyReleased(final int key, final int virtualKey) {
		inputActive = true;
	}

	public final void onKeyPressed(final int key, final int virtualKey) {
		if (inputActive && virtualKey == Canvas.FIRE)
			togglePlay();
		if (inputActive && virtualKey == Canvas.RIGHT)
			showNext();
		if (inputActive && virtualKey == Canvas.LEFT)
			showPrevious();
	}

	public final void move(final int x, final int y) {
		originX += x;
		originY += y;
	}

	public final void render(final Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(originX, originY, width, height);

		// In states 1 and 3 the raw offset is used, so the content leaves to the left and enters
		// from the right. States 2 and 4 negate it for the opposite direction.
		if (slideOffset != 0) {
			if (slideState == 4 || slideState == 2)
				g.translate(-slideOffset, 0);
			else
				g.translate(slideOffset, 0);
		}

		if (dragOffset != 0)
			g.translate(dragOffset, 0);

		final int centerX = originX + width / 2;

		if (backgroundImage != null)
			g.drawImage(backgroundImage, originX, originY, Graphics.LEFT | Graphics.TOP);

		if (currentImage != null) {
			final int y = originY + height / 2;
			// Raises the object by half the start button's height, so it sits above the button
			// anchored at the bottom edge.
			final int raise = startButtonImage != null ? -(startButtonImage.getHeight() >> 1) : 0;

			g.drawImage(currentImage, centerX, y + raise, Graphics.VCENTER | Graphics.HCENTER);
		}

		if (playing) {
			// While playing, the stop image is drawn, or the start image if no stop image is
			// loaded.
			if (stopButtonImage != null)
				g.drawImage(stopButtonImage, centerX, originY + height, Graphics.BOTTOM | Graphics.HCENTER);
			else if (startButtonImage != null)
				g.drawImage(startButtonImage, centerX, originY + height, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			if (startButtonImage != null)
				g.drawImage(startButtonImage, centerX, originY + height, Graphics.BOTTOM | Graphics.HCENTER);
		}

		if (objectCount > 1 && slideState == 0 && !playing && !dragging) {
			final int middleY = originY + height / 2;

			if (leftButtonImage != null) {
				g.drawImage(leftButtonImage, 0, middleY, Graphics.VCENTER | Graphics.LEFT);

				if (Engine.emphasizeButtons())
					g.drawImage(leftButtonImage, 0, middleY, Graphics.VCENTER | Graphics.LEFT);
			}

			if (rightButtonImage != null) {
				g.drawImage(rightButtonImage, width, middleY, Graphics.VCENTER | Graphics.RIGHT);

				if (Engine.emphasizeButtons())
					g.drawImage(rightButtonImage, width, middleY, Graphics.VCENTER | Graphics.RIGHT);
			}
		}

		// Graphics.translate accumulates, so the shifts are undone in reverse, leaving the loading
		// text at fixed screen coordinates.
		if (slideOffset != 0) {
			if (slideState == 4 || slideState == 2)
				g.translate(slideOffset, 0);
			else
				g.translate(-slideOffset, 0);
		}

		if (dragOffset != 0)
			g.translate(-dragOffset, 0);

		{
			final String loadingText;

			if (loadPending && (loadingText = Engine.getText("sys.str.loading")) != null && loadingText.length() > 0) {
				g.setColor(Engine.getInt("color.font", -1));
				g.setFont(Engine.getFont("$bold"));
				g.drawString(loadingText, Engine.screenWidth >> 1, (Engine.screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	public final void halt() {
		if (playing)
			togglePlay();
		else
			SoundPlayer.stop();
	}

	public final void onPointerDragged(final int absX, final int absY) {
		if (!pressed)
			return;

		if (!dragging && objectCount > 1) {
			int dx = absX - pressX;

			if (dx < 0)
				dx = -dx;

			// A press becomes a swipe only after moving more than 22 px horizontally from the
			// press point, and only when there is another object to switch to.
			if (dx > 22)
				dragging = true;
		}

		if (dragging) {
			dragOffset += absX - lastPointerX;
			totalDragOffset += absX - lastPointerX;
		}

		lastPointerX = absX;
	}

	public final void onPointerPressed(final int absX, final int absY) {
		dragging = false;
		pressed = false;
		inputActive = true;

		// Presses at or below the panel height are not tracked, so their release is ignored.
		if (absY >= height)
			return;

		lastPointerX = absX;
		pressX = absX;
		dragging = false;
		pressed = true;
	}

	public final void onPointerReleased(final int absX, final int absY) {
		if (!inputActive || !pressed)
			return;

		if (dragging) {
			// A swipe ending to the right of the press point goes to the previous object; any
			// other swipe goes to the next.
			if (absX > pressX)
				showPrevious();
			else
				showNext();
		} else {
			boolean play = true;

			if (objectCount > 1) {
				// A tap inside the width of an arrow image at either edge switches object instead
				// of toggling playback.
				if (rightButtonImage != null && absX > width - rightButtonImage.getWidth()) {
					showNext();
					play = false;
				}

				if (leftButtonImage != null && absX < leftButtonImage.getWidth()) {
					showPrevious();
					play = false;
				}
			}

			if (play)
				togglePlay();
		}

		dragging = false;
		pressed = false;
	}

	public final void onHidden() {
	}

	private void showNext() {
		if (objectCount <= 1)
			return;

		// Letter just past the last object, e.g. 3 objects give 'd', so stepping forward from 'c'
		// wraps to "a".
		final char last = (char) ('a' + objectCount);

		char c = objectId.charAt(0);
		c += 1;

		if (c >= last) {
			pendingObjectId = "a";
			slideState = 1;
		} else {
			pendingObjectId = "" + c;
			slideState = 1;
		}
	}

	private void showPrevious() {
		if (objectCount <= 1)
			return;

		final char last = (char) ('a' + objectCount);

		char c = objectId.charAt(0);
		c -= 1;

		// e.g. with 3 objects, stepping back from 'a' picks 'c'.
		if (c == '`') // went below 'a': wrap around to the last object
		{
			pendingObjectId = "" + ((char) (last - 1));
			slideState = 2;
		} else {
			pendingObjectId = "" + c;
			slideState = 2;
		}
	}

	private void togglePlay() {
		if (playing) {
			SoundPlayer.stop();
			playing = false;
			animating = false;

			if (stopAtStart) {
				currentImage = frames[0];
				frameIndex = 0;
			}
		} else {
			nextFrameTime = System.currentTimeMillis() + frameDelay;
			playing = true;

			// Sequential order wraps through the clamp below, e.g. 3 sounds play 0, 1, 2, 0. The
			// clamp also catches any random value outside the range.
			if (randomOrder)
				soundIndex = Engine.random(soundCount);
			else
				soundIndex += 1;

			if (soundIndex < 0 || soundIndex >= soundCount)
				soundIndex = 0;

			String key = "snd." + objectId + "." + soundIndex;

			// With a single object and no per-object key, the shared key "snd.<index>" is used.
			if (objectCount <= 1 && Engine.getString(key, "").length() <= 0)
				key = "snd." + soundIndex;

			if (Engine.isSoundEnabled()) {
				try {
					final String path = Engine.getText(key);

					// reuse the player if it was created for this sound
					if (SoundPlayer.currentKey.equals(key) && SoundPlayer.player != null)
						SoundPlayer.player.start();
					else {
						SoundPlayer.stop();
						(SoundPlayer.player = Manager.createPlayer(Engine.instance.getClass().getResourceAsStream(path),
								"audio/x-wav")).setLoopCount(repeatSound ? -1 : 1);
						SoundPlayer.player.start();
						SoundPlayer.currentKey = key;
					}
				} catch (final Exception e) {
				}
			}

			// For a one-shot sound, playing is cleared at once, so the start button stays shown
			// and the next press chooses the next sound.
			if (!repeatSound)
				playing = false;

			animating = true;
			forward = true;
		}
	}

}
