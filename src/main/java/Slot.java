/**
 * 对象池槽位 (特效、车辆共用)
 */
public class Slot {
	/** 槽位状态 -1=空闲或隐藏 */
	int phase;

	/**
	 * 检查是否激活
	 * @return true 如果激活
	 */
	public final boolean isActive() {
		// Any phase other than -1 counts as active, including other negative values.
		if (phase != -1) {
			return true;
		}
		return false;
	}
}
