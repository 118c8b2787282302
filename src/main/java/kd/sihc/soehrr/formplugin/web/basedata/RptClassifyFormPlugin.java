/*
 * Edit-form plugin for a report classification record that shows or hides the cycle, system-fetch
 * and data-strategy areas from the leaf flag, checks the number, and opens the view of a chosen
 * data strategy inside the form. Save and submit run in two steps: a presave or presubmit first
 * completes, then afterDoOperation compares the strategies stored for this classification with
 * those on the page. It looks for removed strategies that quick-fill records use on the entries of
 * templates now being edited, and either invokes save or submit at once or asks the user first.
 * The IDs of those quick-fill records stay in the page cache under "pengdingIds" until
 * beforeDoOperation moves them into the real save or submit option.
 */
package kd.sihc.soehrr.formplugin.web.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class RptClassifyFormPlugin extends HRDataBaseEdit implements ListboxClickListener, BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(RptClassifyFormPlugin.class);

    @Override
    public void registerListener(final EventObject eventObject) {
        // Both listeners must be registered here, otherwise listboxClick and beforeF7Select are
        // never called for the strategy list box and the parent classification field.
        Listbox listbox = this.getView().getControl("listboxap");
        listbox.addListboxClickListener(this);
        BasedataEdit parentreportclassify = this.getView().getControl("parentreportclassify");
        parentreportclassify.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BaseShowParameter baseShowParameter = (BaseShowParameter) args.getFormShowParameter();
        // 编辑状态时，重新设置标题
        if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
            // In edit status the record is loaded by its primary key so that its name fills the
            // "%s" of the caption, e.g. a record named A gives "报表分类-A".
            DynamicObject rptClassify = QuickFillConfigQueryService.getQuickFillConfigByReportClass((Long)baseShowParameter.getPkId());
            String caption = ResManager.loadKDString("报表分类-%s",
                    "RptClassifyListPlugin_0",
                    "sihc-soehrr-formplugin", rptClassify.getString("name"));
            baseShowParameter.setCaption(caption);
        }
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // The leaf flag decides, before data is shown, whether the cycle-report and system-fetch
        // fields are visible; propertyChanged repeats this when the flag changes.
        Boolean leafcategory = (Boolean) this.getModelVal("leafcategory");
        this.getView().setVisible(leafcategory, "iscycrpt", "issysgetdata");
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        long id = dataEntity.getLong("id");
        // An id of 0 marks a record that was never saved; assigning an id now gives the later
        // strategy and template queries in afterDoOperation a key even before the first save.
        if (0 == id) {
            // 新增时，需要手动触发生成id
            dataEntity.set("id", ID.genLongId());
        }
        this.initDataStrategys();
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs propertyChangedArgs) {
        String changeName = propertyChangedArgs.getProperty().getName();
        if (HRStringUtils.equals(changeName, "number")) {
            // Only the first change-set entry is read; the result of validateNumber is ignored
            // here, so this only gives feedback while the save itself is blocked in
            // beforeDoOperation.
            String newNumber = (String)propertyChangedArgs.getChangeSet()[0].getNewValue();
            RptSampleFormHelper.validateNumber(newNumber, this.getView());
        } else if (HRStringUtils.equals(changeName, "issysgetdata") || HRStringUtils.equals(changeName, "datastrategys")) {
            this.initDataStrategys();
        } else if (HRStringUtils.equals(changeName, "leafcategory")) {
            Boolean leafcategory = (Boolean) propertyChangedArgs.getChangeSet()[0].getNewValue();
            if (leafcategory) {
                // Turning the leaf flag on asks whether other classifications sit under this
                // number; a non-empty result holds their numbers, which the tip shows before the
                // flag is reset.
                String existParentReportClassifyByNumber = QuickFillConfigQueryService.isExistParentReportClassifyByNumber(this.getModelValStr("number"));
                if (StringUtils.isNotEmpty(existParentReportClassifyByNumber)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("存在下级报表分类：%s，不允许开启“末级分类”。","RptClassifyFormPlugin_10", "sihc-soehrr-formplugin"), existParentReportClassifyByNumber));
                    // 重新设置数据值
                    this.setModelVal("leafcategory", Boolean.FALSE);
                    // 由于触发了值改变事件导致的数据状态更改，现需要取消该标记
                    this.getModel().setDataChanged(Boolean.FALSE);
                    // Returning here skips the visibility and strategy refresh, so the form keeps
                    // the non-leaf layout.
                    return;
                }
            }
            this.getView().setVisible(leafcategory, "iscycrpt", "issysgetdata");
            this.initDataStrategys();
        }
    }

    /**
     * System fetch only counts on a leaf classification, e.g. issysgetdata true with leafcategory
     * false hides the strategy panel; the no-data and info areas depend only on whether the
     * collection is empty, and the list box is filled only when fetch is on and strategies exist.
     */
    private void initDataStrategys() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection datastrategys =
            dataEntity.getDynamicObjectCollection("datastrategys");
        boolean isSysGetData = dataEntity.getBoolean("issysgetdata");
        boolean isLeafCategory = dataEntity.getBoolean("leafcategory");
        if (!isLeafCategory) {
            isSysGetData = false;
        }
        this.getView().setVisible(isSysGetData, "sysgetdata_flex", "datastrategys");
        this.getView().setVisible(CollectionUtils.isEmpty(datastrategys), "flex_nodata");
        this.getView().setVisible(CollectionUtils.isNotEmpty(datastrategys), "flex_info");
        // This guard also ensures that initListBox can read element 0 of the collection.
        if (isSysGetData && CollectionUtils.isNotEmpty(datastrategys)) {
            this.initListBox(datastrategys);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // The number is checked before the pre-steps as well, so an invalid number stops the chain
        // before anything is written; a true result from validateNumber cancels the operation.
        if (HRStringUtils.equals(operateKey, "save")
        || HRStringUtils.equals(operateKey, "presave")
        || HRStringUtils.equals(operateKey, "presubmit")
        || HRStringUtils.equals(operateKey, "submit")) {
            String number = (String)this.getModel().getValue("number");
            boolean invalidNumber = RptSampleFormHelper.validateNumber(number, this.getView());
            if (invalidNumber) {
                args.setCancel(true);
                this.getView().showTipNotification(
                    ResManager.loadKDString("编码字段用于生成工作表名称和跨表计算，不可包含中文及以下特殊字符：+-*\\:?/[]<>=!，请重新录入。", "RptTplNumberOp_0", "sihc-soehrr-opplugin"));
                return;
            }
        }
        // Only the real save or submit carries the pending quick-fill IDs; the pre-steps run
        // before the user has confirmed anything.
        if (HRStringUtils.equals(operateKey, "save")
        || HRStringUtils.equals(operateKey, "submit")) {
            // 保存的时候，传递待处理的快速填报ID
            String pengdingIds = this.getPageCache().get("pengdingIds");
            // After the IDs are copied into the operation option they are removed from the cache,
            // so a later save does not send them again.
            if (HRStringUtils.isNotEmpty(pengdingIds)) {
                OperateOption operateOption = operate.getOption();
                operateOption.setVariableValue("pengdingIds", pengdingIds);
                // 清除快速填报ID的--缓存数据
                this.getPageCache().remove("pengdingIds");
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // The chain goes on only after a successful pre-step; a failed presave or presubmit never
        // leads to save or submit.
        if (result.isSuccess()
                && (HRStringUtils.equals(key, "presave") || HRStringUtils.equals(key, "presubmit"))) {
            // 校验变更后的--报表分类配置的快速填报规则，是否被正在运行的快速填报引用
            // 获取当前的分类信息，id
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 已存在的分类配置的数据规则==》保存数据到数据库之后
            List<Long> dataStrategys = QuickFillConfigQueryService.getReportClassDataStrategys(dataEntity.getLong("id"));
            // 如果数据库中为空，说明未引用，则直接保存--返回
            if (CollectionUtils.isEmpty(dataStrategys)) {
                // Each pre-step resumes its own real operation: presave leads to save, presubmit
                // leads to submit.
                this.getView().invokeOperation(HRStringUtils.equals(key, "presave")
                    ? "save" : "submit");
                return;
            }
            // 当前页面上配置的数据规则
            List<Long> curDataStrategys = dataEntity.getDynamicObjectCollection("datastrategys").stream()
                    .map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            // 当前已经删除的数据规则
            List<Long> curDeleteStg = dataStrategys.stream().filter(item -> !curDataStrategys.contains(item)).collect(Collectors.toList());
            // 如果为空，说明没有删除规则--直接保存
            if (CollectionUtils.isEmpty(curDeleteStg)) {
                // Every strategy still on the page counts as kept, so nothing needs confirming.
                this.getView().invokeOperation(HRStringUtils.equals(key, "presave")
                        ? "save" : "submit");
                return;
            }
            // 查询该分类下报表模板当前编辑的分录
            DynamicObject[] rptDyns = RptTplService.getInstance().query("entryentity.isnowedit", new QFilter("reportclassify", "=", dataEntity.getLong("id")).toArray());
            List<Long> rptNowEditIds = new ArrayList<>(rptDyns.length);
            for (DynamicObject rptDyn : rptDyns) {
                DynamicObject isNowEditEntry = RptTplService.getInstance().getCurrentEntry(rptDyn);
                if (null != isNowEditEntry) {
                    rptNowEditIds.add(isNowEditEntry.getLong("id"));
                }
            }
            // 只有数据规则、报表模表，均正在引用才表示有问题
            DynamicObject[] rapids = RapidAccessService.ins().query("datastrategy,reportconfid,repentryid", new QFilter("datastrategy", "in", curDeleteStg).and("repentryid", "in", rptNowEditIds).toArray());
            // 当前需要删除的规则，被未结束的--快速填报引用，则需要提示用户确认
            if (Objects.isNull(rapids) || rapids.length == 0) {
                // No quick-fill record uses both a removed strategy and an entry being edited, so
                // the operation goes ahead without asking.
                this.getView().invokeOperation(HRStringUtils.equals(key, "presave")
                        ? "save" : "submit");
                return;
            }
            // The IDs of the matching quick-fill records are joined with commas, e.g. records 11
            // and 12 give "11,12", for beforeDoOperation to pass on later.
            this.getPageCache().put("pengdingIds", Arrays.stream(rapids).map(item -> item.getString("id")).collect(Collectors.joining(",")));
            StringBuilder builder = new StringBuilder();
            // Each removed strategy is matched to the quick-fill records by datastrategy.id; those
            // with matches add one line naming the templates, e.g. strategy S used by templates A
            // and B gives a line with “A”、“B”, and the lines are joined with CRLF.
            DynamicObject[] curDeleteStgDyns = DataStrategyService.ins().query("name", new QFilter("id", "in", curDeleteStg).toArray());
            for (DynamicObject curDelete : curDeleteStgDyns) {
                List<String> rptNames = Arrays.stream(rapids).filter(item -> curDelete.getLong("id") == item.getLong("datastrategy.id"))
                    .map(item -> item.getString("reportconfid.name")).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(rptNames)) {
                    StringJoiner quotedRptNames = new StringJoiner("、");
                    for (String rptName : rptNames) {
                        quotedRptNames.add("“".concat(rptName).concat("”"));
                    }
                    String info = ResManager.loadKDString("%s：已被报表模板%s引用，将同步删除该报表模板的快速填报规则，关闭反查，并更新模板的数据状态为暂存。",
                        "RptClassifyFormPlugin_5", "sihc-soehrr-formplugin", curDelete.getString("name"), quotedRptNames);
                    builder.append(info).append("\r\n");
                }
            }
            builder.append(ResManager.loadKDString("确定继续？", "RptClassifyFormPlugin_6", "sihc-soehrr-formplugin"));
            // The callback ID records which pre-step ran, so confirmCallBack can resume the
            // matching operation.
            ConfirmCallBackListener confirmCallBackListener =
                new ConfirmCallBackListener("presave".equals(key) ? "callback_presave"
                    : "callback_presubmit", this);
            this.getView().showConfirm("", builder.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("callback_presave".equals(messageBoxClosedEvent.getCallBackId())
                || "callback_presubmit".equals(messageBoxClosedEvent.getCallBackId())) {
            // Only "Yes" resumes the operation; any other answer drops the cached IDs so that a
            // later save does not carry a deletion the user turned down.
            if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
                this.getView().invokeOperation("callback_presave".equals(messageBoxClosedEvent.getCallBackId()) ? "save"
                    : "submit");
            } else {
                this.getPageCache().remove("pengdingIds");
            }
        }
    }

    /**
     * list dataStrategys
     */
    private void initListBox(DynamicObjectCollection datastrategys) {
        List<ListboxItem> itemList = new ArrayList<>(3);
        for (DynamicObject dataStrategy : datastrategys) {
            ListboxItem listBoxItem =
                new ListboxItem(dataStrategy.getString("fbasedataid.id"), dataStrategy.getString("fbasedataid.name"));
            itemList.add(listBoxItem);
        }
        Listbox box = this.getView().getControl("listboxap");
        box.addItems(itemList);
        // The first strategy is made the active item.
        String firstKey = datastrategys.get(0).getString("fbasedataid.id");
        box.activeItem(firstKey);
        box.listboxClick(firstKey);
        ListboxEvent listboxEvent = new ListboxEvent("1", firstKey);
        // The plugin's own listboxClick is also called directly, so the first strategy's view
        // appears in the container without a click by the user.
        this.listboxClick(listboxEvent);

    }

    @Override
    public void listboxClick(final ListboxEvent listboxEvent) {
        // The clicked strategy opens in the soehrr_datastrategview form in view status inside the
        // flex_datashow container of this form.
        String key = listboxEvent.getItemId();
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("soehrr_datastrategview");
        baseShowParameter.setPkId(key);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("flex_datashow");
        baseShowParameter.setHasRight(true);
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        final String name = beforeF7SelectEvent.getProperty().getName();
        String number = getModelValStr("number");
        // 过滤掉上级分类本身的，不能为自身的上级分类
        if ("parentreportclassify".equals(name) && StringUtils.isNotBlank(number)) {
            final ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            // The filter is added to the list's existing filters, so the other conditions still
            // hold.
            filters.add(new QFilter("number", "!=", number));

        }
    }
}
