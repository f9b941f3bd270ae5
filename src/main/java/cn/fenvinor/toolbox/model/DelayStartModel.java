/*
 * Mutable pair of a boot-delay on/off flag and a delay time, built either empty or with both
 * values, and printed with both values by toString.
 */
package cn.fenvinor.toolbox.model;

/**
 * 开机延时
 */
public class DelayStartModel {
	private boolean isDelayStart;
	/**
	 * Capitalised name, but an ordinary instance field; the no-argument constructor leaves it at 0
	 * and the flag at false.
	 */
	private int DelayStartTime;
	
	public DelayStartModel (){
		super();
	}

	public DelayStartModel(boolean isDelayStart, int delayStartTime) {
		super();
		this.isDelayStart = isDelayStart;
		// No this qualifier is needed here because the parameter name differs from the field name
		// in the case of its first letter.
		DelayStartTime = delayStartTime;
	}

	public boolean isDelayStart() {
		return isDelayStart;
	}

	public void setDelayStart(boolean isDelayStart) {
		this.isDelayStart = isDelayStart;
	}

	public int getDelayStartTime() {
		return DelayStartTime;
	}

	public void setDelayStartTime(int delayStartTime) {
		DelayStartTime = delayStartTime;
	}

	@Override
	public String toString() {
		return "DelayStartModel{" +
				"isDelayStart=" + isDelayStart +
				", DelayStartTime=" + DelayStartTime +
				'}';
	}
}
