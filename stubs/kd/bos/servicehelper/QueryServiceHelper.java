/*
 * Stand-in for the host platform: flat queries on the store ("a, b.c as d"; entry fields give a
 * row per entry row).
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Host.store().query(entity, selectFields, filters, null, -1);
    }


    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
        String orderBy, int top) {
        return Host.store().query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }


}
