/*
 * Stand-in for the host platform: a combo (drop-down) field of an entity type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private LocaleString displayName;

    public ComboProp() {
        super(null, "combo", null, null);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
