/*
 * Stand-in for the host platform: an entity's metadata, one item per field of its type.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class EntityMetadata {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(MainEntityType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            items.add(new EntityItem<>(property.getName()));
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
