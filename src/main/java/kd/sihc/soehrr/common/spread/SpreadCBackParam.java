/*
 * Bundles what arrives when the spreadsheet control calls back: the method name, the client's
 * payload and any custom argument the command carried. Only the method name can be changed after
 * construction.
 */
package kd.sihc.soehrr.common.spread;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 报表控件客户端回调参数：方法名、客户端返回内容和命令所带的自定义参数
 */
public class SpreadCBackParam {

    private String methodName;

    private final Object arg;

    private final Object cusArg;

    public SpreadCBackParam(String methodName, Object arg, Object cusArg) {
        this.methodName = methodName;
        this.arg = arg;
        this.cusArg = cusArg;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * 工具栏询问的参数：删除行时为行号列表，插入行时为{row, count}（客户端的对象为 LinkedHashMap）
     */
    public Object getSpreadParam() {
        // A Map of any other type is copied into a new LinkedHashMap so callers can cast to it;
        // lists and other values, including null, are returned as they are.
        return arg instanceof Map && !(arg instanceof LinkedHashMap) ? new LinkedHashMap<>((Map<?, ?>) arg) : arg;
    }

    public Object getArg() {
        return arg;
    }

    public Object getCusArg() {
        return cusArg;
    }
}
