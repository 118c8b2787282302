/*
 * Stand-in for the host platform: the change state of a data entity (the properties set since
 * it was created, or since the data model last cleared its changes).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityState {

    private final DynamicObject owner;

    private final Set<String> changed = new LinkedHashSet<>();

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    void changed(String name) {
        changed.add(name);
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> props = new ArrayList<>();
        for (String name : changed) {
            IDataEntityProperty prop = owner.getDynamicObjectType().getProperty(name);
            props.add(prop != null ? prop : new DynamicProperty(name, "text", null, null));
        }
        return props;
    }

    public void setBizChanged(String name, boolean value) {
        if (value) {
            changed.add(name);
        } else {
            changed.remove(name);
        }
    }
}
