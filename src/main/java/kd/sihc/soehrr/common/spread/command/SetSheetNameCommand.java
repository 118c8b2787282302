/*
 * Command that renames sheets from an array whose positions follow sheet order.
 */
package kd.sihc.soehrr.common.spread.command;

/**
 * 按顺序设置工作表名称
 */
public class SetSheetNameCommand extends SpreadCommand {

    private final String[] sheetNames;

    public SetSheetNameCommand(String[] sheetNames) {
        this.sheetNames = sheetNames;
    }

    @Override
    public String getMethodName() {
        return "setSheetName";
    }

    @Override
    public Object getParam() {
        // The array itself is sent, so element 0 names the first sheet.
        return sheetNames;
    }
}
