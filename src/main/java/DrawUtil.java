import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 精灵绘制工具类
 */
public final class DrawUtil {
	/** 主菜单选项 */
	static final String[] menuItems = {"开始游戏", "更多游戏", "游戏帮助", "游戏关于", "退出游戏"};
	/** 加载提示消息 */
	static final String[] tips = {"过度伤身,适度益脑", "红车会主动撞向你", "变色车可增加游戏时间"};
	/** 赛道备注 */
	static final String[] raceNotes = {"中山站：本次赛道为人工雪山道，是本届赛事的首发站。赛道全程110公里。", "广州站：本次赛道为高速公路赛，是本届赛事的第二站。赛道全程80公里。", "澳门站：本次赛道为沿海公路赛，是本届赛事的第三站。赛道全程130公里。", "深圳站：本次赛道为城市街道赛，是本届赛事的第四站。赛道全程160公里。", "香港站：本次赛道为沙石越野赛，是本届赛事的最终站。赛道全程200公里。", "中山站：本次赛道为人工雪山道，是本站的第二场赛事。多云天气，较凉爽。", "广州站：本次赛道为高速公路赛，是本站的第二场赛事。祝您取得好的成绩！", "澳门站：本次赛道为沿海公路赛，是本站的第二场赛事。加油不要输给他们！", "深圳站：本次赛道为城市街道赛，是本站的第二场赛事。你今天看起来不错。", "香港站：本次赛道为沙石越野赛，是本站的第二场赛事。比赛已进行43天了。", "中山站：本次赛道为人工雪山道，是本站的第三场赛事。用你的实力来证明！", "广州站：本次赛道为高速公路赛，是本站的第三场赛事。天气晴，湿度适中。", "澳门站：本次赛道为沿海公路赛，是本站的第三场赛事。不错又是个好天气。", "深圳站：本次赛道为城市街道赛，是本站的第三场赛事。想得到兰博基尼吗？", "香港站：本次赛道为沙石越野赛，是本站的第三场赛事。香车、美女、钞票。", "中山站：本次赛道为人工雪山道，是本站的最后一场赛事。风少能见度很高。", "广州站：本次赛道为高速公路赛，是本站的最后一场赛事。请注意密封措施。", "澳门站：本次赛道为沿海公路赛，是本站的最后一场赛事。我喜欢这引擎声！", "深圳站：本次赛道为城市街道赛，是本站的最后一场赛事。我讨厌沙石赛道。", "香港站：本次赛道为沙石越野赛，是本站的最后一场赛事。总冠军会是你吗？"};
	/** 随机数生成器 */
	private static Random random = new Random();
	/** 闪烁计数器 */
	static int blinkTick;

	/**
	 * 生成随机数
	 * @param n 上限
	 * @return 随机整数(0到n-1)
	 */
	public static int nextRandom(final int n) {
		// Masking the sign bit keeps the result non-negative; n must be positive or this throws.
		return (DrawUtil.random.nextInt() & Integer.MAX_VALUE) % n;
	}

	/**
	 * 绘制精灵
	 * @param g 图形上下文
	 * @param rect 源矩形数组
	 * @param x 屏幕X坐标
	 * @param y 屏幕Y坐标
	 * @param transform 变换类型
	 * @param image 源图片
	 */
	static void drawSprite(final Graphics g, final short[] rect, final int x, final int y, final int transform, final Image image) {
		drawRegionClip(g, rect[0], rect[1], rect[2], rect[3], x, y, transform, image);
	}

	/**
	 * 绘制翻转精灵
	 * @param g 图形上下文
	 * @param rect 源矩形数组
	 * @param x 屏幕X坐标
	 * @param y 屏幕Y坐标
	 * @param transform 变换类型
	 * @param image 源图片
	 */
	static void drawSpriteFlipped(final Graphics g, final short[] rect, final int x, final int y, final int transform, final Image image) {
		// Swaps 0 with 1 and 2 with 3, flipping the horizontal mirror bit of the part's own
		// transform.
		final byte[] mirrored = {1, 0, 3, 2};
		drawRegionClip(g, rect[0], rect[1], rect[2], rect[3], x, y, mirrored[transform], image);
	}

	/**
	 * 裁剪绘制
	 * @param g 图形
	 * @param sx 源X坐标
	 * @param sy 源Y坐标
	 * @param sw 宽度
	 * @param sh 高度
	 * @param dx 目标X坐标
	 * @param dy 目标Y坐标
	 * @param t 变换类型
	 * @param img 图片
	 */
	public static void drawRegionClip(final Graphics g, final int sx, final int sy, final int sw, final int sh, final int dx, final int dy, final int t, final Image img) {
		try {
			// The clip limits a plain drawImage to the sw by sh region so the rest of the sheet
			// stays hidden.
			g.setClip(dx, dy, sw, sh);
			switch (t) {
				case 0: {
					// With no transform the whole image is shifted so the source point (sx, sy)
					// lands on (dx, dy).
					g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 1: {
					g.clipRect(dx, dy, sw, sh);
					g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_MIRROR, dx, dy, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 2: {
					g.clipRect(dx, dy, sw, sh);
					g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_MIRROR_ROT180, dx, dy, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 3: {
					g.clipRect(dx, dy, sw, sh);
					g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_ROT180, dx, dy, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
		}
		catch (Exception ex) {
			// Errors are only printed, so a bad region is skipped without stopping the frame.
			System.out.println("drawclip error  = " + ex);
		}
	}

	/**
	 * 加载图片
	 * @param imageName 文件名
	 * @return 图片
	 */
	public static Image loadImage(final String imageName) {
		Image image;
		try {
			image = Image.createImage(imageName);
		}
		catch (Exception ex) {
			// A failed load returns null, and callers must check for it; SpriteEffect does so
			// before drawing.
			image = null;
			System.out.println("createImage error = " + ex + imageName);
		}
		return image;
	}

	/**
	 * 带描边文本绘制
	 * @param g 图形上下文
	 * @param s 文本内容
	 * @param reserved 未使用
	 * @param color 文本颜色
	 * @param x 屏幕X坐标
	 * @param y 屏幕Y坐标
	 * @param anchor 对齐方式
	 */
	public static void drawOutlinedText(final Graphics g, final String s, final int reserved, final int color, final int x, final int y, final int anchor) {
		// Drawing in black at four diagonal 1 px offsets first builds the outline under the
		// colored text.
		g.setColor(0);
		g.drawString(s, x - 1, y - 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * 绘制数字字符串 (每位宽4像素, 高7像素)
	 * @param g 图形上下文
	 * @param s 数字字符串
	 * @param mode 未使用
	 * @param height 未使用
	 * @param x 屏幕X坐标
	 * @param y 屏幕Y坐标
	 * @param image 数字图片
	 * @param flag 未使用
	 */
	static final void drawDigitsLeft(final Graphics g, final String s, final int mode, final int height, final int x, final int y, final Image image, final boolean flag) {
		final int length = s.length();
		final byte[] digits = new byte[length];
		int i = 0;
		while (i < length) {
			// Every character must be a decimal digit, or parseInt throws; a minus sign is not
			// accepted.
			digits[i] = (byte)Integer.parseInt(s.substring(i, i + 1));
			++i;
		}
		int j = 0;
		while (j <= length - 1) {
			// Digit d is read from source x d*4, and glyphs are laid out 4 px apart.
			drawRegionClip(g, digits[j] << 2, 0, 4, 7, x + (j << 2), y, 0, image);
			++j;
		}
	}

	/**
	 * 右对齐绘制数字字符串
	 * @param g 图形上下文
	 * @param s 数字字符串
	 * @param mode 未使用
	 * @param height 数字高度
	 * @param x 最后一位的屏幕X坐标
	 * @param y 屏幕Y坐标
	 * @param image 数字图片
	 */
	public static void drawDigitsRight(final Graphics g, final String s, final int mode, final int height, final int x, final int y, final Image image) {
		final int length = s.length();
		final byte[] digits = new byte[length];
		int i = 0;
		while (i < length) {
			digits[i] = (byte)Integer.parseInt(s.substring(i, i + 1));
			++i;
		}
		int j = 0;
		while (j <= length - 1) {
			// The step here is 5 px, not 4, so the rightmost digit sits at x; for "123", digit 1
			// is drawn at x-10.
			drawRegionClip(g, digits[j] << 2, 0, 4, height, x - (length - j - 1) * 5, y, 0, image);
			++j;
		}
	}

	/**
	 * 文本换行处理
	 * @param text 原始文本
	 * @param font 字体
	 * @param maxWidth 最大行宽
	 * @param c 未使用
	 * @return 换行后的字符串数组
	 */
	public static String[] wrapText(String text, final Font font, final int maxWidth, final char c) {
		final Vector vector = new Vector();
		while (true) {
			final int lineEnd = measureLine(text, font, maxWidth, '\n', false);
			if (lineEnd == 0) {
				break;
			}
			String s;
			// A newline that ends the line is dropped from the stored text.
			if (text.charAt(lineEnd - 1) == '\n') {
				s = text.substring(0, lineEnd - 1);
			}
			else {
				s = text.substring(0, lineEnd);
			}
			vector.addElement(s);
			text = text.substring(lineEnd, text.length());
		}
		// The remainder that fits in one line is always added, so an empty input yields one empty
		// string.
		vector.addElement(text);
		final String[] lines = new String[vector.size()];
		vector.copyInto(lines);
		vector.removeAllElements();
		return lines;
	}
	
	/**
	 * 测量文本行
	 * @param text 文本
	 * @param font 字体
	 * @param maxWidth 最大宽度
	 * @param delimiter 换行字符
	 * @param flag 未使用
	 * @return 行结束位置, 整段可放入一行时返回0
	 */
	private static int measureLine(final String text, final Font font, final int maxWidth, final char delimiter, final boolean flag) {
		int end = 0;
		int width = 0;
		int i = 0;
		while (i < text.length()) {
			if (text.charAt(i) == delimiter) {
				if (i == 0) {
					// A leading delimiter returns 1, which consumes only the newline and gives an
					// empty line.
					return end + 1;
				}
				// end holds the index of the last char, so end+2 returns a position just past the
				// delimiter.
				return end + 2;
			}
			else {
				width += font.charWidth(text.charAt(i));
				if (width > maxWidth) {
					// The cut falls just after the last char that fit; if the first char alone is
					// too wide, this still returns 1, so wrapping always advances.
					return end + 1;
				}
				end = i;
				++i;
			}
		}
		// Zero means the rest fits, which stops the wrapText loop.
		return 0;
	}

	/**
	 * 判断是否闪烁显示
	 * @param frame 未使用
	 * @return true 如果显示
	 */
	static boolean isBlinkVisible(final int frame) {
		if (DrawUtil.blinkTick >= 8) {
			DrawUtil.blinkTick = 0;
		}
		// With a counter cycling 0 to 7, values 0 to 3 show and 4 to 7 hide; the drawing code
		// increments it each frame, and it is wrapped here.
		if (DrawUtil.blinkTick / 4 % 2 == 0) {
			return true;
		}
		return false;
	}
}
