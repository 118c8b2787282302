package kd.sihc.soehrr.common.spread.command;

import java.util.Collections;

/**
 * 填报任务的工作簿选项：是否可新增工作表
 */
public class SetWorkbookOptions4FillTaskCommand extends SpreadCommand {

    private final boolean newTabVisible;

    public SetWorkbookOptions4FillTaskCommand(boolean newTabVisible) {
        this.newTabVisible = newTabVisible;
    }

    @Override
    public String getMethodName() {
        return "setWorkbookOptions";
    }

    @Override
    public Object getParam() {
        return Collections.singletonMap("newTabVisible", newTabVisible);
    }
}
