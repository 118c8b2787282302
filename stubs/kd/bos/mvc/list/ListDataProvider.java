/*
 * Stand-in for the host platform: reads a page of a list's rows from the store.
 */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityId;

    private QFilter[] filters;

    private String orderBy;

    /** What the list reads (set by the list before each read). */
    void setQuery(String entityId, QFilter[] filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** The rows from start, at most limit. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Host.store().select(entityId, filters, orderBy);
        List<DynamicObject> page = rows.subList(Math.min(start, rows.size()),
            (int) Math.min((long) start + limit, rows.size()));
        return new DynamicObjectCollection(Host.store().type(entityId), null, page);
    }
}
