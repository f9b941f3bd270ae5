/*
 * Callback contract with four handlers, each receiving the SoftKey involved.
 */
package cn.fenvinor.toolbox.keyboard;

public interface SoftKeyBoardListener {
    void onNumClick(SoftKey softKey);

    void onDelete(SoftKey softKey);

    void onCommitText(SoftKey softKey);

    void onBack(SoftKey softKey);

}
