/*
 * Small working replacement of the sibling app (soebs): the operation log. Each record is a row
 * of "soebs_applog" in the store (form, operation, its name, result, user and time).
 */
package kd.sihc.soebs.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public final class AppLogUtils {

    private AppLogUtils() {
    }

    public static void recordNew(String formId, String opKey, String opName, String result) {
        DynamicObject log = Host.store().newObject("soebs_applog");
        log.set("formid", formId);
        log.set("opkey", opKey);
        log.set("opname", opName);
        log.set("result", result);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        Host.store().save(log);
    }
}
