/*
 * Stand-in for the host platform: where a drawer slides in from.
 */
package kd.bos.form;

public enum FloatingDirection {
    Left, Right, RightCenter
}
