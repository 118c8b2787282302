/*
 * Stand-in for the host platform: the type of a DynamicObject. The stand-in's types are open:
 * they know the fields that the form definitions declare, and an object may hold other keys too.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(IDataEntityProperty property) {
        DynamicProperty prop = property instanceof DynamicProperty ? (DynamicProperty) property
            : new DynamicProperty(property.getName(), "text", null, null);
        properties.put(prop.getName(), prop);
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DynamicPropertyCollection getProperties() {
        return new DynamicPropertyCollection(properties.values());
    }

    /** The entry (or multi-basedata) property holding the given field, or null. */
    public DynamicProperty findEntryOf(String field) {
        for (DynamicProperty prop : properties.values()) {
            if (prop.getEntryType() != null && prop.getEntryType().getProperty(field) != null) {
                return prop;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
