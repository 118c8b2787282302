/*
 * Turns on virtual scrolling; the client then requests each next page under the given callback
 * name.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 开启虚拟滚动：客户端滚动到已加载行的末尾时，以callBack回调请求下一页（参数{"page": 页号}）
 */
public class SetVirtualModeCommand extends SpreadCommand {

    private final String callBack;

    public SetVirtualModeCommand(String callBack) {
        this.callBack = callBack;
    }

    @Override
    public String getMethodName() {
        return "setVirtualMode";
    }

    @Override
    public Object getParam() {
        Map<String, Object> param = new LinkedHashMap<>();
        // Always true: this command only switches virtual mode on and offers no way to turn it
        // off.
        param.put("virtualMode", true);
        param.put("callBack", callBack);
        return param;
    }
}
