/*
 * Builds and draws the current track from stacked segment images. The constructor adds up the
 * segment heights and then gives each segment its top Y from the bottom up. draw blits only the
 * segments that overlap the view and then the finish bar. The constructor reads the static
 * trackImages, so they must be loaded first. draw reloads them if release has cleared them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 赛道 (实例为当前赛道 RaceCanvas.trackIndex)
 */
public final class Track {
	/** 当前赛道的路段图片 */
	static Image[] trackImages;
	/** 各赛道的路段图片: 中山, 广州, 澳门, 深圳, 香港 */
	static String[][] tracks = {
		{"/track/0/0.png", "/track/0/1.png"},
		{"/track/1/0.png", "/track/1/1.png"},
		{"/track/2/0.png", "/track/2/1.png"},
		{"/track/3/0.png", "/track/3/1.png"},
		{"/track/4/0.png", "/track/4/1.png"}
	};
	/**
	 * 各赛道的路段, 自下而上, 每段三个数: 图片索引(负数为翻转), X偏移, 边缘形状索引(负数为斜边).
	 * 直道高960, 弯道高480, 合计20160.
	 */
	static byte[][] trackPieces = {
		{
			0, 16, 0, 1, 16, -1, 0, 40, 0, -1, 16, -2,
			0, 16, 0, 1, 16, -1, 0, 40, 0, -1, 16, -2,
			0, 16, 0, 1, 16, -1, 0, 40, 0, -1, 16, -2,
			0, 16, 0, 1, 16, -1, 0, 40, 0, -1, 16, -2,
			0, 16, 0, 1, 16, -1, 0, 40, 0, -1, 16, -2,
			0, 16, 0, 1, 16, -1, 0, 40, 0, -1, 16, -2,
			0, 16, 0, 1, 16, -1, 0, 40, 0, -1, 16, -2
		},
		{
			0, 16, 0, 0, 16, 0, 1, 16, -1, -1, 16, -2,
			0, 16, 0, 0, 16, 0, 1, 16, -1, -1, 16, -2,
			0, 16, 0, 0, 16, 0, 1, 16, -1, -1, 16, -2,
			0, 16, 0, 0, 16, 0, 1, 16, -1, -1, 16, -2,
			0, 16, 0, 0, 16, 0, 1, 16, -1, -1, 16, -2,
			0, 16, 0, 0, 16, 0, 1, 16, -1, -1, 16, -2,
			0, 16, 0, 0, 16, 0, 1, 16, -1, -1, 16, -2
		},
		{
			0, 16, 0, 1, 16, -1, -1, 16, -2, 0, 16, 0,
			0, 16, 0, 1, 16, -1, -1, 16, -2, 0, 16, 0,
			0, 16, 0, 1, 16, -1, -1, 16, -2, 0, 16, 0,
			0, 16, 0, 1, 16, -1, -1, 16, -2, 0, 16, 0,
			0, 16, 0, 1, 16, -1, -1, 16, -2, 0, 16, 0,
			0, 16, 0, 1, 16, -1, -1, 16, -2, 0, 16, 0,
			0, 16, 0, 1, 16, -1, -1, 16, -2, 0, 16, 0
		},
		{
			1, 16, -1, 0, 40, 0, -1, 16, -2, 0, 16, 0,
			1, 16, -1, 0, 40, 0, -1, 16, -2, 0, 16, 0,
			1, 16, -1, 0, 40, 0, -1, 16, -2, 0, 16, 0,
			1, 16, -1, 0, 40, 0, -1, 16, -2, 0, 16, 0,
			1, 16, -1, 0, 40, 0, -1, 16, -2, 0, 16, 0,
			1, 16, -1, 0, 40, 0, -1, 16, -2, 0, 16, 0,
			1, 16, -1, 0, 40, 0, -1, 16, -2, 0, 16, 0
		},
		{
			1, 16, -1, -1, 16, -2, 0, 16, 0, 0, 16, 0,
			1, 16, -1, -1, 16, -2, 0, 16, 0, 0, 16, 0,
			1, 16, -1, -1, 16, -2, 0, 16, 0, 0, 16, 0,
			1, 16, -1, -1, 16, -2, 0, 16, 0, 0, 16, 0,
			1, 16, -1, -1, 16, -2, 0, 16, 0, 0, 16, 0,
			1, 16, -1, -1, 16, -2, 0, 16, 0, 0, 16, 0,
			1, 16, -1, -1, 16, -2, 0, 16, 0, 0, 16, 0
		}
	};
	/** 路段边缘形状: 左边缘与右边缘 (x, 0, dx, dy); 直道, 向右斜, 向左斜 */
	private static final int[][] SHAPES = {
		{0, 0, 0, 0, 96, 0, 0, 0},
		{0, 0, 24, 480, 96, 0, 24, 480},
		{0, 0, -24, 480, 96, 0, -24, 480}
	};
	/** 各赛道的边缘形状 [赛道][形状] */
	static int[][][] trackShapes = {SHAPES, SHAPES, SHAPES, SHAPES, SHAPES};
	/** 每个路段顶部的Y坐标 */
	int[] pieceY;
	/** 起点 {x, y} */
	int[] start;
	/** 终点线Y坐标 */
	int finishY;
	/** 赛道宽度 */
	int width = 160;
	/** 赛道高度 */
	int height;
	/** 出车行的高度 */
	int rowHeight = 160;

	/**
	 * 构造当前赛道, 路段自下而上堆叠
	 * @param canvas 游戏画布
	 */
	public Track(final RaceCanvas canvas) {
		// Each segment takes three bytes, so the segment count is the array length divided by
		// three.
		final byte[] pieces = trackPieces[RaceCanvas.trackIndex];
		pieceY = new int[pieces.length / 3];
		for (int i = 0; i < pieceY.length; ++i) {
			// A negative image index marks a flipped piece, so abs picks the image. Track 0
			// repeats heights 960, 480, 960, 480 seven times, for a total of 20160.
			height += trackImages[Math.abs(pieces[i * 3])].getHeight();
		}
		// Segment 0 is the bottom piece. Subtracting each height from the total gives descending
		// tops: on track 0 that is 19200, then 18720, then 17760.
		int top = height;
		for (int i = 0; i < pieceY.length; ++i) {
			top -= trackImages[Math.abs(pieces[i * 3])].getHeight();
			pieceY[i] = top;
		}
		start = new int[] {64, height - 32};
		finishY = 160;
	}

	/**
	 * 取得Y坐标所在的出车行
	 * @param y Y坐标
	 * @return 行号
	 */
	public final int rowAt(final int y) {
		// Integer division maps y 0 to 159 to row 0 and 160 to 319 to row 1. It rounds toward
		// zero, so a y of -1 also gives row 0.
		return y / rowHeight;
	}

	/**
	 * 绘制视口内的路段和终点线
	 * @param g 图形上下文
	 */
	public final void draw(final Graphics g) {
		if (trackImages == null) {
			Resources.load();
		}
		g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		final byte[] pieces = trackPieces[RaceCanvas.trackIndex];
		for (int i = 0; i < pieceY.length; ++i) {
			final Image image = trackImages[Math.abs(pieces[i * 3])];
			final int y = pieceY[i] - RaceCanvas.screenY;
			// y is the segment's top in screen space. The segment is drawn only if it starts above
			// the view's bottom edge and ends below its top edge.
			if (y < RaceCanvas.screenHeight && y + image.getHeight() > 0) {
				// The stored X offset is shifted by the camera. A negative stored index passes 1
				// as the transform argument, and any other index passes 0.
				DrawUtil.drawRegionClip(g, 0, 0, image.getWidth(), image.getHeight(), pieces[i * 3 + 1] - RaceCanvas.screenX, y, pieces[i * 3] < 0 ? 1 : 0, image);
			}
		}
		// Restores the full-screen clip before the finish bar so the bar does not depend on the
		// clip the segment drawing left behind.
		g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		if (finishY - RaceCanvas.screenY < RaceCanvas.screenHeight) {
			RaceCanvas.drawCheckerBar(g, -RaceCanvas.screenX, finishY - 15 - RaceCanvas.screenY, width);
		}
	}

	/**
	 * 释放路段图片
	 */
	static void release() {
		trackImages = null;
	}
}
