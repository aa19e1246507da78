/*
 * Counts down a number of seconds taken from the "input.timer" setting and draws the whole seconds
 * left in the middle of its bounds. enter resets the clock. Each tick subtracts the wall-clock
 * time since the previous tick. Once under one second is left, the next tick sets
 * "sb.sys.timerdone" and switches to the "view.main" view, where SoundObjectPanel.enter reads that
 * flag and starts playback.
 */
import app.engine.core.base.Engine;
import app.engine.core.base.Panel;
import app.ui.views.View;

import javax.microedition.lcdui.Graphics;

public final class CountdownPanel implements Panel {

	/**
	 * Milliseconds left, lowered by the real time between ticks rather than by a fixed step per
	 * tick.
	 */
	private long remainingMillis;
	private long lastTickTime;

	private int x;
	private int y;
	private int width;
	private int height;

	/**
	 * Set one tick before the view switch, so finishing takes two ticks: one to detect the end,
	 * one to act on it.
	 */
	private boolean finished;
	private boolean armed;

	public final void enter(int viewId, int indexInGroup, View view, boolean groupWasChanged) {
		// Seconds to milliseconds, e.g. a setting of 5 gives 5000. A setting of 0 finishes on the
		// first tick.
		remainingMillis = 1000 * Engine.getInt("input.timer", 0);
		// Starts the elapsed-time measurement at entry, so the first tick only subtracts the time
		// since enter.
		lastTickTime = System.currentTimeMillis();
		finished = false;
		armed = false;
	}

	public final void setBounds(final int x, final int y, final int width, final int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void save(final boolean viewChanged)
	{
	}

	public final void tick() {
		if (finished) {
			Engine.setString("sb.sys.timerdone", "true", true);
			Engine.showView(Engine.getInt("view.main", 0));
		} else {
			final long now = System.currentTimeMillis();
			final long diff = now - lastTickTime;

			remainingMillis -= diff;
			lastTickTime = System.currentTimeMillis();
		}

		// Finishes once less than a whole second remains, or at once for a zero timer. The
		// remaining time is pinned at 1000 so the display stays on 1.
		if (remainingMillis / 1000 < 1 && !finished) {
			// e.g. 900 ms left gives 900 / 1000 = 0, which is below 1, so the panel finishes with
			// the count pinned at 1000.
			remainingMillis = 1000;
			finished = true;
		}
	}

	public final void onKeyReleased(final int key, final int virtualKey) {
	}

	public final void onKeyPressed(final int key, final int virtualKey) {
	}

	public final void move(final int x, final int y)
	{
		this.x += x;
		this.y += y;
	}

	public final void render(final Graphics g)
	{
		g.setColor(0);
		g.fillRect(x, y, width, height);
		g.setFont(Engine.getFont("$header"));
		g.setColor(0x606060);
		// Integer division shows whole seconds rounded down, e.g. 4500 ms draws "4" and 1999 ms
		// draws "1".
		g.drawString(remainingMillis / 1000 + "", x + width / 2, y + height / 2, Graphics.TOP | Graphics.HCENTER);
	}

	public final void halt()
	{
	}

	public final void onPointerDragged(final int x, final int y)
	{
	}

	public final void onPointerPressed(final int x, final int y)
	{
	}

	public final void onPointerReleased(final int x, final int y)
	{
	}

	public final void onHidden()
	{
	}

}
