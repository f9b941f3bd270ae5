/*
 * Subclass of SoftKey that adds no members or behaviour.
 */
package cn.fenvinor.toolbox.keyboard;

public class PopupSoftKey extends SoftKey {
}
