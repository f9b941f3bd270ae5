/*
 * Immutable record of a storage path and whether it was inserted or removed, per INSERT and
 * REMOVE; the constructor's uri argument becomes the path.
 */
package cn.fenvinor.toolbox.model.event;

public class StorageChangedEvent {
    public static final int INSERT = 1;
    public static final int REMOVE = 2;

    private String mPath;
    private int mState;

    public StorageChangedEvent(String uri, int state) {
        mPath = uri;
        mState = state;
    }

    public String getPath() {
        return mPath;
    }

    public int getState() {
        return mState;
    }
}
