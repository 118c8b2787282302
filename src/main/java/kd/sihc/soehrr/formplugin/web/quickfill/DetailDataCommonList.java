/*
 * List plugin for the detail data rows of one fill task, where the task id arrives as the
 * filltaskid custom parameter of the shown form. While the list binds, and again before import or
 * template export, it caches per page id the task, its solution, the report classify, the bill
 * form id and the execution unit name, which the export plugin reads. Import, template export and
 * delete are first checked against the task's state. Delete is replaced by a confirm box whose
 * callback does the actual deletion. A successful import updates the task's fast fill status.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.GzReportService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.soess.SoessUtil;
import kd.sihc.soehrr.formplugin.web.mttalentdetail.MaintainTalentDetailViewCommon;

/**
 * 明细数据信息公共列表
 *
 */
public final class DetailDataCommonList extends HRDataBaseList {

    private static final Log LOG = LogFactory.getLog(DetailDataCommonList.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        // When the form is opened with soehrr_reversecheck set, no filter is added and the list is
        // not limited to a fill task.
        if (!HRObjectUtils.isEmpty(getView().getFormShowParameter().getCustomParam("soehrr_reversecheck"))) {
            return ;
        }
        List<QFilter> qFilters = e.getQFilters();
        Object customParam = this.getView().getFormShowParameter().getCustomParam("filltaskid");
        // The task filter is added only when the parameter is a Long. A string id, for example,
        // leaves the list unfiltered, although confirmCallBack and afterDoOperation parse any
        // non-empty value.
        if (!HRObjectUtils.isEmpty(customParam) && customParam instanceof Long) {
            qFilters.add(new QFilter("filltask", "=", customParam));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The page cache is filled before binding so it is in place before any export starts. Like
        // the filter, this is skipped in the reversecheck mode.
        super.beforeBindData(e);
        if (!HRObjectUtils.isEmpty(getView().getFormShowParameter().getCustomParam("soehrr_reversecheck"))) {
            return ;
        }
        setCache();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        Object customParam = this.getView().getFormShowParameter().getCustomParam("filltaskid");
        // Only import, template export and custom delete are guarded here; every other operation
        // passes through unchanged.
        if ("importdata_hr".equals(operateKey) || "export_from_impttpl_hr".equals(operateKey) || "customdelete".equals(operateKey)) {
            if (!HRObjectUtils.isEmpty(customParam) && customParam instanceof Long) {
                OperateOption option = source.getOption();
                // The task id is passed on as a string in the operation option so the operation
                // itself can read it.
                option.setVariableValue("filltaskid", String.valueOf(customParam));
                source.setOption(option);
                // 判断当前数据填报任务状态是否允许操作
                FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();
                DynamicObject fillTask = fillTaskQueryService.queryFillTaskOrDetail((Long) customParam);
                String billStatus = fillTask.getString("billstatus");
                // Only billstatus A, G or F allows these operations; any other status shows a tip
                // and cancels.
                boolean isEdit = HRStringUtils.equals(billStatus, "A")
                        || HRStringUtils.equals(billStatus, "G")
                        || HRStringUtils.equals(billStatus, "F");
                if (!isEdit) {
                    getView().showTipNotification(ResManager.loadKDString("当前数据填报任务状态已发生变化，不可操作。",
                            "GzReportExport_1", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // 判断当前数据填报任务是否已下发，是否为代报任务
                Long hatchSolution = fillTask.getLong("hatchsolution");
                // A non-zero hatchsolution cancels the operation; only a zero value moves on to
                // the fast fill check.
                if (!hatchSolution.equals(0L)) {
                    getView().showTipNotification(ResManager.loadKDString("抱歉，当前填报单位已进行下发，不允许维护明细数据。",
                            "MaintainTalentDetailPlugin_7", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                    return;
                }
                boolean isInsteadTask = fillTask.getBoolean("isinsteadtask");
                String fastFillStatus = fillTask.getString("fastfillstatus");
                // Fast fill status A or B cancels only when the task is not an instead task; an
                // instead task skips this check.
                if (!isInsteadTask && ("A".equals(fastFillStatus) || "B".equals(fastFillStatus))) {
                    getView().showTipNotification(ResManager.loadKDString("明细数据生成中，请稍后操作。",
                            "FillTaskListPlugin_36", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                    return;
                } else if ("importdata_hr".equals(operateKey) || "export_from_impttpl_hr".equals(operateKey)) {
                    // The cache is rewritten right before import or export so it matches the task
                    // as it is now. Delete does not use it.
                    setCache();
                }
            }
            // This is reached even without a task id, but not after one of the state checks above
            // has returned.
            if ("customdelete".equals(operateKey)) {
                ListSelectedRowCollection selectedRows = getSelectedRows();
                getView().showConfirm(ResManager.loadKDString("删除选中的%s条数据后将无法恢复，确认删除？", "GzReportDelete_0", "sihc-soehrr-formplugin", selectedRows.size()),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                        new ConfirmCallBackListener("deleteentry", this));
                // The standard operation is always cancelled here, and rows are removed in
                // confirmCallBack only if the user confirms.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String resultValue = messageBoxClosedEvent.getResultValue();
        // Only the deleteentry confirm with result Yes acts; any other result leaves the rows
        // untouched.
        if ("deleteentry".equals(callBackId) && "Yes".equals(resultValue)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (!selectedRows.isEmpty()) {
                Object customParam = this.getView().getFormShowParameter().getCustomParam("filltaskid");
                // The task is flagged as modified after fill before its rows are removed, and only
                // when a task id is present.
                if (!HRObjectUtils.isEmpty(customParam)) {
                    long fillTaskId = Long.parseLong(String.valueOf(customParam));
                    FillTaskService fillTaskService = ServiceFactory.getService(FillTaskService.class);
                    fillTaskService.updateIsModifyAfterFills(fillTaskId, true);
                }
                Object[] ids = selectedRows.getPrimaryKeyValues();
                GzReportService service = new GzReportService();
                ListView view = (ListView) getView();
                String entityId = view.getBillFormId();
                // The list's bill form id is mapped through SoessUtil.getEntityByLayout so the
                // delete targets the entity behind the list layout.
                entityId = SoessUtil.getEntityByLayout(entityId);
                LOG.info("DetailDataCommonList Entity Id : {}", entityId);
                service.delete(ids, entityId);
                // The refresh reloads the list so the deleted rows are gone before the success tip
                // appears.
                getView().invokeOperation("refresh");
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "GzReportDelete_1", "sihc-soehrr-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs only for a successful import; a null operation result counts as a failure, and the
        // fast fill status is then left as it was.
        if ("importdata_hr".equals(operateKey) && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Object customParam = this.getView().getFormShowParameter().getCustomParam("filltaskid");
            if (!HRObjectUtils.isEmpty(customParam)) {
                long fillTaskId = Long.parseLong(String.valueOf(customParam));
                FillTaskService fillTaskService = ServiceFactory.getService(FillTaskService.class);
                fillTaskService.setFastFillStatusPullFinish(fillTaskId);
            }
        }
    }

    /**
     * Writes two entries into the shared distributed cache, both keyed by page id. The first is a
     * map of filltask, collecttask (taken from the task's solution), reportclassify and entityId.
     * The second is the execution unit name under gzreport_exeunit plus page id, which
     * GzReportExportEdit reads and then removes when it builds the export file name.
     */
    private void setCache() {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(4);
        Long fillTaskId = MaintainTalentDetailViewCommon.getFillTaskId(this.getView());
        // A task id of 0 leaves the cache untouched, so neither the map nor the unit name is
        // written for this page.
        if (fillTaskId != 0L) {
            map.put("filltask", String.valueOf(fillTaskId));
            DynamicObject fillTask = ServiceFactory.getService(FillTaskQueryService.class)
                    .queryFillTaskOrDetail(fillTaskId);
            map.put("collecttask", String.valueOf(fillTask.getLong("solution")));
            map.put("reportclassify", String.valueOf(MaintainTalentDetailViewCommon.getReportClassifyId(this.getView())));
            map.put("entityId", ((ListView)getView()).getBillFormId());
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            cache.put("gzreport_" + this.getView().getPageId(), map);
            cache.put("gzreport_exeunit" + this.getView().getPageId(), fillTask.getDynamicObject("exeunit").getString("name"));
        }
    }
}
