/*
 * Plain mutable holder for one camera's id, degree, facing, JPEG orientation and mirror flag, with
 * getters and setters for each field and a toString that prints all five fields.
 */
package cn.fenvinor.toolbox.model;

/**
 * 摄像头配置信息
 */
public class CameraConfig {

	private int cameraId;
	private int degree;
	private int facing;
	private int jpegOrientation;
	/**
	 * Stays false unless the five-argument constructor or setMirror sets it, because the
	 * four-argument constructor never touches it.
	 */
	private boolean mirror;

	public CameraConfig(int cameraId, int degree, int facing, int jpegOrientation) {
		this.cameraId = cameraId;
		this.degree = degree;
		this.facing = facing;
		this.jpegOrientation = jpegOrientation;
	}

	public CameraConfig(int cameraId, int degree, int facing, int jpegOrientation, boolean mirror) {
		// Delegates to the four-argument constructor so the four shared fields are assigned in one
		// place, then adds only the mirror flag.
		this(cameraId, degree, facing, jpegOrientation);
		this.mirror = mirror;
	}

	/**
	 * Leaves every int at 0 and mirror at false, so the fields get real values only through the
	 * setters.
	 */
	public CameraConfig(){

	}

	public int getCameraId() {
		return cameraId;
	}

	public void setCameraId(int cameraId) {
		this.cameraId = cameraId;
	}

	public int getDegree() {
		return degree;
	}

	public void setDegree(int degree) {
		this.degree = degree;
	}

	public int getFacing() {
		return facing;
	}

	public void setFacing(int facing) {
		this.facing = facing;
	}

	public int getJpegOrientation() {
		return jpegOrientation;
	}

	public void setJpegOrientation(int jpegOrientation) {
		this.jpegOrientation = jpegOrientation;
	}

	public boolean isMirror() {
		return mirror;
	}

	public void setMirror(boolean mirror) {
		this.mirror = mirror;
	}

	@Override
	public String toString() {
		return "CameraConfig{" +
				"cameraId=" + cameraId +
				", degree=" + degree +
				", facing=" + facing +
				", jpegOrientation=" + jpegOrientation +
				", mirror=" + mirror +
				'}';
	}
}
