/*
 * Command that shows the ribbon buttons configured for one page type; pair it with
 * HideRbForConfigCommand for buttons that must stay hidden.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.Collections;

/**
 * 按页面类型显示功能区：显示该类页面所配置的按钮（其中配置为隐藏的按钮由HideRbForConfigCommand隐藏）
 */
public class ShowRbForConfigCommand extends SpreadCommand {

    private final String pageTypeNum;

    public ShowRbForConfigCommand(String pageTypeNum) {
        this.pageTypeNum = pageTypeNum;
    }

    @Override
    public String getMethodName() {
        return "showRbForConfig";
    }

    @Override
    public Object getParam() {
        // Sent as {"pageType": code} in an immutable single-entry map.
        return Collections.singletonMap("pageType", pageTypeNum);
    }
}
