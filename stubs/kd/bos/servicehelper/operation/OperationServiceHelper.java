/*
 * Stand-in for the host platform: runs an entity's operation without a view.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities,
        OperateOption option) {
        return Operations.execute(entity, operationKey, dataEntities, option);
    }

}
