/*
 * Stand-in for the host platform: loads whole data entities from the store.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

/**
 * load ignores selectFields and fills every field, unlike the platform, which loads only the
 * fields named.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Host.store().newObject(entity);
    }




    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Host.store().select(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

}
