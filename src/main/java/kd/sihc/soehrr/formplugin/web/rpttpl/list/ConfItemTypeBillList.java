/*
 * BillList whose getEntityType returns the entity type passed to the constructor, and falls back
 * to the inherited type when that was null.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl.list;

import kd.bos.entity.EntityType;
import kd.bos.list.BillList;

/**
 * description: 动态实体型BillList
 */
public class ConfItemTypeBillList extends BillList {
    private EntityType customEntityType;

    public ConfItemTypeBillList(EntityType entityType) {
        this.customEntityType = entityType;
    }

    @Override
    public EntityType getEntityType() {
        super.getEntityType();
        return customEntityType == null ? super.getEntityType() : customEntityType;
    }


}
