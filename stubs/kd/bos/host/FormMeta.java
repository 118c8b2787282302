/*
 * Stand-in for the host platform: a form definition, read from src/main/resources/forms/<id>.json.
 * Keys: entity (the main entity, default the form id), extends (a form whose definition this one
 * takes over), plugins, listPlugins, fields (key -> kind | referenced entity | [entity] for a
 * multi-basedata field | {entry fields}), defaults, controls (key -> control class),
 * operations (key -> type or {type, name}), listColumns, importPlugins and exportPlugins (the HR
 * import/export engine's plugins of a bill), embeds (container -> form id, or {form | list (a bill's
 * list), params: {param -> field}, stored} to open it with custom params from this form's fields, or
 * its own custom params where it has no such field; stored true: only once the form's data is saved),
 * checkDataChange (false: closing the changed form does not ask about unsaved changes, as for a
 * dialog).
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

public final class FormMeta {

    private static final Map<String, FormMeta> CACHE = new HashMap<>();

    private static final Set<String> KINDS = new HashSet<>(Arrays.asList(
        "", "text", "long", "int", "decimal", "date", "bool", "combo", "object"));

    private final String id;

    private final JSONObject json;

    private FormMeta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    /** The definition of a form, or null when the resources have none. */
    public static synchronized FormMeta find(String formId) {
        if (formId == null) {
            return null;
        }
        if (!CACHE.containsKey(formId)) {
            JSONObject json = read(formId);
            CACHE.put(formId, json == null ? null : new FormMeta(formId, json));
        }
        return CACHE.get(formId);
    }

    /** The definition of a form, or an empty one (no plugins) when the resources have none. */
    public static FormMeta get(String formId) {
        FormMeta meta = find(formId);
        return meta != null ? meta : new FormMeta(formId, new JSONObject());
    }

    private static JSONObject read(String formId) {
        try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            String base = json.getString("extends");
            if (base != null) {
                JSONObject merged = (JSONObject) read(base).clone();
                merged.remove("entity");
                merged.putAll(json);
                return merged;
            }
            return json;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public String getId() {
        return id;
    }

    public JSONObject json() {
        return json;
    }

    public String entity() {
        return json.getString("entity") != null ? json.getString("entity") : id;
    }

    public List<String> plugins(boolean list) {
        JSONArray array = json.getJSONArray(list ? "listPlugins" : "plugins");
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }

    /** New instances of the classes that a key lists, e.g. the bill's importPlugins. */
    @SuppressWarnings("unchecked")
    public <T> List<T> newInstances(String key) {
        List<T> instances = new ArrayList<>();
        JSONArray array = json.getJSONArray(key);
        for (String className : array == null ? new ArrayList<String>() : array.toJavaList(String.class)) {
            try {
                instances.add((T) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(key + " " + className + " of " + id + ": " + e, e);
            }
        }
        return instances;
    }

    public JSONObject fields() {
        JSONObject fields = json.getJSONObject("fields");
        return fields == null ? new JSONObject() : fields;
    }

    public JSONObject defaults() {
        JSONObject defaults = json.getJSONObject("defaults");
        return defaults == null ? new JSONObject() : defaults;
    }

    public String controlType(String key) {
        JSONObject controls = json.getJSONObject("controls");
        return controls == null ? null : controls.getString(key);
    }

    /** The operation's definition: {type, name}; an operation not defined is a plain "donothing". */
    public JSONObject operation(String key) {
        JSONObject ops = json.getJSONObject("operations");
        Object op = ops == null ? null : ops.get(key);
        if (op instanceof JSONObject) {
            return (JSONObject) op;
        }
        JSONObject def = new JSONObject();
        def.put("type", op == null ? defaultOperationType(key) : op);
        return def;
    }

    private static String defaultOperationType(String key) {
        List<String> standard = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete", "refresh",
            "close", "new");
        return standard.contains(key) ? key : "donothing";
    }

    public List<String> listColumns() {
        JSONArray array = json.getJSONArray("listColumns");
        return array == null ? new ArrayList<>(fields().keySet()) : array.toJavaList(String.class);
    }

    /** Builds an entity type from field specs (see the class comment). */
    public static MainEntityType buildType(String name, JSONObject fields) {
        MainEntityType type = new BillEntityType(name);
        type.addProperty(new DynamicProperty("id", "long", null, null));
        addFields(type, fields);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            Object spec = field.getValue();
            if (spec instanceof JSONObject) {
                DynamicObjectType entryType = new DynamicObjectType(key);
                entryType.addProperty(new DynamicProperty("id", "long", null, null));
                entryType.addProperty(new DynamicProperty("seq", "int", null, null));
                addFields(entryType, (JSONObject) spec);
                type.addProperty(new DynamicProperty(key, "entry", null, entryType));
            } else if (String.valueOf(spec).startsWith("[")) {
                String ref = String.valueOf(spec).replaceAll("[\\[\\]]", "");
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.addProperty(new DynamicProperty("id", "long", null, null));
                rowType.addProperty(new DynamicProperty("fbasedataid", "ref", ref, null));
                rowType.addProperty(new DynamicProperty("fbasedataid_id", "long", null, null));
                type.addProperty(new DynamicProperty(key, "mulref", ref, rowType));
            } else if (KINDS.contains(String.valueOf(spec))) {
                type.addProperty(new DynamicProperty(key, String.valueOf(spec).isEmpty() ? "text" : String.valueOf(spec),
                    null, null));
            } else {
                type.addProperty(new DynamicProperty(key, "ref", String.valueOf(spec), null));
            }
        }
    }
}
