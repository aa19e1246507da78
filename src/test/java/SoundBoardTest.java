/*
 * Starts the Engine MIDlet once in a headless MicroEmulator with an in-memory record store and
 * checks it through the emulator's display. Keys, taps and commands are sent, and sync waits until
 * they are handled. The current panel is then rendered into an image, and pixels at fixed points
 * are compared with known colours. restart writes an object id to the record store sb2_sett before
 * calling startApp, so a test can choose the object shown first.
 */
import app.engine.core.base.Engine;
import app.ui.views.View;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Drives the started MIDlet the way the phone does: keys, taps and commands through MicroEmulator's
 * display, the shown screen read back from a paint.
 */
public final class SoundBoardTest {

	/**
	 * Colours expected at the object point and the button point: A0 and B0 show objects a and b at
	 * rest, and b stays on B3 once its animation ends.
	 */
	private static final int A0 = 0xFF4000, B0 = 0x0040FF, B3 = 0x00FF80;
	private static final int ARROW = 0xE0E0E0, START = 0x00A000, STOP = 0xC00000;
	/**
	 * Raw key codes given to keyPressed, which View turns into game actions with getGameAction.
	 */
	private static final int FIRE = -5, LEFT = -3;

	private static final File SOUND = new File("target/sound.raw");

	private static MIDletAccess midlet;
	private static DisplayAccess display;

	@BeforeClass
	public static void start() {
		// The MIDlet's classes are loaded by the system class loader, so the statics read here are
		// the ones the running program uses.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", Engine.class.getName() });
		midlet = MIDletBridge.getMIDletAccess(Engine.instance);
		display = midlet.getDisplayAccess();
	}

	/** Waits until the display has handled the events sent so far. */
	private static void sync() throws InterruptedException {
		final Object done = new Object();
		// The lock is taken before queuing, so the notify cannot come before the wait.
		// callSerially runs after the events already queued, and the wait gives up after two
		// seconds rather than hang.
		synchronized (done) {
			display.getDisplay().callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(2000);
		}
	}

	/** Closes the program as the phone does, without tearing down the emulator's display. */
	private static void close() throws Exception {
		// destroyApp is protected in Engine, so it is reached by reflection. It saves the panel
		// and clears the current view but leaves the display alone.
		final Method destroyApp = Engine.class.getDeclaredMethod("destroyApp", new Class[] { boolean.class });
		destroyApp.setAccessible(true);
		destroyApp.invoke(Engine.instance, new Object[] { Boolean.TRUE });
	}

	/** Closes the program, stores the object to show, and starts it again. */
	private static void restart(final String objectId) throws Exception {
		close();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DataOutputStream(out).writeUTF(objectId);
		Engine.saveRecord("sb2_sett", out.toByteArray());
		// With no current view after close, startApp reloads /app.prop and shows view.main again.
		midlet.startApp();
		sync();
	}

	private static Image screen() {
		// Renders the panel itself instead of reading the emulator's screen, so pixels can be read
		// back with getRGB.
		final Image image = Image.createImage(Engine.screenWidth, Engine.screenHeight);
		((View) display.getCurrent()).panel.render(image.getGraphics());
		return image;
	}

	private static int colour(final Image image, final int x, final int y) {
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so values compare with the 24-bit constants.
		return rgb[0] & 0xFFFFFF;
	}

	private static boolean rowHas(final int y, final int rgb) {
		final int[] row = new int[Engine.screenWidth];
		screen().getRGB(row, 0, row.length, 0, y, row.length, 1);
		for (int x = 0; x < row.length; x++)
			if ((row[x] & 0xFFFFFF) == rgb)
				return true;
		return false;
	}

	private static int object() {
		// Ten pixels above the centre, the same point tapObject taps.
		return colour(screen(), Engine.screenWidth / 2, Engine.screenHeight / 2 - 10);
	}

	private static int button() {
		// Five pixels above the bottom edge, where the start/stop colour is read.
		return colour(screen(), Engine.screenWidth / 2, Engine.screenHeight - 5);
	}

	private static void awaitObject(final int rgb) throws InterruptedException {
		// Polls up to 100 times, 20 ms apart, because the panel changes only on the engine's 50 ms
		// ticks. The assertion prints both colours in hex.
		for (int i = 0; i < 100 && object() != rgb; i++)
			Thread.sleep(20);
		assertEquals(Integer.toHexString(rgb), Integer.toHexString(object()));
	}

	/** The audio stand-in writes what is played to a file: it stops growing once the sound stops. */
	private static void assertSilent() throws InterruptedException {
		// The first wait lets the sound settle. The size must then stay the same for 100 ms.
		Thread.sleep(50);
		final long size = SOUND.length();
		Thread.sleep(100);
		assertEquals(size, SOUND.length());
	}

	private static void tap(final int x, final int y) throws InterruptedException {
		display.pointerPressed(x, y);
		display.pointerReleased(x, y);
		sync();
	}

	private static void press(final int key) throws InterruptedException {
		display.keyPressed(key);
		display.keyReleased(key);
		sync();
	}

	private static void tapObject() throws InterruptedException {
		tap(Engine.screenWidth / 2, Engine.screenHeight / 2 - 10);
	}

	private static void command() throws InterruptedException {
		// Any non-EXIT command makes Engine show view.<id>.go, so the label and priority here do
		// not matter.
		display.commandAction(new Command("", Command.SCREEN, 1), display.getCurrent());
		sync();
	}

	private static boolean onScreen(final String panel) {
		// Compares the full class name, which for these panels has no package.
		return ((View) display.getCurrent()).panel.getClass().getName().equals(panel);
	}

	@Test
	public void startShowsTheStoredObjectWithStartButtonAndArrows() throws Exception {
		restart("a");
		awaitObject(A0);
		final Image image = screen();
		assertEquals(START, colour(image, Engine.screenWidth / 2, Engine.screenHeight - 5));
		assertEquals(ARROW, colour(image, 5, Engine.screenHeight / 2));
		assertEquals(ARROW, colour(image, Engine.screenWidth - 5, Engine.screenHeight / 2));
	}

	@Test
	public void tapAndFirePlayTheNextSoundAndAnimateInTheObjectsMode() throws Exception {
		SOUND.delete();
		restart("a");
		tapObject();
		assertEquals("snd.a.0", SoundPlayer.currentKey);
		assertNotNull(SoundPlayer.player);
		awaitObject(0xFFA000);
		assertTrue(SOUND.length() > 0);
		assertEquals(STOP, button());
		// a repeats, so a second tap stops it and its animation goes back to the start
		tapObject();
		assertSilent();
		assertEquals(START, button());
		assertEquals(A0, object());

		// b plays once in random order and its animation runs once, ending on its last frame
		restart("b");
		// a key pressed before the first release after entering does nothing
		press(FIRE);
		// This second press, after a release, is the one that plays.
		press(FIRE);
		assertTrue(SoundPlayer.currentKey.startsWith("snd.b."));
		assertEquals(START, button());
		awaitObject(B3);
		// Waits several ticks past the end to show the animation stays on its last frame.
		Thread.sleep(300);
		assertEquals(B3, object());

		// a new sound closes the last one's player, here one still open as on a phone
		final Player last = Manager.createPlayer(getClass().getResourceAsStream("/b_0.wav"), "audio/x-wav");
		// With this player set and currentKey cleared, the next fire starts a new sound and must
		// close this player. The private players list is then checked by reflection.
		SoundPlayer.player = last;
		SoundPlayer.currentKey = "";
		press(FIRE);
		final Field players = MIDletBridge.class.getDeclaredField("players");
		players.setAccessible(true);
		assertFalse(((List) players.get(null)).contains(last));
	}

	@Test
	public void arrowsKeysAndDragsSlideToTheNextOrPreviousObjectAndWrap() throws Exception {
		restart("a");
		tap(Engine.screenWidth - 5, Engine.screenHeight / 2);
		boolean loadingShown = false;
		// Polls every 2 ms for a white pixel four rows above the centre, drawn while the next
		// object loads.
		for (int i = 0; i < 200 && !(loadingShown = rowHas(Engine.screenHeight / 2 - 4, 0xFFFFFF)); i++)
			Thread.sleep(2);
		assertTrue(loadingShown);
		awaitObject(B0);
		press(LEFT);
		awaitObject(A0);
		// Left from a lands on b, so the two objects wrap around.
		press(LEFT);
		awaitObject(B0);
		// A 40-pixel drag to the right, in two steps, moves from b to a.
		display.pointerPressed(80, 60);
		display.pointerDragged(110, 60);
		display.pointerDragged(120, 60);
		display.pointerReleased(120, 60);
		awaitObject(A0);
	}

	@Test
	public void theObjectShownIsStoredWhenTheViewIsLeftOrTheProgramCloses() throws Exception {
		restart("a");
		tap(Engine.screenWidth - 5, Engine.screenHeight / 2);
		awaitObject(B0);
		// Closing stores the shown object, so starting again without restart shows b.
		close();
		midlet.startApp();
		awaitObject(B0);
		tap(Engine.screenWidth - 5, Engine.screenHeight / 2);
		awaitObject(A0);
		// The go command leaves for the countdown view, and the next one returns to a, stored when
		// the view was left.
		command();
		assertTrue(onScreen("CountdownPanel"));
		command();
		awaitObject(A0);
	}

	@Test
	public void leavingTheViewPausingOrClosingStopsTheSound() throws Exception {
		restart("a");
		tapObject();
		// Each of pause, close and the go command is checked to stop a playing sound.
		midlet.pauseApp();
		assertSilent();
		midlet.startApp();
		tapObject();
		close();
		assertSilent();
		midlet.startApp();
		tapObject();
		command();
		assertSilent();
	}

	@Test
	public void theTimerCountsDownThenTheMainViewPlaysOnce() throws Exception {
		restart("b");
		// A two-second timer: after 0.5 s the countdown still shows, and after 1.5 s the main view
		// is back and has started one of b's sounds.
		Engine.setString("input.timer", "2", true);
		SoundPlayer.currentKey = "";
		command();
		Thread.sleep(500);
		assertTrue(onScreen("CountdownPanel"));
		assertTrue(rowHas(Engine.screenHeight / 2 + 6, 0x606060));
		Thread.sleep(1000);
		assertTrue(onScreen("SoundObjectPanel"));
		assertTrue(SoundPlayer.currentKey.startsWith("snd.b."));
		assertEquals("", Engine.getString("sb.sys.timerdone", ""));
	}

	@Test
	public void settingsAreReadFromKeyValueLinesAndLaterFilesOverride() {
		Engine.loadProperties("/test.prop");
		assertEquals("spaced value", Engine.getText("spaced.key"));
		assertEquals("a=b", Engine.getText("eq.key"));
		// A line with no '=' adds no key.
		assertNull(Engine.getText("no equals sign"));
		Engine.loadProperties("/sb.object.b.prop");
		Engine.loadProperties("/sb.object.a.prop");
		Engine.loadProperties("/missing.prop");
		// Later loads override earlier ones and the missing resource changes nothing, so the value
		// comes from sb.object.a.prop.
		assertEquals(3, Engine.getInt("sb.anim.frames", 0));
	}

	@Test
	public void aRecordIsNullUntilSavedAndASaveReplacesIt() throws Exception {
		assertNull(Engine.loadRecord("test", 1));
		Engine.saveRecord("test", new byte[] { 1 });
		// The second save finds one record and overwrites record 1 instead of adding a second.
		Engine.saveRecord("test", new byte[] { 2, 3 });
		assertArrayEquals(new byte[] { 2, 3 }, Engine.loadRecord("test", 1));
	}

}
