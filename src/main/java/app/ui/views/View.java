/*
 * Wraps one panel in a canvas. The constructor builds the panel by reflection from the class name
 * in the settings. Every paint, key and pointer event the canvas gets is passed straight on to
 * that panel, and each key goes with its game action.
 */
package app.ui.views;

import app.engine.core.base.Engine;
import app.engine.core.base.Panel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of the program: the panel named by "view.<id>.panel" on a canvas, with a command to the
 * view "view.<id>.go" and one to leave the program.
 */
public final class View extends Canvas {

	public final int id;
	public final Panel panel;

	public View(final int id) {
		this.id = id;

		try {
			// A missing setting, an unknown class or one that is not a Panel lands in the catch
			// and is rethrown as IllegalArgumentException naming the setting.
			panel = (Panel) Class.forName(Engine.getText("view." + id + ".panel")).newInstance();
		} catch (final Exception e) {
			throw new IllegalArgumentException("view." + id + ".panel: " + e);
		}

		addCommand(new Command(Engine.getText("view." + id + ".go.label"), Command.SCREEN, 1));
		addCommand(new Command(Engine.getText("cmd.exit"), Command.EXIT, 2));
		// Both commands reach Engine.commandAction, which tells them apart only by the EXIT type.
		setCommandListener(Engine.instance);
	}

	protected void paint(final Graphics g) {
		panel.render(g);
	}

	protected void keyPressed(final int key) {
		panel.onKeyPressed(key, getGameAction(key));
	}

	protected void keyReleased(final int key) {
		panel.onKeyReleased(key, getGameAction(key));
	}

	protected void pointerPressed(final int x, final int y) {
		panel.onPointerPressed(x, y);
	}

	protected void pointerDragged(final int x, final int y) {
		panel.onPointerDragged(x, y);
	}

	protected void pointerReleased(final int x, final int y) {
		panel.onPointerReleased(x, y);
	}

}
