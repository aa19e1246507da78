package app.engine.core.base;

import app.ui.views.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet that the phone starts. It keeps the settings read from /app.prop, shows one view at a
 * time and runs the tick loop that drives the current view's panel.
 */
public final class Engine extends MIDlet implements Runnable, CommandListener {

	private static final int TICK_MILLIS = 50;

	public static Engine instance;
	public static int screenWidth;
	public static int screenHeight;

	private static final Hashtable settings = new Hashtable();
	private static final Random random = new Random();

	private static View current;
	private static Thread loop;

	public Engine() {
		instance = this;
	}

	protected void startApp() {
		if (current == null) {
			loadProperties("/app.prop");
			showView(getInt("view.main", 0));
		}

		(loop = new Thread(this)).start();
	}

	protected void pauseApp() {
		loop = null;
		current.panel.halt();
	}

	protected void destroyApp(final boolean unconditional) {
		loop = null;
		current.panel.save(false);
		current = null;
	}

	public void run() {
		for (View view; loop == Thread.currentThread() && (view = current) != null;) {
			view.panel.tick();
			view.repaint();

			try {
				Thread.sleep(TICK_MILLIS);
			} catch (final InterruptedException e) {
			}
		}
	}

	public void commandAction(final Command command, final Displayable displayable) {
		if (command.getCommandType() == Command.EXIT) {
			destroyApp(true);
			notifyDestroyed();
		} else
			showView(getInt("view." + current.id + ".go", 0));
	}

	/**
	 * Leaves the current view and shows a new one made for the view id. It may be called from a
	 * panel's tick.
	 */
	public static void showView(final int id) {
		final View view = new View(id);
		final boolean changed = current == null || current.id != id;

		if (current != null) {
			current.panel.save(true);
			current.panel.onHidden();
		}

		screenWidth = view.getWidth();
		screenHeight = view.getHeight();
		view.panel.setBounds(0, 0, screenWidth, screenHeight);
		view.panel.enter(id, 0, view, changed);
		current = view;
		Display.getDisplay(instance).setCurrent(view);
	}

	/**
	 * Adds the "key=value" lines of a resource to the settings, overriding keys already there. A
	 * missing resource changes nothing.
	 */
	public static void loadProperties(final String path) {
		try {
			final InputStream in = Engine.class.getResourceAsStream(path);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();

			for (int b; (b = in.read()) != -1;)
				out.write(b);

			in.close();
			final String text = new String(out.toByteArray(), "UTF-8") + "\n";

			for (int start = 0, end; (end = text.indexOf('\n', start)) > -1; start = end + 1) {
				final String line = text.substring(start, end);
				final int eq = line.indexOf('=');

				if (eq > 0)
					settings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} catch (final Exception e) {
		}
	}

	public static String getText(final String key) {
		return (String) settings.get(key);
	}

	public static String getString(final String key, final String defaultValue) {
		final String value = getText(key);
		return value != null ? value : defaultValue;
	}

	public static int getInt(final String key, final int defaultValue) {
		final String value = getText(key);
		return value != null ? Integer.parseInt(value) : defaultValue;
	}

	public static void setString(final String key, final String value, final boolean overwrite) {
		if (overwrite || !settings.containsKey(key))
			settings.put(key, value);
	}

	public static boolean isSoundEnabled() {
		return "true".equals(getText("sys.sound"));
	}

	public static boolean emphasizeButtons() {
		return "true".equals(getText("sys.buttons.emphasize"));
	}

	public static int random(final int n) {
		return random.nextInt(n);
	}

	public static Font getFont(final String name) {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, "$header".equals(name) ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
	}

	/**
	 * Returns null where there is no such image, unless it is required.
	 */
	public static Image loadImage(final String path, final boolean required) {
		try {
			return Image.createImage(path);
		} catch (final Exception e) {
			if (required)
				throw new IllegalArgumentException(path);
			return null;
		}
	}

	/**
	 * Returns null where there is no such record store or record.
	 */
	public static byte[] loadRecord(final String name, final int id) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, false);

			try {
				return store.getRecord(id);
			} finally {
				store.closeRecordStore();
			}
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Stores the bytes as record 1 of the record store, the one that loadRecord(name, 1) reads.
	 */
	public static void saveRecord(final String name, final byte[] data) throws RecordStoreException {
		final RecordStore store = RecordStore.openRecordStore(name, true);

		if (store.getNumRecords() == 0)
			store.addRecord(data, 0, data.length);
		else
			store.setRecord(1, data, 0, data.length);

		store.closeRecordStore();
	}

}
