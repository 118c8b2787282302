/*
 * Stand-in for the host platform: runs an operation on data entities. The type comes from the
 * entity's form definition: the standard types change the store as their names say; a class name
 * runs that operation service plugin; anything else does nothing. A {type, plugin} definition runs
 * the standard type, then the plugin.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;

public final class Operations {

    private Operations() {
    }

    public static String type(String entity, String opKey) {
        return FormMeta.get(entity).operation(opKey).getString("type");
    }

    public static String name(String entity, String opKey) {
        JSONObject def = FormMeta.get(entity).operation(opKey);
        return def.getString("name") != null ? def.getString("name") : opKey;
    }

    public static OperationResult execute(String entity, String opKey, DynamicObject[] dataEntities, OperateOption option) {
        String type = type(entity, opKey);
        OperationResult result = new OperationResult();
        List<Object> ids = new ArrayList<>();
        try {
            for (DynamicObject dataEntity : dataEntities) {
                switch (type) {
                    case "save":
                        Host.store().save(dataEntity);
                        break;
                    case "submit":
                        setStatus(dataEntity, "B");
                        break;
                    case "unsubmit":
                    case "unaudit":
                        setStatus(dataEntity, "A");
                        break;
                    case "audit":
                        setStatus(dataEntity, "C");
                        break;
                    case "enable":
                    case "disable":
                        dataEntity.set("enable", "enable".equals(type) ? "1" : "0");
                        Host.store().save(dataEntity);
                        break;
                    case "delete":
                        Host.store().delete(entity, dataEntity.getPkValue());
                        break;
                    default:
                        break;
                }
            }
            String pluginClass = type.contains(".") ? type : FormMeta.get(entity).operation(opKey).getString("plugin");
            if (pluginClass != null) {
                // Only init and beginOperationTransaction run here, once for all entities; the
                // platform also runs validators and the plugin's other phases, such as
                // endOperationTransaction.
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(pluginClass)
                    .getDeclaredConstructor().newInstance();
                plugin.init(option == null ? OperateOption.create() : option);
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities));
            }
            for (DynamicObject dataEntity : dataEntities) {
                ids.add(dataEntity.getPkValue());
            }
        } catch (KDBizException e) {
            // A business exception leaves in place the store changes the loop above already made,
            // where the platform would roll the transaction back.
            result.addError(e.getMessage(), null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation " + opKey + " of " + entity + ": " + e, e);
        }
        if (result.isSuccess()) {
            result.setSuccessPkIds(ids);
        }
        Host.print("[op] " + opKey + " " + entity + " " + Values.show(ids)
            + (result.isSuccess() ? " ok" : " failed: " + result.getMessage())
            + (option == null || option.getVariables().isEmpty() ? "" : " " + Values.show(option.getVariables())));
        return result;
    }

    private static void setStatus(DynamicObject dataEntity, String status) {
        if (dataEntity.containsProperty("billstatus")) {
            dataEntity.set("billstatus", status);
        }
        Host.store().save(dataEntity);
    }
}
