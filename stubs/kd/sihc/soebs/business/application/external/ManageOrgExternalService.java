/*
 * Small working replacement of the sibling app (soebs): the HR business units of the current
 * user. The first one is the org of the session ("$settings.org"), read from "bos_org" in the
 * store; null when the user has none.
 */
package kd.sihc.soebs.business.application.external;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public final class ManageOrgExternalService {

    private ManageOrgExternalService() {
    }

    public static DynamicObject getCurrentUserFirstHrBu() {
        long orgId = RequestContext.get().getOrgId();
        return orgId == 0L ? null : Host.store().find("bos_org", orgId);
    }
}
