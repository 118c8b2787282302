/*
 * Stand-in for the host platform: the database. One table of DynamicObjects per entity, seeded
 * from a JSON data file ({"entity": [rows], "$types": {entity: fields}, "$settings": {...}}); a field
 * a row leaves out has its kind's empty value.
 * Objects handed out are copies; references are kept as ids and read back from the store.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps each entity's rows in an insertion-ordered map keyed by long id, which the constructor
 * fills from the data file while raising the id counter past every seeded id, so genId does not
 * hand out an id already in use. Entity types are built on first use, either from a form
 * definition (a form naming another entity takes that entity's type) or from $types, and are then
 * cached for the life of the store. Reads such as select and query copy each stored row before
 * filtering and sorting. Query also turns the first entry named in a dotted field into one flat
 * row per entry row, and stops once top rows are reached. Save and delete print each change to the
 * transcript through Host.print. Save gives zero ids new numbers and renumbers entry seq values
 * from 1.
 */
public final class Store {

    private final Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();

    private final Map<String, MainEntityType> types = new HashMap<>();

    private final JSONObject declaredTypes;

    private final JSONObject settings;

    private long nextId = 1_000_001L;

    public Store() {
        this(new JSONObject());
    }

    /** A store seeded from the contents of a data file. */
    public Store(JSONObject data) {
        JSONObject typesJson = data.getJSONObject("$types");
        JSONObject settingsJson = data.getJSONObject("$settings");
        this.declaredTypes = typesJson == null ? new JSONObject() : typesJson;
        this.settings = settingsJson == null ? new JSONObject() : settingsJson;
        for (String entity : data.keySet()) {
            if (!entity.startsWith("$")) {
                for (Object row : data.getJSONArray(entity)) {
                    DynamicObject dataEntity = newRow(type(entity));
                    dataEntity.values().putAll(fromJson(type(entity), (JSONObject) row).values());
                    nextId = Math.max(nextId, Values.toLong(dataEntity.getPkValue()) + 1);
                    table(entity).put(Values.toLong(dataEntity.getPkValue()), dataEntity);
                }
            }
        }
    }

    public JSONObject settings() {
        return settings;
    }

    public long genId() {
        return nextId++;
    }

    /** The type of an entity: from its form definition, the data file's $types, or an open type. */
    public MainEntityType type(String entity) {
        MainEntityType type = types.get(entity);
        if (type == null) {
            FormMeta meta = FormMeta.find(entity);
            if (meta != null && !meta.entity().equals(entity)) {
                type = type(meta.entity());
            } else {
                JSONObject fields = meta != null && meta.json().containsKey("fields") ? meta.fields()
                    : declaredTypes.getJSONObject(entity);
                type = FormMeta.buildType(entity, fields == null ? new JSONObject() : fields);
            }
            types.put(entity, type);
        }
        return type;
    }

    /** Whether an entity is known: a form definition or the data file's $types declares it. */
    public boolean isDeclared(String entity) {
        return FormMeta.find(entity) != null || declaredTypes.containsKey(entity);
    }

    private Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A new object of an entity with the defaults of its definition. */
    public DynamicObject newObject(String entity) {
        DynamicObject dataEntity = newRow(type(entity));
        FormMeta meta = FormMeta.find(entity);
        if (meta != null) {
            meta.defaults().forEach((k, v) -> dataEntity.set(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
        }
        return dataEntity;
    }

    /** A new object of a type, its fields set to their kind's empty value. */
    public static DynamicObject newRow(DynamicObjectType type) {
        DynamicObject row = new DynamicObject(type);
        for (Object prop : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) prop;
            switch (property.getKind()) {
                case "long":
                case "int":
                    row.set(property.getName(), 0L);
                    break;
                case "decimal":
                    row.set(property.getName(), BigDecimal.ZERO);
                    break;
                case "bool":
                    row.set(property.getName(), Boolean.FALSE);
                    break;
                case "text":
                case "combo":
                    row.set(property.getName(), "");
                    break;
                default:
                    break;
            }
        }
        return row;
    }

    public DynamicObject find(String entity, Object id) {
        DynamicObject stored = table(entity).get(Values.toLong(id));
        return stored == null ? null : copy(stored);
    }


    /** Copies of the rows that meet all filters, sorted by orderBy ("a asc, b desc"). */
    public List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            DynamicObject copy = copy(stored);
            if (matches(copy, filters)) {
                rows.add(copy);
            }
        }
        sort(rows, orderBy);
        return rows;
    }

    public static boolean matches(DynamicObject dataEntity, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(dataEntity)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            Comparator<DynamicObject> one = (a, b) -> Values.compare(first(a, path), first(b, path));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    private static Object first(DynamicObject dataEntity, String path) {
        List<Object> found = values(dataEntity, path);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The values at a dotted path; entries fan out, so a path may give several values. */
    public static List<Object> values(DynamicObject dataEntity, String path) {
        List<Object> found = new ArrayList<>();
        if (dataEntity.values().containsKey(path) || !path.contains(".")) {
            found.add("id".equals(path) ? dataEntity.getPkValue() : dataEntity.get(path));
            return found;
        }
        int dot = path.indexOf('.');
        Object head = dataEntity.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        Collection<?> items = head instanceof DynamicObjectCollection ? (Collection<?>) head
            : head == null ? new ArrayList<>() : java.util.Collections.singletonList(head);
        for (Object item : items) {
            if (item instanceof DynamicObject) {
                found.addAll(values((DynamicObject) item, rest));
            }
        }
        return found;
    }

    /** Flat rows of the selected fields ("a, b.c as d"); a field of an entry gives a row per entry row. */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String item : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        MainEntityType type = type(entity);
        String entry = null;
        for (String[] field : fields) {
            DynamicProperty prop = type.getProperty(field[0].split("\\.")[0]);
            if (field[0].contains(".") && prop != null && "entry".equals(prop.getKind())) {
                entry = prop.getName();
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject dataEntity : select(entity, filters, orderBy)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(dataEntity.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                row.set("id", dataEntity.getPkValue());
                for (String[] field : fields) {
                    Object value;
                    if (entry != null && field[0].startsWith(entry + ".")) {
                        String sub = field[0].substring(entry.length() + 1);
                        value = entryRow == null ? null : "id".equals(sub) ? entryRow.getPkValue() : entryRow.get(sub);
                    } else {
                        value = first(dataEntity, field[0]);
                    }
                    row.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof kd.bos.dataentity.entity.ILocaleString ? Values.toText(value) : value);
                }
                result.add(row);
                if (top > 0 && result.size() >= top) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Saves an object (new ids for it and its entry rows) and returns its id. A queried row (only
     * some fields) updates those fields of the stored object.
     */
    public Object save(DynamicObject dataEntity) {
        String entity = dataEntity.getDynamicObjectType().getName();
        if (Values.toLong(dataEntity.getPkValue()) == 0L) {
            dataEntity.set("id", genId());
        }
        assignIds(dataEntity);
        DynamicObject stored = table(entity).get(Values.toLong(dataEntity.getPkValue()));
        DynamicObject saved = copy(dataEntity);
        if (stored != null && !(dataEntity.getDynamicObjectType() instanceof MainEntityType)) {
            saved = copy(stored);
            saved.values().putAll(copy(dataEntity).values());
        }
        table(entity).put(Values.toLong(dataEntity.getPkValue()), saved);
        Host.print("[store] save " + entity + " #" + dataEntity.getPkValue());
        return dataEntity.getPkValue();
    }

    private void assignIds(DynamicObject dataEntity) {
        for (Object value : dataEntity.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (Values.toLong(row.getPkValue()) == 0L) {
                        row.set("id", genId());
                    }
                    if (row.getDynamicObjectType().getProperty("seq") != null) {
                        row.set("seq", (long) seq++);
                    }
                    assignIds(row);
                }
            }
        }
    }

    public boolean delete(String entity, Object id) {
        boolean deleted = table(entity).remove(Values.toLong(id)) != null;
        if (deleted) {
            Host.print("[store] delete " + entity + " #" + id);
        }
        return deleted;
    }

    public int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject dataEntity : select(entity, filters, null)) {
            count += delete(entity, dataEntity.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    /** A deep copy; references become ids again. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> entry : src.values().entrySet()) {
            copy.values().put(entry.getKey(), copyValue(src, entry.getKey(), entry.getValue(), copy));
        }
        return copy;
    }

    private static Object copyValue(DynamicObject src, String key, Object value, DynamicObject parent) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            for (DynamicObject row : rows) {
                copy.add(copy(row));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicProperty prop = src.getDynamicObjectType().getProperty(key);
            return prop != null && "ref".equals(prop.getKind()) ? ((DynamicObject) value).getPkValue() : copy((DynamicObject) value);
        }
        if (value instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) value).getTime());
        }
        return value;
    }

    /** A data entity from JSON, typed by the entity's fields. */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject dataEntity = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            DynamicProperty prop = type.getProperty(entry.getKey());
            dataEntity.values().put(entry.getKey(), fromJsonValue(prop, entry.getKey(), entry.getValue(), dataEntity));
        }
        return dataEntity;
    }

    private static Object fromJsonValue(DynamicProperty prop, String key, Object value, DynamicObject parent) {
        if (value instanceof JSONArray) {
            DynamicObjectType rowType = prop != null && prop.getEntryType() != null ? prop.getEntryType()
                : new DynamicObjectType(key);
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, parent);
            for (Object item : (JSONArray) value) {
                if (item instanceof JSONObject) {
                    rows.add(fromJson(rowType, (JSONObject) item));
                } else {
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", fromJsonValue(null, key, item, row));
                    row.set("fbasedataid_id", fromJsonValue(null, key, item, row));
                }
            }
            return rows;
        }
        if (value instanceof JSONObject) {
            if (prop != null && "ref".equals(prop.getKind())) {
                return Values.toLong(((JSONObject) value).get("id"));
            }
            return fromJson(new DynamicObjectType(key), (JSONObject) value);
        }
        if (value instanceof Integer || value instanceof java.math.BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && prop != null && "date".equals(prop.getKind())) {
            return Values.toDate(value);
        }
        if (value instanceof String && prop != null && ("long".equals(prop.getKind()) || "ref".equals(prop.getKind()))) {
            return Values.toLong(value);
        }
        return value;
    }
}
