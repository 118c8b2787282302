/*
 * Stand-in for the host's HR layer: before save or submit, each HR basedata field that
 * getHRFields names must point to a record that exists and is not disabled; otherwise the
 * operation is cancelled with an error.
 */
package kd.hr.hbp.formplugin.web;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Host;
import kd.bos.host.Values;

public abstract class AbstractHRFieldValidateBillPlugin extends HRDataBaseEdit {

    public abstract Set<String> getHRFields();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String type = ((FormOperate) args.getSource()).getOperateType();
        if (!"save".equals(type) && !"submit".equals(type)) {
            return;
        }
        DynamicObject data = getModel().getDataEntity();
        for (String field : getHRFields()) {
            DynamicProperty prop = data.getDynamicObjectType().getProperty(field);
            Object raw = data.values().get(field);
            if (prop == null || prop.getRefEntity() == null || Values.toLong(raw) == 0L) {
                continue;
            }
            DynamicObject ref = Host.store().find(prop.getRefEntity(), Values.toLong(raw));
            if (ref == null || ref.containsProperty("enable") && "0".equals(ref.getString("enable"))) {
                getView().showErrorNotification(ResManager.loadKDString("“%s”已被禁用或删除，请重新选择。",
                    "AbstractHRFieldValidateBillPlugin_0", "hrmp-hbp-formplugin", field));
                args.setCancel(true);
                return;
            }
        }
    }
}
