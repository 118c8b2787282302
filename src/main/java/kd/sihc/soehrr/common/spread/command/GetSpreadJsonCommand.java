/*
 * Asks the client for the whole workbook JSON, returned under the given callback name.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.Collections;

/**
 * 向客户端获取工作簿json，客户端以callBack回调
 */
public class GetSpreadJsonCommand extends SpreadCommand {

    private final String callBack;

    public GetSpreadJsonCommand(String callBack) {
        this.callBack = callBack;
    }

    @Override
    public String getMethodName() {
        return "getSpreadJson";
    }

    @Override
    public Object getParam() {
        // Builds an immutable single-entry map {"callBack": name}.
        return Collections.singletonMap("callBack", callBack);
    }
}
