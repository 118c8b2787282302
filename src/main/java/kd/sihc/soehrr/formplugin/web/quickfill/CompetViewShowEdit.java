/*
 * Shows the competition entries of one record in a grid and lets the user delete selected entries.
 * afterCreateNewData loads the rows for the id passed in the show parameter and stores the fill
 * task id in the page cache. beforeDoOperation checks that fill task before a deleteentry
 * operation and asks for confirmation. confirmCallBack performs the deletion once the user
 * confirms. The cached filltask value is the shared state that links these steps.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.GzReportService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.GzReportQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 参赛信息查看页面
 *
 */
public final class CompetViewShowEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Long id = this.getView().getFormShowParameter().getCustomParam("id");
        GzReportQueryService service = ServiceFactory.getService(GzReportQueryService.class);
        DynamicObjectCollection dynamicObjects = service.queryCompeteEntityById(id);
        if (!dynamicObjects.isEmpty()) {
            // Only the first row's fill task is cached. The delete checks and the modified flag
            // later rely on it.
            this.getPageCache().put("filltask", String.valueOf(dynamicObjects.get(0).getLong("filltask")));
        }
        // A first row whose competeentity.id is 0 ends loading early, after the fill task is
        // cached but before any row is added, so the grid stays empty.
        if (!dynamicObjects.isEmpty() && dynamicObjects.get(0).getLong("competeentity.id") == 0L) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject competeRow : dynamicObjects) {
            DynamicObject newRow = entryEntity.addNew();
            newRow.set("name", competeRow.getString("name"));
            newRow.set("number", competeRow.getString("number"));
            newRow.set("competeproject", competeRow.getString("competeentity.competeproject"));
            newRow.set("competecategory", competeRow.getString("competeentity.competecategory"));
            newRow.set("competeaward", competeRow.getString("competeentity.competeaward"));
            // entryid keeps the competition entry id, which confirmCallBack reads back as a long
            // to delete the matching records.
            newRow.set("entryid", competeRow.getString("competeentity.id"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate operate = (AbstractOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        // Every deleteentry is cancelled here. The real delete runs only in confirmCallBack, after
        // the user answers the dialog.
        if ("deleteentry".equals(operateKey)) {
            FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();
            Long fillTaskId = Long.valueOf(this.getPageCache().get("filltask"));
            DynamicObject fillTask = fillTaskQueryService.queryFillTaskOrDetail(fillTaskId);
            String billStatus = fillTask.getString("billstatus");
            // Deleting is allowed only while the fill task's billstatus is A, G or F; any other
            // status cancels with a tip.
            boolean isEdit = HRStringUtils.equals(billStatus, "A") || HRStringUtils.equals(billStatus, "G") || HRStringUtils.equals(billStatus, "F");
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("当前数据填报任务状态已发生变化，不可操作。", "GzReportExport_1", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
            Long hatchSolution = fillTask.getLong("hatchsolution");
            // A non-zero hatchsolution also blocks the delete.
            if (!hatchSolution.equals(0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("抱歉，当前填报单位已进行下发，不允许维护明细数据。", "MaintainTalentDetailPlugin_7", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // The dialog shows the number of selected rows. Its callback id deleteentry is what
            // confirmCallBack matches.
            this.getView().showConfirm(ResManager.loadKDString("删除选中的%s条数据后将无法恢复，确认删除？", "GzReportDelete_0", "sihc-soehrr-formplugin", entryGrid.getSelectRows().length), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("deleteentry", this));
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        final String resultValue = messageBoxClosedEvent.getResultValue();
        // Only a Yes answer to the deleteentry dialog deletes; any other answer leaves the data
        // unchanged.
        if ("deleteentry".equals(callBackId) && "Yes".equals(resultValue)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With no row selected, nothing is deleted and no message is shown.
            if (ArrayUtils.isNotEmpty(selectRows)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                List<Long> entryIds = Lists.newArrayListWithCapacity(selectRows.length);
                for (int selectRow : selectRows) {
                    // Selected row indexes point into the entry collection. For example, selecting
                    // rows 0 and 2 collects the entryid of the first and third rows.
                    entryIds.add(entryEntity.get(selectRow).getLong("entryid"));
                }
                GzReportService service = ServiceFactory.getService(GzReportService.class);
                // On a false result an error is shown and the flow stops, so the fill task is not
                // marked and the view is not refreshed.
                final boolean deleted = service.deleteCompeteEntityById(entryIds);
                if (!deleted) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CollectTaskPlugin_18", "sihc-soehrr-formplugin"));
                    return;
                }
                // After a successful delete, the cached fill task is flagged as modified after
                // filling.
                if (StringUtils.isNotEmpty(this.getPageCache().get("filltask"))) {
                    final String fillTaskId = this.getPageCache().get("filltask");
                    FillTaskService fillTaskService = ServiceFactory.getService(FillTaskService.class);
                    fillTaskService.updateIsModifyAfterFill(Long.parseLong(fillTaskId), true);
                }
                // refresh reloads the grid so the deleted rows disappear before the success
                // message.
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "GzReportDelete_1", "sihc-soehrr-formplugin"));
            }
        }
    }

}
