/*
 * Stand-in for the host platform: the type of a bill (the stand-in's entities are all bills).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BillEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    /** The fields by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach(p -> fields.put(p.getName(), p));
        return fields;
    }
}
