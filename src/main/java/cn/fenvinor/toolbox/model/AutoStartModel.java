/*
 * Holds one app's icon, label and package name with a changeable auto-start flag; the three
 * identity fields are fixed once constructed, so only the flag can change afterwards, through
 * setAutoStart.
 */
package cn.fenvinor.toolbox.model;

import android.graphics.drawable.Drawable;

public class AutoStartModel {
	
	private final Drawable appIcon;
	private final String appName;
	private final String pkgName;
	
	/**
	 * The only non-final field, so the same instance is updated in place rather than rebuilt when
	 * the flag changes.
	 */
	private boolean autoStart;


	public AutoStartModel(Drawable appIcon, String appName, String pkgName, boolean autoStart) {
		super();
		this.appIcon = appIcon;
		this.appName = appName;
		this.pkgName = pkgName;
		this.autoStart = autoStart;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public String getAppName() {
		return appName;
	}

	public String getPkgName() {
		return pkgName;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

}
