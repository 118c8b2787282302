/*
 * Stand-in for the host platform: a named property of a dynamic type. refEntity names the entity
 * a basedata field points to; entryType is the row type of an entry or multi-basedata field.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String kind;

    private String refEntity;

    private DynamicObjectType entryType;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** text, long, int, decimal, date, bool, ref, mulref or entry */
    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    @Override
    public String toString() {
        return name;
    }
}
