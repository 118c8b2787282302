package kd.sihc.soehrr.common.spread;

/**
 * 报表控件客户端回调参数：方法名、客户端返回内容和命令所带的自定义参数
 */
public class SpreadCBackParam {

    private final String methodName;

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

    public Object getArg() {
        return arg;
    }

    public Object getCusArg() {
        return cusArg;
    }
}
