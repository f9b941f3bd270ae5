/*
 * Empty class with no fields or methods.
 */
package cn.fenvinor.toolbox.keyboard;

public class SaveKeyEvent {
}
