import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 背景音乐与音量
 */
public final class Meter {
	/** 音量, 每档30 */
	static int value;
	/** 乐曲, 创建一次后保留 */
	private static Player tune;

	/**
	 * 设置音量, 有乐曲时同时调整其音量
	 * @param level 音量
	 */
	static void setValue(final int level) {
		value = level;
		if (tune != null) {
			final VolumeControl control = (VolumeControl) tune.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(level);
			}
		}
	}

	/**
	 * 播放乐曲
	 * @param index 乐曲索引
	 * @param loops 循环次数, -1为无限
	 */
	static void play(final int index, final int loops) {
		try {
			if (tune == null) {
				// The player is created once, from the first index passed. Later calls reuse it
				// whatever index they are given.
				tune = Manager.createPlayer(Meter.class.getResourceAsStream("/sound/" + index + ".mid"), "audio/midi");
				tune.realize();
			}
			// The player is stopped first because MMAPI does not allow changing the loop count of
			// a started player.
			tune.stop();
			tune.setLoopCount(loops);
			// The stored volume is applied again here, because setValue skipped the control while
			// tune was null.
			setValue(value);
			tune.start();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 停止乐曲
	 * @param index 乐曲索引
	 */
	static void stop(final int index) {
		try {
			if (tune != null) {
				tune.stop();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
