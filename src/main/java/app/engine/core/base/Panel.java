package app.engine.core.base;

import app.ui.views.View;

import javax.microedition.lcdui.Graphics;

/**
 * A part of a view's screen. The engine makes it from its class name in the settings and calls it
 * for the view's bounds, each tick, each repaint and each key and pointer event.
 */
public interface Panel {

	void enter(int viewId, int indexInGroup, View view, boolean groupWasChanged);

	void setBounds(int x, int y, int width, int height);

	void save(boolean viewChanged);

	void tick();

	void onKeyReleased(int key, int virtualKey);

	void onKeyPressed(int key, int virtualKey);

	void move(int x, int y);

	void render(Graphics g);

	void halt();

	void onPointerDragged(int x, int y);

	void onPointerPressed(int x, int y);

	void onPointerReleased(int x, int y);

	void onHidden();

}
