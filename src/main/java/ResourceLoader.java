/**
 * 资源异步加载器
 */
public final class ResourceLoader implements Runnable {
	/** 加载状态 true=加载中 */
	public static boolean loading = false;
	/** 加载阶段 */
	public static int stage;

	/**
	 * 构造加载器
	 * @param canvas 游戏画布
	 */
	public ResourceLoader(final RaceCanvas canvas) {
	}

	/**
	 * 异步加载执行
	 */
	public final void run() {
		try {
			switch (ResourceLoader.stage) {
				case 4: {
					// nextRandom is already non-negative, so abs does not change the index.
					RaceCanvas.warningText = DrawUtil.tips[Math.abs(DrawUtil.nextRandom(DrawUtil.tips.length))];
					System.gc();
					Resources.load();
					System.gc();
				}
				default:
					break;
			}
			ResourceLoader.loading = false;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// The flag is cleared after a failure too, so the loading bar does not wait forever.
			ResourceLoader.loading = false;
		}
	}
}
