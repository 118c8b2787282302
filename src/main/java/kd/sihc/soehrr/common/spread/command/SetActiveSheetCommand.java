/*
 * Command that makes the sheet with the given name the active one.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.Collections;

/**
 * 激活工作表
 */
public class SetActiveSheetCommand extends SpreadCommand {

    private final String sheetName;

    public SetActiveSheetCommand(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public String getMethodName() {
        return "setActiveSheet";
    }

    @Override
    public Object getParam() {
        // Sent as {"sheetName": name}; the sheet is chosen by name, not by index.
        return Collections.singletonMap("sheetName", sheetName);
    }
}
