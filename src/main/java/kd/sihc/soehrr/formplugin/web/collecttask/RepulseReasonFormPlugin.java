/*
 * Runs the reject-reason dialog for one fill task. When opened with the "repulse" op type, it
 * shows the reason panel and makes rejectreason required; otherwise it hides the panel and the
 * isreject toggle. After a successful "send", it re-reads the task limited to status "B" and then
 * either warns the calling view or runs the "repulse" operation on soehrr_filltask with the
 * entered reason. The "page" parameter picks where notifications and refreshes go:
 * "repulseDetails" means the direct parent view, and any other value means the grandparent view.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * 打回原因插件
 *
 */

public final class RepulseReasonFormPlugin extends SoeAbstractFormPlugin {
    /**
     * Option variable name under which the typed reject reason is handed to the repulse operation.
     */
    private static final String VARIABLE_REJECTREASON = "variable_rejectreason";
    private static final String REJECT_REASON_FLEX = "rejectreasonflex";
    /**
     * Shared service that afterDoOperation uses to re-read the task's current status just before
     * rejecting it.
     */
    private static final FillTaskQueryService fillTaskQueryService = ServiceFactory.getService(FillTaskQueryService.class);

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The opener sets this parameter; a missing value is null and so takes the else branch.
        String paraOpType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        if ("repulse".equals(paraOpType)) {
            this.getView().setVisible(Boolean.TRUE, REJECT_REASON_FLEX);
            FieldEdit fieldEdit = this.getControl("rejectreason");
            // The reason is required only in repulse mode, because afterDoOperation then reads
            // rejectreason and passes its text on to the operation.
            fieldEdit.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, REJECT_REASON_FLEX, "isreject");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }


    /**
     * Reads only the first entry of the change set and shows isrejectflex exactly when the new
     * isreject value is true.
     */
    public void propertyChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        if ("isreject".equals(name)) {
            boolean isReject = (Boolean) evt.getChangeSet()[0].getNewValue();
            this.getView().setVisible(isReject, "isrejectflex");
        }

    }

    /**
     * Acts only after the "send" operation; all other operation keys are ignored.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals(operateKey, "send")) {
            OperationResult operationResult = args.getOperationResult();
            String paraOpType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
            String prompt = this.getView().getFormShowParameter().getCustomParam("Prompt");
            //详情页点击打回跳转页面
            String customParam = this.getView().getFormShowParameter().getCustomParam("page");
            // All three conditions must hold: the send succeeded, the dialog is in repulse mode,
            // and no Prompt parameter was passed. Any non-empty Prompt skips the whole reject
            // step.
            if (operationResult.isSuccess() && "repulse".equals(paraOpType) && HRStringUtils.isEmpty(prompt)) {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Long fillTaskId = formShowParameter.getCustomParam("id");
                // The status list holds only "B", so the query returns the task only while it is
                // in that status, which the warning below calls reported.
                List<String> taskstatus = new ArrayList<>(8);
                taskstatus.add("B");
                DynamicObject[] fillTasks = fillTaskQueryService.queryCertificateById(Collections.singletonList(fillTaskId), taskstatus);
                // An empty result means the task has left status B. The warning is shown on the
                // chosen parent view, and sendFormAction pushes it to that view before returning
                // without rejecting.
                if (fillTasks == null || fillTasks.length == 0) {
                    if ("repulseDetails".equals(customParam)) {
                        this.getView().getParentView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许打回。", "MsgSendPlugin_10", "sihc-soehrr-formplugin"));
                        this.getView().sendFormAction(this.getView().getParentView());
                    } else {
                        this.getView().getParentView().getParentView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许打回。", "MsgSendPlugin_10", "sihc-soehrr-formplugin"));
                        this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    }
                    return;
                }
                OperateOption operateOption = OperateOption.create();
                // The reason travels to the operation as a string option variable rather than as a
                // field on the task object.
                operateOption.setVariableValue(VARIABLE_REJECTREASON, this.getModel().getValue("rejectreason").toString());
                // 详情页打回时使用页面传入的填报任务
                if ("repulseDetails".equals(customParam)) {
                    // On the detail page, the task object passed Base64-serialized in "filltask"
                    // replaces the queried row, but only when both primary keys match as strings.
                    // For example, keys 501 and 501 match, while a null or different object leaves
                    // the queried row in place.
                    DynamicObject pageFillTask = (DynamicObject) SerializationUtils.deSerializeFromBase64(this.getView().getFormShowParameter().getCustomParam("filltask"));
                    if (pageFillTask != null && String.valueOf(fillTasks[0].getPkValue()).equals(String.valueOf(pageFillTask.getPkValue()))) {
                        fillTasks = new DynamicObject[1];
                        fillTasks[0] = pageFillTask;
                    }
                }
                // 打回操作不需要权限
                operateOption.setVariableValue("PERM_IGNORE_CHECKAPP", "true");
                OperationResult repulseResult = OperationServiceHelper.executeOperate("repulse", "soehrr_filltask", fillTasks, operateOption);
                // A refused repulse shows its message here and leaves the dialog open.
                if (!repulseResult.isSuccess()) {
                    this.getView().showErrorNotification(repulseResult.getMessage());
                    return;
                }

                // The success message and close happen only when isreject is false; when it is
                // true, the dialog stays open with no notification.
                Boolean isReject = (Boolean) this.getModel().getValue("isreject");

                if (!isReject) {
                    if ("repulseDetails".equals(customParam)) {
                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("打回成功。", "RepulseReasonFormPlugin_0", "sihc-soehrr-formplugin"));
                        // On the detail path, this dialog's view is refreshed before the parent
                        // receives the pending actions.
                        this.getView().updateView();
                        this.getView().sendFormAction(this.getView().getParentView());
                    } else {
                        this.getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("打回成功。", "RepulseReasonFormPlugin_0", "sihc-soehrr-formplugin"));
                        this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    }
                    // Closing comes last, so the notification has already been sent to the parent
                    // view.
                    this.getView().close();
                }
            }
        }


    }
}
