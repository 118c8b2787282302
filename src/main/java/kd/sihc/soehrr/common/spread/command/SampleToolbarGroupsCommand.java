/*
 * Command that passes the toolbar group settings for a sample to the client unchanged.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.Map;

/**
 * 样例工具栏分组：客户端按报表模板的属性显示工具栏分组
 */
public class SampleToolbarGroupsCommand extends SpreadCommand {

    private final Map<String, Object> toolbarParam;

    public SampleToolbarGroupsCommand(Map<String, Object> toolbarParam) {
        this.toolbarParam = toolbarParam;
    }

    @Override
    public String getMethodName() {
        return "setToolbarGroups";
    }

    @Override
    public Object getParam() {
        // Returns the same map object given to the constructor, so later changes to that map show
        // in the argument.
        return toolbarParam;
    }
}
