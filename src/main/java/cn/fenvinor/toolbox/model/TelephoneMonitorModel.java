/*
 * Mutable settings for monitoring, made of an on flag, an address string, three int values and a
 * boxed version. Objects are built either empty or with all six values, then changed through the
 * setters. toString prints every field except the version, so the version is read only through
 * getVersion.
 */
package cn.fenvinor.toolbox.model;

/**
 * 远程监控设置
 */
public class TelephoneMonitorModel {
	/**
	 * Boxed, so it is null after the no-argument constructor, while the three int fields default
	 * to 0 and the address to null.
	 */
	private Integer mVersion;
	private boolean isOnMonitor;
	private String MonitorAddress;
	private int MonitorNumber;
	private int MonitorDelayTime;
	private int MonitorResetNumber;
	public TelephoneMonitorModel(){
		
	}

	public Integer getVersion() {
		return mVersion;
	}

	public void setVersion(Integer version) {
		this.mVersion = version;
	}

	/**
	 * The version comes last, after three int parameters of the same type; if two of those ints
	 * are swapped at a call site, the code still compiles and the values land in the wrong fields.
	 */
	public TelephoneMonitorModel(boolean isOnMonitor, String monitorAddress,
								 int monitorNumber, int monitorDelayTime, int monitorResetNumber, Integer mVersion) {
		super();
		this.isOnMonitor = isOnMonitor;
		// Field names are capitalised while the parameters are not, so these assignments need no
		// this qualifier.
		MonitorAddress = monitorAddress;
		MonitorNumber = monitorNumber;
		MonitorDelayTime = monitorDelayTime;
		MonitorResetNumber = monitorResetNumber;
		this.mVersion = mVersion;
	}

	public boolean isOnMonitor() {
		return isOnMonitor;
	}

	public void setOnMonitor(boolean isOnMonitor) {
		this.isOnMonitor = isOnMonitor;
	}

	public String getMonitorAddress() {
		return MonitorAddress;
	}

	public void setMonitorAddress(String monitorAddress) {
		MonitorAddress = monitorAddress;
	}

	public int getMonitorNumber() {
		return MonitorNumber;
	}

	public void setMonitorNumber(int monitorNumber) {
		MonitorNumber = monitorNumber;
	}

	public int getMonitorDelayTime() {
		return MonitorDelayTime;
	}

	public void setMonitorDelayTime(int monitorDelayTime) {
		MonitorDelayTime = monitorDelayTime;
	}

	public int getMonitorResetNumber() {
		return MonitorResetNumber;
	}

	public void setMonitorResetNumber(int monitorResetNumber) {
		MonitorResetNumber = monitorResetNumber;
	}

	/**
	 * The version is left out here, so two objects that differ only in version print the same
	 * string.
	 */
	@Override
	public String toString() {
		return "TelephoneMonitorModel{" +
				"isOnMonitor=" + isOnMonitor +
				", MonitorAddress='" + MonitorAddress + '\'' +
				", MonitorNumber=" + MonitorNumber +
				", MonitorDelayTime=" + MonitorDelayTime +
				", MonitorResetNumber=" + MonitorResetNumber +
				'}';
	}
}
