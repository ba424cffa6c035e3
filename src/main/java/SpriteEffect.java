/*
 * Plays short effect animations at a world position and draws them offset by the canvas scroll
 * position. start sets the type and position and marks the effect running with phase 0, and draw,
 * called once per frame, advances frameIndex and sets phase back to -1 when the effect ends. Type
 * 0 builds each frame from signed part lists, type 1 steps through three slices of one centred
 * image, type 2 draws one fixed image, and types 3 and 4 end the effect once their position leaves
 * the given bounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵特效类
 */
public final class SpriteEffect extends Sprite {
	/** 特效图片数组 */
	static Image[] images = new Image[5];
	/** 帧间隔计数器 */
	private int frameTick;
	/** 帧矩形数据 [特效ID][矩形ID][x,y,width,height] */
	private static short[][][] rects = {
		// rects[0]: 9个矩形
		{
			{0, 0, 26, 38},
			{26, 0, 32, 36},
			{26, 36, 29, 34},
			{0, 38, 26, 32},
			{0, 70, 25, 30},
			{25, 70, 26, 30},
			{0, 100, 21, 24},
			{21, 100, 17, 13},
			{38, 100, 11, 7}
		},
		new short[0][],
		new short[0][],
		// rects[3]: 10个矩形
		{
			{0, 0, 15, 30},
			{15, 0, 64, 25},
			{79, 0, 16, 25},
			{95, 0, 12, 24},
			{30, 25, 48, 8},
			{78, 25, 24, 8},
			{0, 30, 30, 16},
			{30, 33, 38, 8},
			{68, 33, 19, 8},
			{87, 33, 10, 12}
		},
		new short[0][]
	};
	/** 帧组成数据 [特效ID][帧ID][图片索引,矩形索引,X偏移,Y偏移,...] */
	private static short[][][] frameParts = {
		{
			{1, 6, -13, -30},
			{1, 4, -12, -30},
			{1, 1, -12, -36},
			{1, 2, -18, -37},
			{1, 3, -18, -35},
			{1, 5, -15, -33},
			{1, 7, -14, -29},
			{1, 8, -11, -26},
			{1, 9, -5, -16}
		},
		new short[0][],
		new short[0][],
		// frameParts[3]: 每帧11个部件
		{
			{4, 2, -64, -90, 4, -2, 0, -90, 4, 1, -15, -120, 4, -1, 0, -120, 4, 3, -8, -65, 4, 4, -6,
			 -40, 4, 10, -18, -64, 4, -10, 8, -64, 4, 7, -30, -16, 4, -7, 0, -16, 4, 9, -6, -128},
			{4, 2, -64, -90, 4, -2, 0, -90, 4, 1, -15, -120, 4, -1, 0, -120, 4, 3, -8, -65, 4, 4, -6,
			 -40, 4, 10, -18, -64, 4, -10, 8, -64, 4, 7, -30, -16, 4, -7, 0, -16, 4, 6, -13, -128},
			{4, 2, -64, -90, 4, -2, 0, -90, 4, 1, -15, -120, 4, -1, 0, -120, 4, 3, -8, -65, 4, 4, -6,
			 -40, 4, 10, -18, -64, 4, -10, 8, -64, 4, 7, -30, -16, 4, -7, 0, -16, 4, 5, -24, -128},
			{4, 2, -64, -90, 4, -2, 0, -90, 4, 1, -15, -120, 4, -1, 0, -120, 4, 3, -8, -65, 4, 4, -6,
			 -40, 4, 10, -18, -64, 4, -10, 8, -64, 4, 7, -30, -16, 4, -7, 0, -16, 4, 8, -16, -128}
		},
		new short[0][]
	};
	/** 帧动画播放序列 [特效ID][0][帧索引...] */
	private static short[][][] sequences = {
		{
			{0, 1, 2, 3, 4, 5, 6, 7, 8}
		},
		new short[0][],
		new short[0][],
		{
			{0, 1, 2, 3}
		},
		new short[0][]
	};

	/**
	 * 构造精灵特效实例
	 */
	public SpriteEffect() { phase = -1; }

	/**
	 * 启动特效动画
	 * @param type  特效类型
	 * @param x     X坐标
	 * @param y     Y坐标
	 */
	public final void start(int type, int x, int y) {
		// frameIndex is not reset here; types 0 and 1 set it back to 0 when they finish, so a
		// start after a finished run begins at the first frame.
		this.type = type;
		this.x = x;
		this.y = y;
		phase = 0;
	}

	/**
	 * 绘制特效
	 * @param g 图形上下文
	 */
	public final void draw(Graphics g) {
		switch (type) {
			case 0: {
				// frameIndex walks the play sequence and this maps it to a frame id; with a zero
				// frameIndex the first frame drawn is sequences[0][0][0] = 0.
				short frameId = SpriteEffect.sequences[this.type][0][this.frameIndex];
				short[] parts = SpriteEffect.frameParts[this.type][frameId];
				// Each part uses four shorts (image id, rect id, x offset, y offset), so length >>
				// 2 is the part count; frameParts[0][0] = {1, 6, -13, -30} is one part using
				// images[0] and rects[0][5] at offset (-13, -30).
				for (int i = 0; i < parts.length >> 2; i++) {
					// Rect ids are 1-based and their sign carries a flip flag, so abs minus one
					// gives the array index.
					short[] rect = SpriteEffect.rects[this.type][Math.abs(parts[(i << 2) + 1]) - 1];
					short imageId = parts[i << 2];
					short rectId = parts[(i << 2) + 1];
					// 索引的正负号决定翻转方式
					int transform = imageId < 0 && rectId < 0 ? 3 : imageId < 0 && rectId > 0 ? 2 : imageId > 0 && rectId < 0 ? 1 : 0;
					Image image;
					if ((image = SpriteEffect.images[Math.abs(parts[i << 2]) - 1]) != null) {
						// With facing 0 the x offset is negated and the part width subtracted,
						// mirroring the part around x, and drawSpriteFlipped swaps transforms 0↔1
						// and 2↔3.
						switch (this.facing) {
							case 0:
								DrawUtil.drawSpriteFlipped(g, rect, this.x - RaceCanvas.screenX - parts[(i << 2) + 2] - rect[2], this.y - RaceCanvas.screenY + parts[(i << 2) + 3], transform, image);
								break;
							case 1:
								DrawUtil.drawSprite(g, rect, this.x - RaceCanvas.screenX + parts[(i << 2) + 2], this.y - RaceCanvas.screenY + parts[(i << 2) + 3], transform, image);
								break;
							default:
								break;
						}
					} else {
						System.out.println("ERROR:Not found image :" + (parts[i << 2] - 1));
					}
				}
				++this.frameIndex;
				// Type 0 has a nine-frame sequence, so the effect ends after nine draws.
				if (this.frameIndex >= SpriteEffect.sequences[this.type][0].length) {
					this.frameIndex = 0;
					phase = -1;
				}
				return;
			}

			case 1: {
				final Image image = images[1];
				final int width = image.getWidth();
				final int height = image.getHeight();
				// The image is split into three equal columns and the slice is centred on screen,
				// ignoring x and y; for a width of 90, the slices start at 0, 30 and 60.
				DrawUtil.drawRegionClip(g, frameIndex * width / 3, 0, width / 3, height, (RaceCanvas.screenWidth - width / 3) / 2, (RaceCanvas.screenHeight - height) / 2, 0, image);
				// The test uses the value before the increment, so it is true only when frameTick
				// was 31, and the slice advances every 32 draws.
				if (this.frameTick++ > 30) {
					frameTick = 0;
					++this.frameIndex;
				}
				if (this.frameIndex >= 3) {
					this.frameIndex = 0;
					this.phase = -1;
					return;
				}
				return;
			}

			case 3: {
				// Type 3 ends once y is above the top of the view.
				if (this.y < RaceCanvas.screenY) {
					break;
				}
				return;
			}

			case 4: {
				// Type 4 keeps running while y + 89 is at or below screenY and x is at most
				// screenWidth + 39.
				if (this.y + 89 >= RaceCanvas.screenY && this.x <= RaceCanvas.screenWidth + 39) {
					return;
				}
				break;
			}

			case 2: {
				g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
				final Image image = images[2];
				// The image is centered on x with its bottom edge at y.
				g.drawImage(image, this.x - image.getWidth() / 2 - RaceCanvas.screenX, this.y - image.getHeight() - RaceCanvas.screenY, Graphics.TOP | Graphics.LEFT);
				return;
			}

			default:
				return;
		}
		// Only the cases that break reach this point; they end the effect and drop the images in
		// slots 1, 3 and 4.
		this.phase = -1;
		SpriteEffect.images[1] = null;
		SpriteEffect.images[3] = null;
		SpriteEffect.images[4] = null;
	}
}
