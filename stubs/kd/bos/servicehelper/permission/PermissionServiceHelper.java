/*
 * Stand-in for the host platform: permissions. The data file's "$settings" drives the answers:
 * "denied" lists refused items ("entity/permItem" or "permItem"), "permOrgs" the orgs of the user
 * (absent: all orgs).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Host;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        return !Host.denied(entity + "/" + permItemId, permItemId);
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        JSONArray orgs = Host.settings().getJSONArray("permOrgs");
        List<Long> ids = new ArrayList<>();
        if (orgs != null) {
            for (Object org : orgs) {
                ids.add(((Number) org).longValue());
            }
        }
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return orgs == null;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return ids;
            }
        };
    }
}
