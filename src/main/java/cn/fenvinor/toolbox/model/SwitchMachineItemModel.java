/*
 * One power on/off entry, made of start and end times, an optional weekly repeat with per-day
 * flags, an optional date range and a delete mark. Instances are built either empty or with the
 * two times, then filled through setters. copy gives an independent object, and toString lists
 * every field, including delete.
 */
package cn.fenvinor.toolbox.model;

/**
 * 上下机时间数据
 */
public class SwitchMachineItemModel {
	//开机时间
    private String startTime;
    /**
     * Paired with startTime; both are plain strings, and nothing here checks their format or their
     * order.
     */
    private String endTime;
    //周期（一周播放几天）
    private boolean isWeek =false;
    //每周播放的日子
    private boolean playOnMonday =false;
    private boolean playOnTuesday =false;
    private boolean playOnWednesday =false;
    private boolean playOnThursday =false;
    private boolean playOnFriday =false;
    private boolean playOnSaturday =false;
    private boolean playOnSunday =false;
    //日期段控制
    private boolean isDate =false;
    private String startDate;
    private String endDate;
    //是否删除
    private boolean delete =false;
    
    /**
     * Leaves the times and dates null and every flag false; copy builds on this state before it
     * fills in the fields.
     */
    public SwitchMachineItemModel(){
    	
    }
    
    /**
     * Sets only the two times; the week, day, date and delete flags keep their false defaults.
     */
    public SwitchMachineItemModel(String startTime, String endTime) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
	}
    
    public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	
    public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
    
	public boolean isPlayOnMonday() {
		return playOnMonday;
	}

	public void setPlayOnMonday(boolean playOnMonday) {
		this.playOnMonday = playOnMonday;
	}

	public boolean isPlayOnTuesday() {
		return playOnTuesday;
	}

	public void setPlayOnTuesday(boolean playOnTuesday) {
		this.playOnTuesday = playOnTuesday;
	}

	public boolean isPlayOnWednesday() {
		return playOnWednesday;
	}

	public void setPlayOnWednesday(boolean playOnWednesday) {
		this.playOnWednesday = playOnWednesday;
	}

	public boolean isPlayOnThursday() {
		return playOnThursday;
	}

	public void setPlayOnThursday(boolean playOnThursday) {
		this.playOnThursday = playOnThursday;
	}

	public boolean isPlayOnFriday() {
		return playOnFriday;
	}

	public void setPlayOnFriday(boolean playOnFriday) {
		this.playOnFriday = playOnFriday;
	}

	public boolean isPlayOnSaturday() {
		return playOnSaturday;
	}

	public void setPlayOnSaturday(boolean playOnSaturday) {
		this.playOnSaturday = playOnSaturday;
	}

	public boolean isPlayOnSunday() {
		return playOnSunday;
	}

	public void setPlayOnSunday(boolean playOnSunday) {
		this.playOnSunday = playOnSunday;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	public boolean isDate() {
		return isDate;
	}

	public void setDate(boolean isDate) {
		this.isDate = isDate;
	}

	public boolean isWeek() {
		return isWeek;
	}

	public void setWeek(boolean isWeek) {
		this.isWeek = isWeek;
	}
	
	/**
	 * 复制一份上下机时间对象得到的不是同一个对象
	 */
	public SwitchMachineItemModel copy(){
		// Builds through the no-argument constructor and then assigns the fields directly, so a
		// copy always has delete false. For example, a source with startTime "08:00" and delete
		// true gives a copy with startTime "08:00" and delete false. The strings are shared
		// references, but String is immutable and each setter replaces the reference only on its
		// own object, so a later change to one object never reaches the other.
		SwitchMachineItemModel item = new SwitchMachineItemModel();
		item.startTime = this.startTime ;
		item.endTime = this.endTime;
		item.startDate = this.startDate ;
		item.endDate = this.endDate;
		item.playOnMonday = this.playOnMonday;
		item.playOnTuesday = this.playOnTuesday ;
		item.playOnWednesday = this.playOnWednesday ;
		item.playOnThursday = this.playOnThursday ;
		item.playOnFriday = this.playOnFriday ;
		item.playOnSaturday = this.playOnSaturday ;
		item.playOnSunday = this.playOnSunday ;
		item.isWeek = this.isWeek ;
		item.isDate = this.isDate ;
		return item;
	}

	/**
	 * Unlike copy, this prints the delete flag as well.
	 */
	@Override
	public String toString() {
		return "SwitchMachineItemModel{" +
				"startTime='" + startTime + '\'' +
				", endTime='" + endTime + '\'' +
				", isWeek=" + isWeek +
				", playOnMonday=" + playOnMonday +
				", playOnTuesday=" + playOnTuesday +
				", playOnWednesday=" + playOnWednesday +
				", playOnThursday=" + playOnThursday +
				", playOnFriday=" + playOnFriday +
				", playOnSaturday=" + playOnSaturday +
				", playOnSunday=" + playOnSunday +
				", isDate=" + isDate +
				", startDate='" + startDate + '\'' +
				", endDate='" + endDate + '\'' +
				", delete=" + delete +
				'}';
	}
}
