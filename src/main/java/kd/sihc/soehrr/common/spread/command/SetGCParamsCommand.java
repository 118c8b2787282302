/*
 * Command that sets the global parameters of the spreadsheet control on fill pages; it sends no
 * argument.
 */
package kd.sihc.soehrr.common.spread.command;

/**
 * 设置报表控件的全局参数（填报界面）
 */
public class SetGCParamsCommand extends SpreadCommand {

    @Override
    public String getMethodName() {
        return "setGCParams";
    }

    @Override
    public Object getParam() {
        return null;
    }
}
