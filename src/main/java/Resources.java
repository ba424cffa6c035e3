/*
 * Loads the segment images of the track chosen by RaceCanvas.trackIndex into Track.trackImages, in
 * path order.
 */
import javax.microedition.lcdui.Image;

/**
 * 比赛资源加载
 */
public final class Resources {
	/**
	 * 加载当前赛道的路段图片
	 */
	static void load() {
		final String[] names = Track.tracks[RaceCanvas.trackIndex];
		final Image[] images = new Image[names.length];
		for (int i = 0; i < names.length; ++i) {
			images[i] = DrawUtil.loadImage(names[i]);
		}
		Track.trackImages = images;
	}
}
