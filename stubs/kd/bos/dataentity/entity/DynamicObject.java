/*
 * Stand-in for the host platform: a data entity. Values are kept by property name. A basedata
 * field may hold the referenced id; reading it gives the referenced object from the store. A
 * dotted name ("fillunit.name", "entryentity.qty") walks through references.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Host;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private transient DataEntityState state;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamic") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The keys this object holds (stand-in helper for the store and the transcript). */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name) || type.getProperty(name) != null) {
            return read(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            if (head instanceof DynamicObject) {
                return "id".equals(rest) ? ((DynamicObject) head).getPkValue() : ((DynamicObject) head).get(rest);
            }
            return null;
        }
        // An unknown name gives null here, while the platform's DynamicObject throws for a
        // property its type lacks.
        return null;
    }

    private Object read(String name) {
        Object value = values.get(name);
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            return value;
        }
        if (prop.getEntryType() != null && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(prop.getEntryType(), this);
            values.put(name, rows);
            return rows;
        }
        if ("ref".equals(prop.getKind()) && value != null && !(value instanceof DynamicObject)) {
            long id = Values.toLong(value);
            DynamicObject ref = id == 0L ? null : Host.store().find(prop.getRefEntity(), id);
            values.put(name, ref);
            return ref;
        }
        return value;
    }

    public void set(String name, Object value) {
        values.put(name, value);
        getDataEntityState().changed(name);
    }

    public String getString(String name) {
        return Values.toText(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        values.put(name, rows);
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(Values.toText(value));
    }

    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState(this);
        }
        return state;
    }

    @Override
    public String toString() {
        return type.getName() + Values.show(values);
    }
}
