/*
 * Entry point. startApp records the running MIDlet in a static field, creates the canvas only on
 * the first start and shows it, so a resume shows the same canvas. pauseApp hides that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口
 */
public final class MyMIDlet extends MIDlet {
	/** 当前运行的MIDlet */
	static MyMIDlet instance;
	/** 游戏画布 */
	RaceCanvas canvas;

	protected void startApp() {
		instance = this;
		if (canvas == null) {
			canvas = new RaceCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	/**
	 * 被系统暂停 (如窗口最小化) 时与画布被隐藏一样处理
	 */
	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(final boolean unconditional) {
	}

	/**
	 * 退出游戏
	 */
	final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
