/*
 * Stand-in for the host platform: the type of an entity.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** A copy of the same class with the same properties; adding to the copy leaves this type as it is. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            EntityType copy = getClass().getConstructor(String.class).newInstance(getName());
            getProperties().forEach(copy::addProperty);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }
}
