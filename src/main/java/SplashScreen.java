/*
 * Asks at start whether to turn sound on. draw paints the question and the two soft-key answers.
 * update reads one key flag, sets the static soundOn, takes the press and moves the canvas to
 * state 1.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 开场的声音选择
 */
public final class SplashScreen {
	/** true=开启声音 */
	static boolean soundOn;

	/**
	 * 绘制提问: 是否开启声音
	 * @param g 图形上下文
	 */
	static void draw(final Graphics g) {
		g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		g.setColor(-1);
		g.drawString("是否开启声音？", RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight / 2 - 30, Graphics.HCENTER | Graphics.TOP);
		g.drawString("是", 1, RaceCanvas.screenHeight - RaceCanvas.font.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
		g.drawString("否", RaceCanvas.screenWidth - RaceCanvas.font.stringWidth("否") - 4, RaceCanvas.screenHeight - RaceCanvas.font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 读取选择: 左软键或5开启声音, 右软键关闭, 然后进入标志画面
	 * @param key 本帧按键
	 */
	final void update(final int key) {
		// In the canvas key flags, 4096 is the left soft key and 16 is the 5 or select key. Any
		// other key returns without taking the press, so the prompt stays up.
		if (key == 4096 || key == 16) {
			soundOn = true;
		}
		else if (key == 8192) {
			soundOn = false;
		}
		else {
			return;
		}
		RaceCanvas.consumePress(key);
		MyMIDlet.instance.canvas.changeState(1);
	}

	/**
	 * 等待新的选择
	 */
	static void reset() {
		soundOn = false;
	}
}
