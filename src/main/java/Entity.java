import javax.microedition.lcdui.Graphics;

/**
 * 赛道上的车辆 (玩家赛车与敌车)
 */
public class Entity extends Slot {
	/** 车图中每帧的宽与高 */
	static final int WIDTH = 16;
	static final int HEIGHT = 24;
	/** 普通车辆的帧序列: 停止、行驶、被撞、减速、撞毁 */
	private static final short[][] CAR = {{0}, {0}, {1}, {1}, {2}};
	/** 变色车在各状态下轮换四种颜色 */
	private static final short[] COLOURS = {0, 1, 2, 3};
	/** 帧序列 [类型][状态][帧号], 类型即 LevelData.image 的行 */
	static short[][][] frames = {CAR, CAR, CAR, CAR, CAR, CAR, CAR, CAR, CAR, CAR, CAR,
		{COLOURS, COLOURS, COLOURS, COLOURS, COLOURS}, CAR, CAR, CAR};
	/** 游戏画布 */
	final RaceCanvas canvas;
	/** 附带的特效 */
	SpriteEffect effect;
	/** 中心X坐标 */
	int posX;
	/** 底部Y坐标 */
	int posY;
	/** X速度 */
	int sideSpeed;
	/** Y速度, 负数为沿赛道向上 */
	int speed;
	/** 状态 0=停止 1=行驶 2=被撞 3=减速 4=撞毁 */
	int mode;
	/** 朝向 1=向右 0=翻转 */
	int dir = 1;
	/** 车辆类型 */
	int kind;
	/** 当前帧 */
	int frameIndex;
	/** 碰到的赛道边缘 0=左 1=右 -1=在赛道内 */
	int side = -1;

	/**
	 * 构造车辆, 初始为隐藏
	 * @param canvas 游戏画布
	 */
	public Entity(final RaceCanvas canvas) {
		this.canvas = canvas;
		// A new car starts hidden; it takes no part in play until a phase other than -1 is set.
		phase = -1;
		effect = new SpriteEffect();
	}

	/**
	 * 设置速度
	 * @param sideSpeed X速度
	 * @param speed Y速度
	 */
	public final void steer(final int sideSpeed, final int speed) {
		this.sideSpeed = sideSpeed;
		this.speed = speed;
	}

	/**
	 * 按速度移动
	 */
	public final void updateSpeed() {
		posX += sideSpeed;
		posY += speed;
	}

	/**
	 * 绘制当前帧
	 * @param g 图形上下文
	 */
	public final void drawFrame(final Graphics g) {
		// The frame picks the column in the car sheet and the kind picks the row. For example,
		// kind 11 in state 2 at frame 3 reads from x 48, y 264. frameIndex must stay inside the
		// state's sequence, and for ordinary cars that sequence is only frame 0.
		final short[] rect = {(short)(frames[kind][mode][frameIndex] * WIDTH), (short)(kind * HEIGHT), WIDTH, HEIGHT};
		// posX is the centre and posY the bottom, so the top-left corner is half a width left and
		// a full height up, then moved into screen space.
		final int x = posX - WIDTH / 2 - RaceCanvas.screenX;
		final int y = posY - HEIGHT - RaceCanvas.screenY;
		if (dir == 0) {
			DrawUtil.drawSpriteFlipped(g, rect, x, y, 0, LevelData.image);
		}
		else {
			DrawUtil.drawSprite(g, rect, x, y, 0, LevelData.image);
		}
	}

	/**
	 * 隐藏
	 */
	public final void reset() {
		phase = -1;
	}

	/**
	 * 碰撞框
	 * @return {左, 上, 右, 下}
	 */
	public final int[] bounds() {
		return new int[] {posX - WIDTH / 2, posY - HEIGHT, posX + WIDTH / 2, posY};
	}

	/**
	 * 判断两个碰撞框是否相交
	 * @param a 碰撞框
	 * @param b 碰撞框
	 * @return true 如果相交
	 */
	static boolean overlaps(final int[] a, final int[] b) {
		// The comparisons are strict, so two boxes that only share an edge do not overlap.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}
}
