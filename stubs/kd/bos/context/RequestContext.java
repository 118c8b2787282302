/*
 * Stand-in for the host platform: who is working, in which session. The user comes from the data
 * file's "$settings.user" or the runner's "user" action; the org from "$settings.org".
 */
package kd.bos.context;

import kd.bos.host.Host;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Host.userId();
    }

    public long getOrgId() {
        return Host.settings().getLongValue("org");
    }

    public String getGlobalSessionId() {
        return "session1";
    }
}
