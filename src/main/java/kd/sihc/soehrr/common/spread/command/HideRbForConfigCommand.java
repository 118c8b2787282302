/*
 * Command that hides, or with setHide(false) shows, the ribbon buttons configured for one page
 * type.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按页面类型隐藏（或显示）功能区中该类页面所配置的按钮，默认隐藏
 */
public class HideRbForConfigCommand extends SpreadCommand {

    private final String pageTypeNum;

    /**
     * Starts true, so a command built without setHide hides the buttons.
     */
    private boolean hide = true;

    public HideRbForConfigCommand(String pageTypeNum) {
        this.pageTypeNum = pageTypeNum;
    }

    /**
     * Must be called before getParam or invokeMethod, because the flag is read when the argument
     * is built.
     */
    public void setHide(boolean hide) {
        this.hide = hide;
    }

    @Override
    public String getMethodName() {
        return "hideRbForConfig";
    }

    @Override
    public Object getParam() {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("pageType", pageTypeNum);
        param.put("hide", hide);
        return param;
    }
}
