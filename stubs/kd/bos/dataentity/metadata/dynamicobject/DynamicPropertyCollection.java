/*
 * Stand-in for the host platform: the properties of a dynamic type, in order, found by name too.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public DynamicPropertyCollection(Collection<? extends IDataEntityProperty> properties) {
        super(properties);
    }

    public boolean containsKey(String name) {
        return stream().anyMatch(p -> p.getName().equals(name));
    }
}
