/*
 * Stand-in for the host's HR layer: data access for one entity. query* gives flat rows of the
 * selected fields; load* gives whole data entities.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

/**
 * The load, loadOne and loadDynamicObject methods ignore selectFields and give whole entities,
 * unlike the HR platform, which loads only the fields named; the query methods do pass
 * selectFields on to the store.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter[] byPk(Object pk) {
        return new QFilter("id", "=", pk).toArray();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Host.store().newObject(entityName);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Host.store().query(entityName, selectFields, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, filter.toArray());
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, byPk(pk));
    }

    public DynamicObject loadSingle(Object pk) {
        return Host.store().find(entityName, pk);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return load(selectFields, filters, null);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters, String orderBy) {
        return Host.store().select(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject loadOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Host.store().select(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject loadOne(String selectFields, QFilter filter) {
        return loadOne(selectFields, filter.toArray());
    }

    public DynamicObject loadOne(String selectFields, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject loadOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return loadOne(null, filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadOne(null, filter.toArray());
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return load(null, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return load(null, new QFilter("id", "in", pks).toArray());
    }

    public boolean isExists(QFilter[] filters) {
        return !Host.store().select(entityName, filters, null).isEmpty();
    }

    public Object saveOne(DynamicObject dataEntity) {
        return Host.store().save(dataEntity);
    }

    public Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Host.store().save(dataEntity);
        }
        return dataEntities;
    }

    public void updateOne(DynamicObject dataEntity) {
        Host.store().save(dataEntity);
    }

    public void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Host.store().delete(entityName, pk);
        }
    }

    public int deleteByFilter(QFilter[] filters) {
        return Host.store().delete(entityName, filters);
    }
}
