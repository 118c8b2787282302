/*
 * Controls the summary-report list for one collect task, whose id arrives as the custom parameter
 * "collectTaskId". It limits the list to that task while widening the main-org filter, and it
 * shows toolbar items based on task status, configuration and the isRoot flag. It fills the
 * sumorgstext column with the unit names behind each report's fill tasks and opens a report's
 * detail tab from its number link after permission and status checks. For "gzwdatacheck", it
 * passes the task id to the operation, then runs a validator class named by a system parameter and
 * shows the failures in a modal form through the page cache.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.sdk.sihc.soehrr.business.extpoint.IGzxcDataValidateService;
import kd.sdk.sihc.soehrr.common.model.ReportXcDataValiResult;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;
import kd.sihc.soehrr.business.queryservice.SummaryReportQueryHelper;
import kd.sihc.soehrr.common.gzxc.DataValiConstant;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 汇总报表列表插件
 */
public final class SumReportListPlugin extends HRDynamicListBasePlugin {
    /**
     * Bound to soehrr_sumreports; used to load the focused report when its number link is clicked.
     */
    private static final HRBaseServiceHelper summaryReport = new HRBaseServiceHelper("soehrr_sumreports");
    private static final SummaryReportQueryHelper SUMMARYREPORTQUERYHELPER = ServiceFactory.getService(SummaryReportQueryHelper.class);
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE = ServiceFactory.getService(FillTaskQueryService.class);
    private static final Log LOG = LogFactory.getLog(SumReportListPlugin.class);


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object customParam = this.getView().getFormShowParameter().getCustomParam("collectTaskId");
        // The field list includes taskfillobjs.rpttpl so the template check below can run without
        // another query.
        DynamicObject collectTask = CollectTaskService.ins().getCollectInfo((Long) customParam, "status,idlinks,,taskfillobjs.rpttpl");
        // True only for collect-task status "B" or "C".
        boolean inProgress = Lists.newArrayList("B", "C").contains(collectTask.getString("status"));
        this.getView().setVisible(inProgress, "baritemap2");
        // Looks for a fill object whose report template id equals DataValiConstant.incomeTplId.
        Optional<DynamicObject> incomeTplFillObj = collectTask.getDynamicObjectCollection("taskfillobjs").stream().filter(t -> t.getLong("rpttpl.id") == DataValiConstant.incomeTplId).findFirst();
        // gzwdatacheck is shown only when all four conditions hold: idlinks equals the task's own
        // id as text (id 100 needs idlinks "100"), the data-check config is on, the template is
        // present, and the status is B or C.
        boolean showDataCheck = String.valueOf(customParam).equals(collectTask.getString("idlinks")) && QuickFillConfigQueryService.getDatavali() && incomeTplFillObj.isPresent() && inProgress;
        this.getView().setVisible(showDataCheck, "gzwdatacheck");
        Boolean isRoot = this.getView().getFormShowParameter().getCustomParam("isRoot");
        // baritemap2 shows only for a root task whose status is B or C.
        this.getView().setVisible(inProgress && Boolean.TRUE.equals(isRoot), "baritemap2");
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);

        Object customParam = this.getView().getFormShowParameter().getCustomParam("collectTaskId");
        Object type = this.getView().getFormShowParameter().getCustomParam("type");
        // The task filter applies only when a task id is given and no "type" parameter is present.
        if (customParam != null && type == null) {
//            获取列表主组织过滤对象
            QFilter mainOrgQFilter = event.getMainOrgQFilter();

            if (mainOrgQFilter != null) {
//                放宽主组织过滤，同时包含当前登录组织以外的组织
                long orgId = RequestContext.get().getOrgId();
                // OR-ing with org != current org means rows from every other org pass. Rows of the
                // current org still need the original filter.
                event.setMainOrgQFilter(mainOrgQFilter.or("org", "!=", orgId));
            }
            // Limits the list to summary reports of this collect task.
            event.getQFilters().add(new QFilter("collecttask", "=", customParam));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Both operations receive the collect-task id and the check-right app id as option
        // variables.
        if ("setfinalvarsion".equals(key) || "gzwdatacheck".equals(key)) {
            String collectTaskId;

            // The parameter can be a String or a Long. The String cast is tried first, and a
            // ClassCastException falls back to converting the Long to text; a null passes the
            // String cast and stays null.
            try {
                collectTaskId = this.getView().getFormShowParameter().getCustomParam("collectTaskId");
            } catch (ClassCastException ex) {
                Long collectTaskIdLong = this.getView().getFormShowParameter().getCustomParam("collectTaskId");
                collectTaskId = String.valueOf(collectTaskIdLong);
            }

            OperateOption option = formOperate.getOption();
            option.setVariableValue("collectTaskId", collectTaskId);
            option.setVariableValue("checkRightAppId", this.getView().getFormShowParameter().getCheckRightAppId());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(operateKey, "setfinalvarsion")) {
            // Reloads the list so the effect of setfinalvarsion is shown.
            this.getView().updateView();
        } else if ("gzwdatacheck".equals(operateKey)) {
            // The check runs for the report in the focused row, whose primary key is cast to Long.
            showDataValiForm((Long) getFocusRowPkId());
        }
    }

    @Override
    public void packageData(PackageDataEvent dataEvent) {
        super.packageData(dataEvent);
        // Called for each cell; only the sumorgstext column is reformatted.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) dataEvent.getSource();
        String key = columnDesc.getKey();
        if (HRStringUtils.equals(key, "sumorgstext")) {
            // Each row loads its report and then that report's fill tasks, so there are two
            // queries per displayed row.
            DynamicObject sumReports = SUMMARYREPORTQUERYHELPER.loadSumReportsById(dataEvent.getRowData().getLong("id"));
            DynamicObject[] taskList = FILL_TASK_QUERY_SERVICE
                    .queryFillTasks(sumReports.getDynamicObjectCollection("entryentity").stream().map(item -> item.getLong("filltask")).toArray());
            List<String> orgNames = new ArrayList<>(taskList.length);
            for (DynamicObject task : taskList) {
                // The substituted unit wins over the executing unit. Two tasks, one with
                // insteadunit A and one with only exeunit B, give "A；B", joined with a full-width
                // semicolon.
                if (Objects.nonNull(task.get("insteadunit"))) {
//                    被代填单位
                    orgNames.add(task.getLocaleString("insteadunit.name").getLocaleValue());
                } else {
//                    执行单位
                    orgNames.add(task.getLocaleString("exeunit.name").getLocaleValue());
                }
            }
            dataEvent.setFormatValue(String.join("；", orgNames));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Long id = (Long) list.getFocusRowPkId();
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        Long collectTaskId = this.getView().getFormShowParameter().getCustomParam("collectTaskId");
        // The permission check runs before the field name is examined, so clicking any link
        // without permission is cancelled with an error.
        if (!CollectTaskService.ins().checkPerm(collectTaskId, this.getView())) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“数据采集任务”的“汇总”权限，请联系管理员。", "SumReportListPlugin_1", "sihc-soehrr-formplugin"));
            args.setCancel(true);
            return;
        }
        if (HRStringUtils.equals(fieldName, "number")) {
            // The default link action is cancelled, and the report is opened in a new main tab
            // below instead.
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            DynamicObject summaryReportInfo = summaryReport.loadOne(listView.getFocusRowPkId());
            // Reports with sumstatus "1" are blocked from viewing, and a tip is shown.
            if (HRStringUtils.equals("1", summaryReportInfo.getString("sumstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“生效中”的汇总数据允许查看。", "SumReportListPlugin_6", "sihc-soehrr-formplugin"));
                return;
            }
            DynamicObjectCollection entries = summaryReportInfo.getDynamicObjectCollection("entryentity");
            List<Long> fillTaskIdList = new ArrayList<>();
            for (DynamicObject entry:entries) {
                // Each filltask value is read as text and parsed to Long for the fillTaskIds
                // parameter.
                fillTaskIdList.add(Long.valueOf(entry.getString("filltask")));
            }
            final BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Collect tasks with reporttype "1" open the soehrr_sumlargedetail form; all others
            // open soehrr_sumreports.
            String formId = "1".equals(summaryReportInfo.getString("collecttask.reporttype")) ? "soehrr_sumlargedetail" : "soehrr_sumreports";
            billShowParameter.setFormId(formId);
            billShowParameter.setPkId(id);
            billShowParameter.setBillStatus(BillOperationStatus.AUDIT);
            // The page id is built from the list page id, "number" and the report's key, so it is
            // fixed for each report.
            billShowParameter.setPageId(listView.getPageId() + "number" + listView.getFocusRowPkId().toString());
            billShowParameter.setCustomParam("collectTaskId",formShowParameter.getCustomParam("collectTaskId"));
            billShowParameter.setCustomParam("fillTaskIds",fillTaskIdList);
            billShowParameter.setCustomParam("fromBillListHyperLinkClick","fromBillListHyperLinkClick");
            getView().showForm(billShowParameter);
        }
    }

    /**
     * Runs the external validator on one summary report and reports the outcome. Depending on the
     * results, it shows a failure, a tip, a success, or the sorted failures in a modal form.
     */
    private void showDataValiForm(Long sumReportId) {
        // Starts empty so that a disabled or unconfigured validator ends in the "check failed"
        // message below.
        List<ReportXcDataValiResult> reportXcDataValiResults = Lists.newArrayListWithCapacity(0);
        try {
            Pair<Boolean, String> datavaliParm = new SystemParamExternalService().getDatavaliParm();
            // The validator runs only when the parameter flag is true and a class name is set.
            if (datavaliParm.getLeft() && HRStringUtils.isNotEmpty(datavaliParm.getRight())) {
                LOG.info(" DataValiService.dataVali plugin {} ", datavaliParm.getRight());
                // 秒表
                StopWatch stopWatch = new StopWatch();
                stopWatch.start();
                // The class is loaded by name and created with newInstance, so it needs an
                // accessible no-arg constructor and must implement IGzxcDataValidateService. Any
                // exception here, including a failed cast, shows an error and stops.
                Class<?> validatorClass = Class.forName(datavaliParm.getRight());
                IGzxcDataValidateService dataValiService = (IGzxcDataValidateService) validatorClass.newInstance();
                reportXcDataValiResults = dataValiService.dataVali4SumReport(sumReportId);
                stopWatch.stop();
                LOG.info(" DataValiService.dataVali plugin: {},cost :{}s ", datavaliParm.getRight(), stopWatch.getTime(TimeUnit.SECONDS));
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("校核失败。", "FillTaskPlugin_100", "sihc-soehrr-business"));
            LOG.error(" DataValiService.dataVali error: ", e);
            return;
        }
        if (reportXcDataValiResults.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("校核失败。", "FillTaskPlugin_100", "sihc-soehrr-formplugin"));
            return;
        }
        // A single failed result with error level "-1" is shown as a tip using its own message.
        if (reportXcDataValiResults.size() == 1 && (!reportXcDataValiResults.get(0).isSuccess()) && "-1".equals(reportXcDataValiResults.get(0).getErrorLevel())) {
            this.getView().showTipNotification(reportXcDataValiResults.get(0).getError());
            return;
        }
        // Up to three results that all succeed count as a pass. For example, four successful
        // results fall through to the filter below.
        if (reportXcDataValiResults.size() <= 3 && reportXcDataValiResults.stream().allMatch(ReportXcDataValiResult::isSuccess)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("校核通过。", "FillTaskPlugin_1", "sihc-soehrr-formplugin"));
            return;
        }

        // Only failures are kept, ordered by sheet name and then by row number.
        List<ReportXcDataValiResult> orderReportXcDataValiResults = reportXcDataValiResults.stream().filter((reportXcDataValiResult) -> {
            return !reportXcDataValiResult.isSuccess();
        }).sorted(Comparator.comparing(ReportXcDataValiResult::getSheetName).thenComparingInt(ReportXcDataValiResult::getRow)).collect(Collectors.toList());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("soehrr_gzwvalidatorresult");
        // Results are capped at the first 10000 failures; the sublist is copied into a new
        // ArrayList.
        if (orderReportXcDataValiResults.size() > 10000) {
            orderReportXcDataValiResults = new ArrayList<>(orderReportXcDataValiResults.subList(0, 10000));
        }

        String result = JSONArray.toJSONString(orderReportXcDataValiResults);
        // The JSON is stored in this list's page cache under "gzwcheckresult" before the modal
        // result form opens.
        this.getPageCache().putBigObject("gzwcheckresult", result);
        this.getView().showForm(formShowParameter);
    }
}
