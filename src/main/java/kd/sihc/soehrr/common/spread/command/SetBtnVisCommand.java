/*
 * Command that shows or hides the drill-through button by sending a bare boolean as its argument.
 */
package kd.sihc.soehrr.common.spread.command;

/**
 * 设置穿透按钮是否可见
 */
public class SetBtnVisCommand extends SpreadCommand {

    private final boolean visible;

    public SetBtnVisCommand(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String getMethodName() {
        return "setBtnVis";
    }

    @Override
    public Object getParam() {
        return visible;
    }
}
