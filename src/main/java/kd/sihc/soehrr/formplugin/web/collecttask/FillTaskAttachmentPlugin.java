/*
 * Shows, read-only, the attachments of the collect task that the parent view's data points to
 * through its solution field. New data switches the view to view status. After binding, the
 * soehrr_collecttask attachments of panel attachmentpanelap for that id are loaded. Their visible
 * entries are set to 1001, then the list is pushed to the client and bound to the local attachment
 * control.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 采集任务下发单位，附件从父窗口的采集任务中获取
 */
public final class FillTaskAttachmentPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void afterBindData(EventObject e) {
        AttachmentPanel attachmentPanel = this.getControl("attachment");
        // The data comes from the parent view's model, not from this form's own model.
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
        // 父窗口数据不合法，不取数据
        if (Objects.isNull(dataEntity) || !dataEntity.containsProperty("solution")) {
            return;
        }
        // 获取父窗口任务id
        Long solutionId = dataEntity.getLong("solution");
        // A solution value of 0 stops here and leaves the panel unbound.
        if (solutionId == 0L) {
            return;
        }
        List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper
            .getAttachments("soehrr_collecttask", solutionId, "attachmentpanelap");
        if (!attachmentDatas.isEmpty()) {
            for (Map<String, Object> attachmentMap : attachmentDatas) {
                attachmentMap.put("visible", "1001");
            }
            ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
            clientViewProxy.setFieldProperty("attachment", "v", attachmentDatas);
        }
        // bindData runs even for an empty list, while the client property v is set only when
        // attachments exist.
        attachmentPanel.bindData(attachmentDatas);
    }
}
