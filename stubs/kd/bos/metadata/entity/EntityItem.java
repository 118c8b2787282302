/*
 * Stand-in for the host platform: an item (field) of an entity's metadata.
 */
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private final String key;

    public EntityItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
