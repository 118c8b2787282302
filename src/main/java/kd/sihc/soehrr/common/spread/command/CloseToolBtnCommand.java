/*
 * Command that closes the toolbar buttons of the spreadsheet control; it sends no argument.
 */
package kd.sihc.soehrr.common.spread.command;

/**
 * 关闭报表控件的工具栏按钮
 */
public class CloseToolBtnCommand extends SpreadCommand {

    @Override
    public String getMethodName() {
        return "closeToolBtn";
    }

    @Override
    public Object getParam() {
        // null is sent as the argument, so the client receives the method name alone.
        return null;
    }
}
