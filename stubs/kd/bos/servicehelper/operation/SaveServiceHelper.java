/*
 * Stand-in for the host platform: saves data entities to the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Host.store().save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        Host.store().save(obj);
    }
}
