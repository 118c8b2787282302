/*
 * Form logic for the collect-task edit page, called from a form plugin that passes its view,
 * events and itself. The central data is the taskfillobjs entry, one row per report template with
 * its period type and fill units. That entry is rebuilt from the report classify (optionally
 * filtered by report type), extended through the add-report and batch-setting dialogs, and
 * summarised into exeunits by filterFillUnit. When the form already has rows, changing the
 * classify, report type, disunit or large-detail flag only records a value in the page cache and
 * opens a Yes/No confirm whose callback id goes to the plugin. A page-cache flag of "cancel" makes
 * the next such handler skip once. Dialogs return through the close callbacks fillunits, addreport
 * and batchsetting.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.application.external.ManageOrgExternalService;

/**
 * 采集任务表单服务：编辑表单的初始化、F7、填报对象分录（taskfillobjs）的维护、字段变更的确认与发布前确认
 */
public class CollectTaskFormService {

    private static final String PROJECT = "sihc-soehrr-business";

    private static final String ENTRY = "taskfillobjs";

    /**
     * The only keys of the batch-setting result that are applied to the selected rows.
     */
    private static final String[] BATCH_FIELDS = {"fillunits", "periodtype", "belongperiod", "datastarttime",
        "dataendtime"};

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    private static final HRBaseServiceHelper RPT_TPL_HELPER = new HRBaseServiceHelper("soehrr_rpttpl");

    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorghr");

    /**
     * 新增时的组织：所属组织取入参 orgid（无则取当前用户的第一个 HR 业务单元）；由填报任务下发时，
     * 下发单位为该填报任务的执行单位，报表分类沿用上级采集任务的
     */
    public void initBelowOrg(IFormView view) {
        IDataModel model = view.getModel();
        FormShowParameter parameter = view.getFormShowParameter();
        // The orgid custom parameter takes priority, then the user's first HR business unit; with
        // neither, org stays unset.
        Object orgId = parameter.getCustomParam("orgid");
        if (orgId == null) {
            DynamicObject hrBu = ManageOrgExternalService.getCurrentUserFirstHrBu();
            orgId = hrBu == null ? null : hrBu.getPkValue();
        }
        if (orgId != null) {
            model.setValue("org", orgId);
        }
        Object fillTaskId = parameter.getCustomParam("filltask");
        // disunit and reportclassify are prefilled only when the form was opened with a filltask
        // parameter and that fill task exists.
        DynamicObject fillTask = fillTaskId == null ? null : FILL_TASK_HELPER.loadSingle(fillTaskId);
        if (fillTask != null) {
            model.setValue("disunit", fillTask.getDynamicObject("exeunit"));
            // The fill task's solution field holds the id of its parent collect task, whose report
            // classify is copied.
            DynamicObject parentTask = new HRBaseServiceHelper("soehrr_collecttask").loadSingle(fillTask.getLong("solution"));
            if (parentTask != null) {
                model.setValue("reportclassify", parentTask.getDynamicObject("reportclassify"));
            }
        }
    }

    /**
     * 编辑时赋初值：年度为空时取当年
     */
    public void setDate(IDataModel model) {
        // Setting the year between beginInit and endInit records it as initial data rather than as
        // a user edit.
        if (model.getValue("year") == null || String.valueOf(model.getValue("year")).isEmpty()) {
            model.beginInit();
            model.setValue("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            model.endInit();
        }
    }

    /**
     * 结束时间不早于开始时间（无开始时间时不早于今天）
     */
    public void endTimeHandler(IFormView view) {
        Date startTime = (Date) view.getModel().getValue("starttime");
        DateTimeEdit endTime = view.getControl("endtime");
        // This only limits the date picker; endTimeChangeHandler separately checks the value that
        // is actually entered.
        endTime.setMinDate(startTime == null ? new Date() : startTime);
    }

    /**
     * 由填报任务下发的采集任务：下发单位、报表分类沿用上级，不可改，也不能全级次下发
     */
    public void setFieldVisable(IFormView view) {
        if (view.getFormShowParameter().getCustomParam("filltask") != null) {
            view.setEnable(Boolean.FALSE, "disunit", "reportclassify");
            view.setVisible(Boolean.FALSE, "issuefillunitlevel");
        }
    }

    /**
     * 年度下拉：明年及之前的五年
     */
    public void setYearComboItems(IFormView view) {
        // If the current year is Y, the items run from Y+1 down to Y-4, six in total, newest
        // first.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        List<ComboItem> items = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            String value = String.valueOf(year - i);
            items.add(new ComboItem(new LocaleString(value), value));
        }
        ComboEdit yearEdit = view.getControl("year");
        yearEdit.setComboItems(items);
    }

    /**
     * 快速填报字段：报表分类系统取数时才显示
     */
    public void setFastAutoFillVisible(IFormView view) {
        view.setVisible(isSysGetData(view), "isfastautofill");
    }

    private static boolean isSysGetData(IFormView view) {
        DynamicObject reportClassify = (DynamicObject) view.getModel().getValue("reportclassify");
        return reportClassify != null && reportClassify.getBoolean("issysgetdata");
    }

    /**
     * 填报单位：不用默认 F7，打开下发单位及其下级的多选列表，选择结果写回当前行（关闭回调 fillunits）
     */
    public void setFillUnitsShowParameter(BeforeF7SelectEvent evt, IFormPlugin plugin, IFormView view) {
        // Cancelling suppresses the default F7 so that the filtered list below is shown instead.
        evt.setCancel(true);
        DynamicObject disUnit = (DynamicObject) view.getModel().getValue("disunit");
        if (disUnit == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择“下发单位”。", "CollectTaskFormService_0", PROJECT));
            return;
        }
        // The close callback does not receive the row, so it is saved here and read back by
        // fillUnitsCloseCallBackHandler.
        view.getPageCache().put("fillunitsrow", String.valueOf(evt.getRow()));
        Set<Long> units = new LinkedHashSet<>();
        units.add(disUnit.getLong("id"));
        // Expands one level per pass by querying orgs whose parentorg is in the set, and stops
        // when a pass adds nothing. For disunit D with child C and grandchild G, the set grows
        // {D}, {D,C}, {D,C,G}, and the third pass adds nothing.
        for (int size = 0; size != units.size(); ) {
            size = units.size();
            for (DynamicObject unit : ADMIN_ORG_HELPER.query("id", new QFilter("parentorg", "in", units).toArray())) {
                units.add(unit.getLong("id"));
            }
        }
        ListShowParameter parameter = ShowFormHelper.createShowListForm("haos_adminorghr", true);
        // The list is limited to exactly this set, which includes the disunit itself.
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", units));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "fillunits"));
        view.showForm(parameter);
    }

    /**
     * 添加报表：报表分类下、任务报表类型的报表模板多选列表（关闭回调 addreport）
     */
    public void openAddReportF7(IFormPlugin plugin, IFormView view) {
        DynamicObject reportClassify = (DynamicObject) view.getModel().getValue("reportclassify");
        ListShowParameter parameter = ShowFormHelper.createShowListForm("soehrr_rpttpl", true);
        // When reporttype is empty, templates are filtered by classify alone.
        parameter.getListFilterParameter().setFilter(rptTplFilter(reportClassify, view.getModel().getValue("reporttype")));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "addreport"));
        view.showForm(parameter);
    }

    /**
     * 批量设置选中的填报对象（关闭回调 batchsetting）
     */
    public void openBatchSetting(IFormPlugin plugin, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_batchsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "batchsetting"));
        view.showForm(parameter);
    }

    /**
     * 字段提示：有值时清除提示
     */
    public FieldTip getFieldTip(String message, String fieldKey, boolean success) {
        // Key and level are always the same; on success the message is empty, which clears the tip
        // for fieldKey.
        return new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, fieldKey,
            success ? "" : message);
    }

    /**
     * 全部填报对象的填报单位，并写入执行单位（exeunits）
     */
    public Set<Long> filterFillUnit(IDataModel model) {
        // LinkedHashSet removes units shared by several rows while keeping the order in which they
        // first appear.
        Set<Long> fillUnits = new LinkedHashSet<>();
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            for (DynamicObject unit : row.getDynamicObjectCollection("fillunits")) {
                // Fill units are a multi-basedata collection; each element's fbasedataid holds the
                // org itself.
                DynamicObject fillUnit = unit.getDynamicObject("fbasedataid");
                if (fillUnit != null) {
                    fillUnits.add(fillUnit.getLong("id"));
                }
            }
        }
        // Rewritten on every call, so exeunits always reflects the current entry rows.
        model.setValue("exeunits", fillUnits.toArray());
        return fillUnits;
    }

    /**
     * 发布前确认：由填报任务下发的采集任务（填报任务 id 为入参，或列表上选中任务的 hatchsolution 指向它）先确认，
     * 记下填报任务 id（页面缓存 fillTaskId），弹出确认框 collectTaskForm 并取消本次操作；确认后（页面缓存 is_confirm）放行一次
     */
    public void fillTaskPublishHandle(Long fillTaskId, IFormView view, BeforeDoOperationEventArgs args) {
        IPageCache pageCache = view.getPageCache();
        // When is_confirm is "1", the marker is removed and the operation runs without a prompt,
        // so one confirmation lets exactly one operation through.
        if ("1".equals(pageCache.get("is_confirm"))) {
            pageCache.remove("is_confirm");
            return;
        }
        // In a list view, the key of the first selected row is used; in a form, the key of the
        // current entity.
        Object collectTaskId = view instanceof IListView ? args.getListSelectedData().getPrimaryKeyValues()[0]
            : view.getModel().getDataEntity().getPkValue();
        // Without an explicit fillTaskId, the fill task whose hatchsolution equals this collect
        // task is used. The "!= 0" condition stops a collect-task id of 0 from matching fill tasks
        // whose hatchsolution is 0.
        DynamicObject fillTask = fillTaskId != null ? FILL_TASK_HELPER.queryOne("id,name", fillTaskId)
            : FILL_TASK_HELPER.queryOne("id,name", new QFilter("hatchsolution", "=", collectTaskId).and("hatchsolution", "!=", 0L));
        if (fillTask == null) {
            return;
        }
        // Saved so that the confirm callback can tell which fill task the publish relates to.
        pageCache.put("fillTaskId", String.valueOf(fillTask.getPkValue()));
        view.showConfirm(ResManager.loadKDString("该任务由填报任务“%s”下发，发布后将向下级单位下发填报任务，确定发布？",
            "CollectTaskFormService_1", PROJECT, fillTask.getString("name")), MessageBoxOptions.YesNo,
            new ConfirmCallBackListener("collectTaskForm"));
        // This run is cancelled; after Yes, the operation has to run again, and is_confirm then
        // lets it pass.
        args.setCancel(true);
    }

    /**
     * 全级次发布页面
     */
    public void openAllLevelTaskPubShowForm(IFormView view, boolean before, boolean isMsg, Long collectTaskId,
        String taskName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_allleveltaskpub");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("id", collectTaskId);
        parameter.setCustomParam("name", taskName);
        parameter.setCustomParam("ismsg", isMsg);
        // before true opens the page as a direct publish, false as a timed publish.
        parameter.setCustomParam("parameteroptype", before ? "publish" : "timed_publish");
        view.showForm(parameter);
    }

    /**
     * 按报表分类的报表模板重建填报对象；报表类型变更时只取该类型的模板
     *
     * @param changeField 引起重建的字段：reportclassify 或 reporttype
     */
    public void fillTaskSetting(DynamicObject reportClassify, IFormView view, String changeField) {
        IDataModel model = view.getModel();
        // Existing rows are deleted even when reportClassify is null, which leaves the entry
        // empty.
        model.deleteEntryData(ENTRY);
        if (reportClassify != null) {
            // The report type narrows the templates only when the change came from reporttype. A
            // classify change loads every type even if reporttype already has a value.
            QFilter filter = rptTplFilter(reportClassify, "reporttype".equals(changeField) ? model.getValue("reporttype") : null);
            // Templates are loaded sorted by number, so the new rows follow template-number order.
            addRows(view, RPT_TPL_HELPER.load("", filter.toArray(), "number"));
        }
        // Refreshes the grid after the model has changed.
        view.updateView(ENTRY);
    }

    /**
     * 报表分类下的报表模板；给了报表类型时只取该类型
     */
    private static QFilter rptTplFilter(DynamicObject reportClassify, Object reportType) {
        QFilter filter = new QFilter("reportclassify", "=", reportClassify.getLong("id"));
        if (reportType != null && !String.valueOf(reportType).isEmpty()) {
            filter.and("rpttype", "=", reportType);
        }
        return filter;
    }

    private void addRows(IFormView view, DynamicObject[] templates) {
        IDataModel model = view.getModel();
        // Every new row receives the disunit's direct children as fill units; with no disunit the
        // rows get no units.
        Object[] units = getCofigExeUnit(view).stream().map(DynamicObject::getPkValue).toArray();
        // Rows are filled during initialisation, and exeunits is recomputed afterwards by
        // filterFillUnit.
        model.beginInit();
        for (DynamicObject template : templates) {
            int row = model.createNewEntryRow(ENTRY);
            model.setValue("rpttpl", template, row);
            model.setValue("periodtype", template.getDynamicObject("periodtype"), row);
            model.setValue("fillunits", units, row);
        }
        model.endInit();
        filterFillUnit(model);
    }

    /**
     * 下发单位配置的任务执行单位：其直属下级单位
     */
    public List<DynamicObject> getCofigExeUnit(IFormView view) {
        DynamicObject disUnit = (DynamicObject) view.getModel().getValue("disunit");
        if (disUnit == null) {
            return new ArrayList<>();
        }
        // Only direct children (parentorg equals the disunit), sorted by number. This is unlike
        // the F7 in setFillUnitsShowParameter, which offers every level.
        return Arrays.asList(ADMIN_ORG_HELPER.load("", new QFilter("parentorg", "=", disUnit.getLong("id")).toArray(), "number"));
    }

    /**
     * 添加报表的回调：未添加过的模板各加一行
     */
    public void addReportCloseCallBackHandler(ClosedCallBackEvent evt, IFormView view) {
        // Any other return data, such as a dialog closed without a selection, leaves the entry
        // unchanged.
        if (!(evt.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        Set<Long> existing = new LinkedHashSet<>();
        for (DynamicObject row : view.getModel().getEntryEntity(ENTRY)) {
            DynamicObject template = row.getDynamicObject("rpttpl");
            if (template != null) {
                existing.add(template.getLong("id"));
            }
        }
        List<DynamicObject> templates = new ArrayList<>();
        for (Object pk : ((ListSelectedRowCollection) evt.getReturnData()).getPrimaryKeyValues()) {
            DynamicObject template = RPT_TPL_HELPER.loadSingle(pk);
            // existing.add returns false for templates already in the entry or repeated in this
            // selection, so each template gets at most one row. Keys whose template no longer
            // loads are skipped.
            if (template != null && existing.add(template.getLong("id"))) {
                templates.add(template);
            }
        }
        addRows(view, templates.toArray(new DynamicObject[0]));
        view.updateView(ENTRY);
    }

    /**
     * 填报单位选择的回调：写入打开选择时的行
     */
    public void fillUnitsCloseCallBackHandler(ClosedCallBackEvent evt, IFormView view) {
        String row = view.getPageCache().get("fillunitsrow");
        if (evt.getReturnData() instanceof ListSelectedRowCollection && row != null) {
            // Written to the row saved when the F7 opened; if no row was saved, nothing is
            // written.
            view.getModel().setValue("fillunits", ((ListSelectedRowCollection) evt.getReturnData()).getPrimaryKeyValues(),
                Integer.parseInt(row));
        }
    }

    /**
     * 批量设置的回调：返回的非空值写入选中的各行
     */
    @SuppressWarnings("unchecked")
    public void batchTaskSettingCallBackHandler(ClosedCallBackEvent evt, IFormView view) {
        if (!(evt.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> values = (Map<String, Object>) evt.getReturnData();
        EntryGrid grid = view.getControl(ENTRY);
        // Only the selected rows change, and a null value in the map leaves that field as it is.
        for (int row : grid.getSelectRows()) {
            for (String field : BATCH_FIELDS) {
                if (values.get(field) != null) {
                    view.getModel().setValue(field, values.get(field), row);
                }
            }
        }
    }

    /**
     * 数据开始时间不能晚于数据结束时间，否则清空刚改的时间
     */
    public void modifyTime(String fieldKey, int row, IFormView view) {
        IDataModel model = view.getModel();
        Date start = (Date) model.getValue("datastarttime", row);
        Date end = (Date) model.getValue("dataendtime", row);
        // Equal times are accepted. Only the field just edited is cleared, so the other date
        // stays.
        if (start != null && end != null && start.after(end)) {
            view.showTipNotification(ResManager.loadKDString("数据开始时间不能晚于数据结束时间。", "CollectTaskFormService_2",
                PROJECT));
            model.setValue(fieldKey, null, row);
        }
    }

    /**
     * 报表分类变更：已有填报对象时先确认（changeReportClass），无则直接按新分类生成
     */
    public void reportClassifyChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        // An undo caused by answering No produces no new prompt and no rebuild.
        if (skipUndo(view)) {
            return;
        }
        if (view.getModel().getEntryRowCount(ENTRY) > 0) {
            // The old classify's id (0 when the old value is not an object) is kept under oldClass
            // for the changeReportClass confirm callback.
            view.getPageCache().put("oldClass", String.valueOf(idOf(args.getChangeSet()[0].getOldValue())));
            confirmChange(view, plugin, "changeReportClass",
                ResManager.loadKDString("更换报表分类将清空已设置的填报对象，是否继续？", "CollectTaskFormService_3", PROJECT));
        } else {
            // With no rows there is nothing to lose, so rows are built straight from the new
            // classify.
            fillTaskSetting((DynamicObject) args.getChangeSet()[0].getNewValue(), view, "reportclassify");
        }
    }

    /**
     * 报表分类变更后的快速填报：分类不再系统取数时取消快速填报
     */
    public void reportClassifyChangeHandlerDealFastFill(IFormView view) {
        setFastAutoFillVisible(view);
        // Fast fill is unchecked when the classify is empty or does not get its data from the
        // system.
        if (!isSysGetData(view)) {
            view.getModel().setValue("isfastautofill", Boolean.FALSE);
        }
    }

    /**
     * 所属期间变更：该行的数据起止时间取期间的起止日期
     */
    public void belongPeriodChangeHandler(PropertyChangedArgs args, int rowIndex, IFormView view) {
        // Reads the row's current period rather than the event args; an empty period clears both
        // data dates.
        DynamicObject period = (DynamicObject) view.getModel().getValue("belongperiod", rowIndex);
        view.getModel().setValue("datastarttime", period == null ? null : period.getDate("startdate"), rowIndex);
        view.getModel().setValue("dataendtime", period == null ? null : period.getDate("enddate"), rowIndex);
    }

    /**
     * 年度变更：各行所选的所属期间不再适用，清空
     */
    public void yearChangeHandler(IFormView view) {
        IDataModel model = view.getModel();
        // Clears the period of every row.
        for (int row = 0; row < model.getEntryRowCount(ENTRY); row++) {
            model.setValue("belongperiod", null, row);
        }
    }

    /**
     * 下发单位变更：已有填报对象时先确认（changeDisUnit）
     */
    public void disUnitChangeHanlder(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        // With no rows, the new disunit is accepted without a prompt and no row is changed here.
        if (!skipUndo(view) && view.getModel().getEntryRowCount(ENTRY) > 0) {
            view.getPageCache().put("oldUnit", String.valueOf(idOf(args.getChangeSet()[0].getOldValue())));
            confirmChange(view, plugin, "changeDisUnit",
                ResManager.loadKDString("更换下发单位将重置各填报对象的填报单位，是否继续？", "CollectTaskFormService_4", PROJECT));
        }
    }

    /**
     * 结束时间不能早于开始时间，否则清空
     */
    public void endTimeChangeHandler(PropertyChangedArgs args, IFormView view) {
        Date endTime = (Date) args.getChangeSet()[0].getNewValue();
        Date startTime = (Date) view.getModel().getValue("starttime");
        // An end time equal to the start time is allowed; only an earlier one clears endtime.
        if (endTime != null && startTime != null && endTime.before(startTime)) {
            view.showTipNotification(ResManager.loadKDString("结束时间不能早于开始时间。", "CollectTaskFormService_5", PROJECT));
            view.getModel().setValue("endtime", null);
        }
    }

    /**
     * 报表类型变更：已有填报对象时先确认（changeReportType），无则按该类型生成
     */
    public void reportTypeChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        if (skipUndo(view)) {
            return;
        }
        if (view.getModel().getEntryRowCount(ENTRY) > 0) {
            Object oldValue = args.getChangeSet()[0].getOldValue();
            // A null old report type is stored as an empty string.
            view.getPageCache().put("oldReportType", oldValue == null ? "" : String.valueOf(oldValue));
            confirmChange(view, plugin, "changeReportType",
                ResManager.loadKDString("更换报表类型将清空已设置的填报对象，是否继续？", "CollectTaskFormService_6", PROJECT));
        } else {
            // Rebuilds with the current classify filtered by the new type; with no classify, the
            // entry is only cleared.
            fillTaskSetting((DynamicObject) view.getModel().getValue("reportclassify"), view, "reporttype");
        }
    }

    /**
     * 大数据量明细变更：已有填报对象时先确认（changeLarge）；报表分类确认重建期间（reportclasschange）不处理。
     * 页面缓存 oldLargeDetil 记的是变更后的值，选“否”时恢复为其反值
     */
    public void isLargeChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        // While reportclasschange is in the page cache this handler does nothing, and the skip
        // flag is not consumed here.
        if (view.getPageCache().get("reportclasschange") != null || skipUndo(view)) {
            return;
        }
        if (view.getModel().getEntryRowCount(ENTRY) > 0) {
            // The new value is stored, so the callback restores its negation when the user answers
            // No.
            view.getPageCache().put("oldLargeDetil", String.valueOf(args.getChangeSet()[0].getNewValue()));
            confirmChange(view, plugin, "changeLarge",
                ResManager.loadKDString("更改是否大数据量明细将清空已设置的填报对象，是否继续？", "CollectTaskFormService_7", PROJECT));
        }
    }

    /**
     * 选“否”恢复旧值时插件记下 flag=cancel：由此引起的变更不再处理
     */
    private static boolean skipUndo(IFormView view) {
        // The flag is removed as soon as it is read, so it suppresses exactly one handler call.
        if ("cancel".equals(view.getPageCache().get("flag"))) {
            view.getPageCache().remove("flag");
            return true;
        }
        return false;
    }

    private static long idOf(Object value) {
        // Yields 0 for null or any value that is not a DynamicObject.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : 0L;
    }

    private static void confirmChange(IFormView view, IFormPlugin plugin, String callBackId, String message) {
        // The callback id identifies which change is being confirmed and is routed to the plugin.
        view.showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, plugin));
    }
}
