/*
 * Base of the spreadsheet commands: a subclass names one client method and builds its argument.
 * Either invokeMethod sends one command, or SpreadBatchInvoker sends many in one call.
 */
package kd.sihc.soehrr.common.spread.command;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;

/**
 * 报表控件命令：一个客户端方法及其参数
 */
public abstract class SpreadCommand {

    /**
     * 客户端方法名
     */
    public abstract String getMethodName();

    /**
     * 客户端方法参数
     */
    public abstract Object getParam();

    /**
     * Takes the proxy and control key from the model parameter and delegates to the overload
     * below.
     */
    public void invokeMethod(SpreadModelParam spreadParam) {
        invokeMethod(spreadParam.getProxy(), spreadParam.getSpreadKey());
    }

    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        // getParam runs here at send time, so the state set on the command before this call is
        // what the client receives.
        proxy.invokeControlMethod(spreadKey, getMethodName(), getParam());
    }
}
