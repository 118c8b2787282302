/*
 * Stand-in for the host platform: the app's system parameters, read from the data file's
 * "$settings.params" (parameter key -> value); a parameter absent is null.
 */
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Object getParameter(String key) {
        JSONObject params = Host.settings().getJSONObject("params");
        return params == null ? null : params.get(key);
    }
}
