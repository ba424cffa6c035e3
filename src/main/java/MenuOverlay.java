/*
 * Shows one yes/no confirmation box over the game screen. open stores a prompt index and close or
 * reset put it back to -1. The index is static, so every instance shares one box. draw indexes
 * prompts with it, so draw must only run while isOpen is true.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 游戏菜单上的确认框
 */
public final class MenuOverlay {
	/** 提示语 */
	private static final String[] prompts = {"是否返回主菜单？"};
	/** 当前提示 -1=关闭 */
	private static int prompt = -1;

	/**
	 * 显示提示
	 * @param n 提示索引
	 */
	public final void open(final int n) {
		prompt = n;
	}

	/**
	 * @return true 如果确认框已显示
	 */
	public final boolean isOpen() {
		return prompt >= 0;
	}

	/**
	 * 关闭确认框
	 */
	public final void close() {
		reset();
	}

	/**
	 * 关闭所有提示
	 */
	public static void reset() {
		prompt = -1;
	}

	/**
	 * 绘制确认框
	 * @param g 图形上下文
	 */
	public static void draw(final Graphics g) {
		final int width = RaceCanvas.screenWidth;
		final int height = RaceCanvas.screenHeight;
		final int fontHeight = RaceCanvas.font.getHeight();
		g.setClip(0, 0, width, height);
		g.setColor(0);
		// The box is two font lines tall, centred on the screen's middle row and inset 6 pixels on
		// each side. The border is one pixel narrower and shorter than the box so that it stays
		// inside the fill.
		g.fillRect(6, (height >> 1) - fontHeight, width - 12, fontHeight << 1);
		g.setColor(-1);
		g.drawRect(6, (height >> 1) - fontHeight, width - 13, (fontHeight << 1) - 1);
		g.drawString(prompts[prompt], width >> 1, (height - fontHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString("确定", 2, height - fontHeight, Graphics.TOP | Graphics.LEFT);
		g.drawString("返回", width - RaceCanvas.font.stringWidth("返回") - 5, height - fontHeight, Graphics.TOP | Graphics.LEFT);
	}
}
