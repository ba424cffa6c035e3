import javax.microedition.lcdui.Graphics;

/**
 * 玩家的赛车
 */
public final class GameScreen extends Entity {
	/** 帧计数器 */
	int tickCounter;
	/** 切换帧数 */
	int tickLimit;
	int recoveryTicks;
	boolean flag;
	/** 碰撞检测结果 [0]=修正后的X坐标 */
	int[] collisionResult;
	int[] respawnPoint = new int[2];
	/** 转向时的X速度 */
	int turnStep;
	/** 最高速度 */
	int maxSpeed;
	/** 撞到赛道边缘后, 重生点离边缘两倍于此值 */
	int respawnOffset;
	/** 车头到车底的距离, 用于判断到达终点 */
	int noseLength;
	/** 是否在减速 */
	boolean braking;
	
	/**
	 * 构造玩家的赛车
	 * @param canvas 游戏画布
	 */
	public GameScreen(final RaceCanvas canvas) {
		super(canvas);
	}

	/**
	 * 更新帧计数, 每隔 tickLimit 帧使垂直速度向0靠近
	 */
	public final void updateTick() {
		// Every tickLimit+1 calls, speed moves one step toward zero and is clamped so it never
		// passes zero.
		if (tickCounter >= tickLimit) {
			tickCounter = 0;
			if (speed <= 0) {
				++speed;
				if (speed >= 0) {
					speed = 0;
				}
			}
			else {
				--speed;
				if (speed <= 0) {
					speed = 0;
				}
			}
		}
		++tickCounter;
	}
	
	/**
	 * 设置游戏状态
	 * @param state 状态值
	 */
	public final void setState(final int state) {
		switch (state) {
			case 0: {
				this.steer(0, 0);
				break;
			}
			case 4: {
				// 播放碰撞特效
				final int slot;
				// The crash effect starts only if a free slot exists; otherwise the crash goes
				// without an effect.
				if ((slot = RaceCanvas.findFreeSlot(canvas.effects)) >= 0) {
					canvas.effects[slot].start(0, this.posX, this.posY);
				}
				break;
			}
		}
		this.mode = state;
		this.frameIndex = 0;
		tickCounter = 0;
	}

	/**
	 * 绘制与碰撞结果处理
	 * @param graphics 图形上下文
	 */
	public final void render(final Graphics graphics) {
		try {
			graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
			if (this.mode == 1 || mode == 0) {
				// 绘制特效
				effect.draw(graphics);
			}
			drawFrame(graphics);
			++frameIndex;
			if (frameIndex >= frames[kind][mode].length) {
				frameIndex = 0;
			}
			
			// 碰撞测试
			collisionResult = canvas.traceTrack(this, this.posX + this.sideSpeed, this.posY + this.speed);
			if (collisionResult != null) {
				// 碰撞时修正X坐标
				this.posX = collisionResult[0];
				if (this.sideSpeed != 0) {
					// Entering state 4 restarts the frame index and tick counter.
					setState(4);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	/**
	 * 游戏视口滚动
	 */
	public final void scroll() {
		int screenX = this.sideSpeed;
		int screenY = this.speed;
		
		// In the lower fifth of the screen (below 4/5 height) the view scrolls at double speed to
		// catch up.
		if (posY - RaceCanvas.screenY < RaceCanvas.screenHeight / 5 << 2) {
			screenY = this.speed << 1;
		}
		
		// 更新视口Y
		RaceCanvas.screenY += screenY;
		RaceCanvas.screenX += screenX;
		
		// 边界检查
		if (RaceCanvas.screenX < 0) {
			RaceCanvas.screenX = 0;
		}
		else if (RaceCanvas.screenX + RaceCanvas.screenWidth > canvas.track.width) {
			RaceCanvas.screenX = canvas.track.width - RaceCanvas.screenWidth;
		}
		if (RaceCanvas.screenY < 0) {
			RaceCanvas.screenY = 0;
		}
		else if (RaceCanvas.screenY + RaceCanvas.screenHeight > canvas.track.height) {
			RaceCanvas.screenY = canvas.track.height - RaceCanvas.screenHeight;
		}
	}
}
