/*
 * Helper for detail data that resolves a bill form id to its entity name.
 */
package kd.sihc.soehrr.common.soess;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 明细数据公共方法
 */
public final class SoessUtil {

    private SoessUtil() {
    }

    /**
     * 列表的单据布局对应的实体编码；布局即实体时原样返回
     */
    public static String getEntityByLayout(String billFormId) {
        // Builds an empty dynamic object only to read its data entity type name; nothing is saved.
        return BusinessDataServiceHelper.newDynamicObject(billFormId).getDataEntityType().getName();
    }
}
