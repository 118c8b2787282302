/*
 * Stand-in for the host platform: the data model of a view, over one DynamicObject. Setting a
 * value converts it to the field's kind (a basedata id becomes the referenced object), prints it
 * and, when it changed, tells the view's plugins (propertyChanged).
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class AbstractFormDataModel implements IDataModel {

    private final String entity;

    private final String pageName;

    private DynamicObject data;

    private boolean dataChanged;

    private int initLevel;

    private final Map<String, Integer> currentRows = new HashMap<>();

    private Consumer<PropertyChangedArgs> listener = e -> { };

    public AbstractFormDataModel(String entity, String pageName) {
        this.entity = entity;
        this.pageName = pageName;
    }

    public void setListener(Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        setDataChanged(false);
    }

    @Override
    public void createNewData() {
        setDataEntity(Host.store().newObject(entity));
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored here and entries always come along, while the platform includes
     * entry rows only when it is true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDynamicObjectType();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        DynamicProperty prop = data.getDynamicObjectType().getProperty(key);
        if (prop == null) {
            DynamicProperty entry = data.getDynamicObjectType().findEntryOf(key);
            prop = entry == null ? null : entry.getEntryType().getProperty(key);
        }
        return prop;
    }

    /** The entry holding a field, or null for a field of the head. */
    private DynamicProperty entryOf(String key) {
        return data.getDynamicObjectType().getProperty(key) != null ? null
            : data.getDynamicObjectType().findEntryOf(key);
    }

    @Override
    public Object getValue(String key) {
        DynamicProperty entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicProperty entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty entry = entryOf(key);
        DynamicObject target = data;
        if (entry != null) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
            if (row < 0 || row >= rows.size()) {
                return;
            }
            target = rows.get(row);
        }
        DynamicProperty prop = target.getDynamicObjectType().getProperty(key);
        Object old = target.get(key);
        Object converted = convert(target, prop, value);
        target.set(key, converted);
        Host.print("[" + pageName + "] setValue " + key + (entry == null ? "" : "[" + row + "]") + " = "
            + Values.show(converted));
        if (!same(old, converted)) {
            changed(entry == null ? key : entry.getName());
            if (initLevel == 0) {
                IDataEntityProperty changed = prop != null ? prop : new DynamicProperty(key, "text", null, null);
                listener.accept(new PropertyChangedArgs(changed,
                    new ChangeData[]{new ChangeData(Math.max(row, 0), old, converted)}));
            }
        }
    }

    /** A change of a main field or of an entry: the data entity's state keeps it for the close check. */
    private void changed(String key) {
        dataChanged = true;
        data.getDataEntityState().setBizChanged(key, true);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return Values.toLong(a) == Values.toLong(b);
        }
        return Objects.equals(a, b);
    }

    private static Object convert(DynamicObject target, DynamicProperty prop, Object value) {
        if (prop == null || value == null) {
            return value;
        }
        switch (prop.getKind()) {
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = Values.toLong(value);
                return id == 0L ? null : Host.store().find(prop.getRefEntity(), id);
            case "mulref":
                DynamicObjectCollection rows = new DynamicObjectCollection(prop.getEntryType(), target);
                Iterable<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                    : value instanceof Iterable ? (Iterable<?>) value : java.util.Collections.singletonList(value);
                for (Object item : items) {
                    DynamicObject row = rows.addNew();
                    Object ref = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                        ? ((DynamicObject) item).get("fbasedataid") : item;
                    row.set("fbasedataid", ref instanceof DynamicObject ? ref
                        : Host.store().find(prop.getRefEntity(), ref));
                    row.set("fbasedataid_id", Values.toLong(ref));
                }
                return rows;
            case "long":
            case "int":
                return Values.toLong(value);
            case "bool":
                return Values.toBoolean(value);
            case "decimal":
                return Values.toDecimal(value);
            case "date":
                return Values.toDate(value);
            case "text":
            case "combo":
                return value instanceof Number ? value.toString() : value;
            default:
                return value;
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType rowType = rows.getDynamicObjectType();
        rows.add(Store.newRow(rowType));
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        changed(entryKey);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        beginInit();
        for (Map.Entry<String, List<Object>> field : setter.getValues().entrySet()) {
            for (int i = 0; i < field.getValue().size(); i++) {
                setValue(field.getKey(), field.getValue().get(i), rows[i]);
            }
        }
        endInit();
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            changed(entryKey);
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void updateCache() {
        // the stand-in keeps no separate cache
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the stand-in keeps no separate cache
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            DataEntityState state = data.getDataEntityState();
            state.getBizChangedProperties().forEach(p -> state.setBizChanged(p.getName(), false));
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }
}
