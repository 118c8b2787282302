/*
 * Small working replacement of the sibling app (soebs): marks properties of a data entity as not
 * changed by the user, so that setting them by code does not count as an unsaved change.
 */
package kd.sihc.soebs.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class FormBizChangeUtils {

    private FormBizChangeUtils() {
    }

    public static void setBizChanged(DynamicObject dataEntity, String[] properties) {
        for (String property : properties) {
            dataEntity.getDataEntityState().setBizChanged(property, false);
        }
    }
}
