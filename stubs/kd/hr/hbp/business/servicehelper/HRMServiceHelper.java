/*
 * Stand-in for the host's HR layer: calls into the HR micro-services. The HR permission service
 * (app "hrcs") answers from the data file's "$settings": "dimValues" maps a dimension to the ids
 * the user may use (a dimension absent: all), "adminOrgs" lists the user's admin orgs (absent: all);
 * a data rule ("matchDataRule") refuses the rows of an entity when "denied" holds "entity/permItem".
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;

public final class HRMServiceHelper {

    private HRMServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Host.print("[hrmp] " + app + "." + service + "." + method);
        if ("getEntityDimValue".equals(method)) {
            JSONObject dims = Host.settings().getJSONObject("dimValues");
            JSONArray ids = dims == null ? null : dims.getJSONArray(String.valueOf(args[4]));
            Set<String> values = new LinkedHashSet<>();
            if (ids != null) {
                ids.forEach(id -> values.add(String.valueOf(id)));
            }
            return new DimValueResult(ids == null, values);
        }
        if ("getUserAdminOrgs".equals(method)) {
            JSONArray orgs = Host.settings().getJSONArray("adminOrgs");
            List<Long> ids = new ArrayList<>();
            if (orgs != null) {
                orgs.forEach(id -> ids.add(((Number) id).longValue()));
            }
            return new AuthorizedOrgResult(orgs == null, ids);
        }
        throw new UnsupportedOperationException("HR service method " + method);
    }

    /** The HR platform's services; matchDataRule answers each row the filters select: id -> rule met. */
    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        Host.print("[hrmp] " + app + "." + service + "." + method);
        if ("matchDataRule".equals(method)) {
            String entity = String.valueOf(args[2]);
            boolean met = !Host.denied(entity + "/" + args[3]);
            Map<Object, Boolean> result = new HashMap<>();
            for (DynamicObject row : Host.store().select(entity, (QFilter[]) args[4], null)) {
                result.put(row.getPkValue(), met);
            }
            return result;
        }
        throw new UnsupportedOperationException("HR service method " + method);
    }
}
