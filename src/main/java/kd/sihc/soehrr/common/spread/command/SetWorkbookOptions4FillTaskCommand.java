/*
 * Fill-task variant that reuses the sample workbook options, sending the same method name and
 * argument.
 */
package kd.sihc.soehrr.common.spread.command;

/**
 * 填报任务的工作簿选项：是否可新增工作表（与样例的工作簿选项相同）
 */
public class SetWorkbookOptions4FillTaskCommand extends SetWorkbookOptionsSampleCommand {

    public SetWorkbookOptions4FillTaskCommand(boolean newTabVisible) {
        super(newTabVisible);
    }
}
