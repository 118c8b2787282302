/*
 * Asks the client for the sheet formulas; the reply arrives under the given callback name together
 * with the custom argument, if any.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 向客户端获取工作表的公式，客户端以callBack回调，并带回自定义参数
 */
public class GetFormulaCommand extends SpreadCommand {

    private final String callBack;

    private final Object cusArg;

    public GetFormulaCommand(String callBack) {
        this(callBack, null);
    }

    public GetFormulaCommand(String callBack, Object cusArg) {
        this.callBack = callBack;
        this.cusArg = cusArg;
    }

    @Override
    public String getMethodName() {
        return "getFormulas";
    }

    @Override
    public Object getParam() {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("callBack", callBack);
        // A null custom argument is left out, so the client gets only {"callBack": name} and has
        // nothing extra to echo.
        if (cusArg != null) {
            param.put("cusArg", cusArg);
        }
        return param;
    }
}
