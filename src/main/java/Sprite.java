/**
 * 精灵 (带位置与帧的槽位)
 */
public class Sprite extends Slot {
	/** 地图坐标 */
	int x;
	/**
	 * These are map coordinates like x. facing uses the same values as Entity.dir.
	 */
	int y;
	/** 类型 */
	int type;
	/** 当前帧 */
	int frameIndex;
	/** 朝向 0=翻转 1=正常 */
	int facing;
}
