/*
 * Drives the edit form of a system data-fetch strategy. It binds a filter grid to the query
 * configuration named in personqueryobj, keeps the fieldsmapping entry in step with that query's
 * select fields, and opens a drawer for the linked rapid-access report plan. On save or submit it
 * validates the record and then stores the grid's condition as JSON. Several handlers share state
 * through the page cache. cache_reportPlanPageId tracks the open drawer. biz_obj and is_cache keep
 * the data source value from before the first change in this page session. The bind steps only
 * read the query config, while propertyChanged resets everything derived from it.
 */
package kd.sihc.soehrr.formplugin.web.basedata;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sihc.soehrr.business.extpoint.IReportDataConverter;
import kd.sihc.soebs.business.domain.repository.common.CommonRepository;
import kd.sihc.soebs.business.domain.roster.ReportPlanDomainService;
import kd.sihc.soebs.common.enums.ReportTypeEnum;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.formplugin.web.mttalentdetail.ReportMataCommon;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据策略单据插件
 *
 */
public final class DataStrategyFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(DataStrategyFormPlugin.class);
    /**
     * Custom-parameter key sent to the report plan configuration form; beforeClick always sets it
     * to "modify".
     */
    private static final String OP_TYPE = "op_type";
    /**
     * Form id of the report plan drawer, also used as the close-callback action id so
     * closedCallBack can recognise the drawer's return.
     */
    private static final String KEY_REPORTPLANCONFIG = "soebs_reportplanconfig";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addClickListeners("report_vectorap");
        BasedataEdit field = this.getView().getControl("reportfield");
        field.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BaseShowParameter baseShowParameter = (BaseShowParameter) args.getFormShowParameter();
        if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
            DynamicObject dataStrategy = DataStrategyService.ins().queryOriginalOne("name", baseShowParameter.getPkId());
            String caption = ResManager.loadKDString("系统取数策略-%s","DataStrategyFormPlugin_0",
                    "sihc-soehrr-formplugin", dataStrategy.getString("name"));
            baseShowParameter.setCaption(caption);
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String queryConfig = (String) getModel().getValue("personqueryobj");
        FilterGrid filterGrid = this.getControl("filter_gridap");
        String entityId = MetadataDao.getIdByNumber(queryConfig, MetaCategory.Form);
        if (StringUtils.isEmpty(queryConfig) || StringUtils.isEmpty(entityId)) {
            filterGrid.getFilterFieldKeys().clear();
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryConfig);
        if (entityType instanceof QueryEntityType) {
            filterGrid.setEntityNumber(queryConfig);
            ReportMataCommon.setFilterFields(queryConfig, filterGrid);
        } else {
            filterGrid.getFilterFieldKeys().clear();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long id = dataEntity.getLong("id");
        // A new record still has id 0; a generated id lets the report plan filter, the drawer's
        // reportClassifyId and the collect task check use the id before the first save.
        if (0 == id) {
            dataEntity.set("id", ID.genLongId());
        }
        String queryConfig = dataEntity.getString("personqueryobj");
        String condition = dataEntity.getString("condition_tag");
        FilterGrid filterGrid = this.getControl("filter_gridap");
        // condition_tag holds the filter condition as JSON, written by dataHandle on save, so
        // restoring it shows the saved conditions again.
        if (StringUtils.isNotEmpty(condition)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(condition, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        String entityId = MetadataDao.getIdByNumber(queryConfig, MetaCategory.Form);
        // Repeats the checks in beforeBindData, but clears the display columns instead of the
        // field keys.
        if (StringUtils.isEmpty(queryConfig) || StringUtils.isEmpty(entityId)) {
            filterGrid.getFilterColumns().clear();
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryConfig);
            if (entityType instanceof QueryEntityType) {
                ReportMataCommon.setDisplayFields(queryConfig, filterGrid);
            } else {
                filterGrid.getFilterColumns().clear();
            }
        }
        // transmode "0" shows the rule panel and "1" shows the plugin panel; any other value hides
        // both. The report button is hidden only when the form is opened in view status.
        String transmodeStr =(String) getModel().getValue("transmode");
        getView().setVisible("0".equals(transmodeStr),"advconaprule");
        getView().setVisible("1".equals(transmodeStr),"advconapplugin");
        getView().setVisible(!getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW),"report_vectorap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        String changeName = pca.getProperty().getName();
        // Changing the query config makes everything built on it stale. The stored condition and
        // chosen report are cleared, this strategy's rapid-access report plans are noted for
        // deletion once the strategy is saved, and any open plan drawer is closed. The grid gets
        // an empty condition and the mapping rows are rebuilt.
        if (HRStringUtils.equals(changeName, "personqueryobj")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            dataEntity.set("condition_tag", "");
            dataEntity.set("report", null);
            QFilter planFilter = ReportPlanDomainService.getPlanFilter(ReportTypeEnum.REPORTRAPIDACCESS.getType(), dataEntity.getLong("id"));
            List<Long> stalePlanIds = CommonRepository.selectByFilter(planFilter.toArray(), "soebs_reportplan").stream()
                    .map(plan -> plan.getLong("id")).collect(Collectors.toList());
            this.getPageCache().put("cache_stalePlanIds", SerializationUtils.toJsonString(stalePlanIds));
            final String reportPlanPageId = this.getPageCache().get("cache_reportPlanPageId");
            if (HRStringUtils.isNotEmpty(reportPlanPageId)) {
                // The drawer's page id was cached by beforeClick. Closing the view and sending the
                // action closes it on the client, and removing the key keeps a later change from
                // closing it twice.
                IFormView view = this.getView().getView(reportPlanPageId);
                view.close();
                getView().sendFormAction(view);
                this.getPageCache().remove("cache_reportPlanPageId");
            }
            // A new empty FilterCondition resets the grid, since conditions on the old query's
            // fields no longer apply.
            FilterGrid filterGrid = this.getControl("filter_gridap");
            filterGrid.SetValue(new FilterCondition());
            fieldsMappingEntryHandler();
            this.getView().updateView();
        } else if (HRStringUtils.equals(changeName, "personbizobj")) {
            String oldPerBizObjStr = (String) pca.getChangeSet()[0].getOldValue();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection fieldsmapping = dataEntity.getDynamicObjectCollection("fieldsmapping");
            for (int index = 0; index < fieldsmapping.size(); index++) {
                this.getModel().setValue("reportfield", null, index);
            }

            // Only the first change is recorded, because is_cache guards biz_obj. Changing A to B
            // to C caches A, and the collect task check later compares C against A.
            String isCache = this.getPageCache().get("is_cache");
            if (StringUtils.isEmpty(isCache)) {
                this.getPageCache().put("biz_obj", oldPerBizObjStr);
                this.getPageCache().put("is_cache", "1");
            }
        } else if (HRStringUtils.equals(changeName,"transmode")) {
            // Same visibility rule as in afterBindData, applied to the new transmode value.
            String newTransmode = (String) pca.getChangeSet()[0].getNewValue();
            getView().setVisible("0".equals(newTransmode),"advconaprule");
            getView().setVisible("1".equals(newTransmode),"advconapplugin");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "submit")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);

            // The helper shows its own tip for every TRUE result, but cancels in only one branch,
            // so the cancel here covers all of them.
            if (Boolean.TRUE.equals(isCollectTaskExistsHandle(args, dataEntity))) {
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection plugins = this.getModel().getDataEntity(true).getDynamicObjectCollection("pluginentity");
            // With transmode "1", each mapping plugin row that has a non-blank path must name a
            // loadable class implementing IReportDataConverter. The first row that fails cancels
            // the operation, and rows with a blank path are skipped.
            if ("1".equals(this.getModel().getValue("transmode")) && !CollectionUtils.isEmpty(plugins)) {
                for (DynamicObject plugin : plugins) {
                    if (Objects.isNull(plugin) || HRStringUtils.isEmpty(plugin.getString("pluginpath"))) {
                        continue;
                    }
                    Class<?> pluginClass = DataStrategyFormPlugin.getTypeClassObject(plugin.getString("pluginpath"));
                    if (Objects.isNull(pluginClass) || !(IReportDataConverter.class.isAssignableFrom(pluginClass))) {
                        getView().showTipNotification(ResManager.loadKDString("插件类必须实现接口“kd.sdk.sihc.soehrr.business.service.IReportDataConverter”。","RptClassifyFormPlugin_7",
                                "sihc-soehrr-formplugin"));
                        args.setCancel(true);
                        return;
                    }

                }
            }
            // Reached only when every check passes, so the grid's current condition is serialized
            // into condition_tag before the operation goes on.
            dataHandle();
        }
    }

    /**
     * Resolves a fully qualified class name with Class.forName, which also initializes the class.
     * An unknown name is logged and yields null, and the caller treats null as an invalid plugin.
     */
    public static Class<?> getTypeClassObject(String code) {
        try {
            return Class.forName(code);
        } catch (ClassNotFoundException classNotFoundException) {
            LOGGER.error("getTypeClassObject classNotFoundException error", classNotFoundException);
            return null;
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final OperationResult operationResult = args.getOperationResult();
        if (Objects.nonNull(operationResult)) {
            if (operationResult.isSuccess()) {
                // The plans of a replaced query go only when the strategy that no longer links
                // them is stored.
                String stalePlanIds = this.getPageCache().get("cache_stalePlanIds");
                if (HRStringUtils.isNotEmpty(stalePlanIds) && ("save".equals(args.getOperateKey()) || "submit".equals(args.getOperateKey()))) {
                    CommonRepository.deleteByFilter(new QFilter("id", "in", SerializationUtils.fromJsonStringToList(stalePlanIds, Long.class)).toArray(), "soebs_reportplan");
                    this.getPageCache().remove("cache_stalePlanIds");
                }
                Optional.ofNullable(getView().getParentView())
                        .ifPresent(
                                view -> {
                                    view.invokeOperation("refresh");
                                    getView().sendFormAction(view);
                                });
            }
        }
    }

    /**
     * Limits the reportfield lookup to entries whose objid equals the current personbizobj,
     * ordered by sort. The cast expects the lookup to open as a list.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(propName, "reportfield")) {
            String personbizobj = (String) this.getModel().getValue("personbizobj");
            QFilter qFilter = new QFilter("objid", "=", personbizobj);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.getListFilterParameter().setOrderBy("sort");
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(key, "report_vectorap")) {
            evt.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String queryObjStr = dataEntity.getString("personqueryobj");
            //必须填写“查询配置编码”
            if (StringUtils.isEmpty(queryObjStr)) {
                getView().showTipNotification(ResManager.loadKDString("请先填写“查询配置编码”。", "RptClassifyFormPlugin_1", "sihc-soehrr-formplugin"));
                return;
            }
            String entityId = MetadataDao.getIdByNumber(queryObjStr, MetaCategory.Form);
            if (StringUtils.isEmpty(entityId)) {
                getView().showTipNotification(ResManager.loadKDString("未查询到可配置字段，请检查“查询配置编码”是否正确。", "RptClassifyFormPlugin_2", "sihc-soehrr-formplugin"));
                return;
            }
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryObjStr);
            if (!(entityType instanceof QueryEntityType)) {
                getView().showTipNotification(ResManager.loadKDString("未查询到可配置字段，请检查“查询配置编码”是否正确。", "RptClassifyFormPlugin_2", "sihc-soehrr-formplugin"));
                return;
            }
            // Passes the strategy id, the linked report plan id if one is set, and the query page.
            // The rapid-access type makes the plan match the filter that propertyChanged and
            // closedCallBack use to find this strategy's plans.
            showParameter.setCustomParam("reportClassifyId", dataEntity.getLong("id"));
            Optional.ofNullable(dataEntity.getDynamicObject("report"))
                    .ifPresent(displayPlan -> showParameter.setCustomParam("id", displayPlan.get("id")));
            showParameter.setCustomParam("queryPage", queryObjStr);
            showParameter.setCustomParam(OP_TYPE, "modify");
            showParameter.setCustomParam("type", ReportTypeEnum.REPORTRAPIDACCESS.getType());
            showParameter.setCustomParam("is_report", "1");
            showParameter.setFormId(KEY_REPORTPLANCONFIG);
            showParameter.getOpenStyle().setShowType(ShowType.PageDrawer);
            showParameter.getOpenStyle().setPlaceholder(false);
            // The close callback's action id is KEY_REPORTPLANCONFIG, so closedCallBack can tell
            // this drawer's close apart from others.
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_REPORTPLANCONFIG));
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("1050px");
            styleCss.setHeight("100%");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
            showParameter.setHasRight(true);
            final BaseShowParameter baseShowParameter=(BaseShowParameter) getView().getFormShowParameter();

            // A submitted or audited bill opens the drawer read-only through is_view.
            if(BillOperationStatus.SUBMIT.equals(baseShowParameter.getBillStatus())
                    ||BillOperationStatus.AUDIT.equals(baseShowParameter.getBillStatus())){
                showParameter.setCustomParam("is_view", "1");
            }
            // The page id is cached so propertyChanged can close this drawer if the query config
            // changes while it is open.
            this.getPageCache().put("cache_reportPlanPageId", showParameter.getPageId());
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, KEY_REPORTPLANCONFIG)) {
            this.getPageCache().remove("cache_reportPlanPageId");
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            QFilter planFilter = ReportPlanDomainService.getPlanFilter(ReportTypeEnum.REPORTRAPIDACCESS.getType(), dataEntity.getLong("id"));
            List<DynamicObject> reportPlanList = CommonRepository.selectByFilter(planFilter.toArray(), "soebs_reportplan");
            List<Long> reportPlanIds = reportPlanList.stream().map(plan -> plan.getLong("id")).collect(Collectors.toList());
            Object report = this.getModel().getValue("report");
            Long reportId;
            // The model may hold the report as a loaded object or as a bare id, so both forms are
            // reduced to a Long before the lookup.
            if (report instanceof DynamicObject) {
                reportId = ((DynamicObject) report).getLong("id");
            } else {
                reportId = (Long) report;
            }
            if (!reportPlanIds.contains(reportId)) {
                this.getModel().setValue("report", null);
                this.getView().updateView();
            }
        }
    }

    /**
     * 字段映射关系处理
     */
    private void fieldsMappingEntryHandler() {
        try {
            String queryObj = (String) this.getModel().getValue("personqueryobj");
            MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(queryObj);
            List<QuerySelectField> selectFields = ((QueryEntityType) mainEntityType).getSelectFields();
            this.getModel().getEntryEntity("fieldsmapping").clear();
            this.getModel().batchCreateNewEntryRow("fieldsmapping", selectFields.size());
            int index = 0;
            for (QuerySelectField field : selectFields) {
                LocaleString localeDisplayName = field.getLocaleDisplayName();
                String alias = field.getAlias();
                this.getModel().setValue("queryfieldname", localeDisplayName, index);
                this.getModel().setValue("queryfieldnumber", alias, index);
                index += 1;
            }
        } catch (Exception exception) {
            LOGGER.error("RptClassifyFormPlugin.fieldsMappingEntryHandler error", exception);
            this.getModel().getEntryEntity("fieldsmapping").clear();
        }
    }

    /**
     * 组装过滤条件
     */
    private void dataHandle() {
        FilterGrid filterGrid = getView().getControl("filter_gridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        String fcString = SerializationUtils.toJsonString(filterCondition);
        getModel().setValue("condition_tag", fcString);
    }

    /**
     * Returns TRUE when save or submit must stop, after showing a tip; the three rules are checked
     * in order, and the first failure wins.
     */
    private Boolean isCollectTaskExistsHandle(BeforeDoOperationEventArgs args, DynamicObject dataEntity) {
        long id = dataEntity.getLong("id");
        boolean isExists = CollectTaskQueryService.isCollectTaskExistsByDataStrategy(id);
        String isCache = this.getPageCache().get("is_cache");
        String bizObjStr = this.getPageCache().get("biz_obj");
        String newBizObjStr = dataEntity.getString("personbizobj");
        // Once a collect task uses this strategy, its data source may not change. is_cache shows a
        // change happened, and comparing with the cached original still lets a change back to the
        // original value pass.
        if (isExists && "1".equals(isCache) && !Objects.equals(newBizObjStr, bizObjStr)) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("该系统取数策略已经发布过快速填报任务，不允许修改“数据源”。","RptClassifyFormPlugin_0",
                    "sihc-soehrr-formplugin"));
            return Boolean.TRUE;
        }
        DynamicObjectCollection fieldsmapping = getModel().getEntryEntity("fieldsmapping");
        List<DynamicObject> hasMapList = fieldsmapping.stream().filter(map -> map.get("reportfield") != null).collect(Collectors.toList());
        // Fails when mapping rows exist but none has a report field set; an entry with no rows
        // passes this rule.
        if (fieldsmapping.size() > 0 && hasMapList.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请按要求填写“数据映射关系”。","RptClassifyFormPlugin_3",
                    "sihc-soehrr-formplugin"));
            return Boolean.TRUE;
        }

        // Each report field id counts once. The first row with an id is recorded, and later rows
        // with it add its quoted name to the error list only once, so ids 5, 5, 5, 7 report one
        // name.
        if (fieldsmapping.size() > 0) {
            HashSet<Long> fieldSet = Sets.newHashSetWithExpectedSize(16);
            List<String> errorField = Lists.newArrayListWithCapacity(16);
            for (DynamicObject dynamicObject : hasMapList) {
                long fieldId = dynamicObject.getLong("reportfield.id");
                if (fieldSet.contains(fieldId)) {
                    String fieldName = "“" + dynamicObject.getString("reportfield.name") + "”";
                    if (!errorField.contains(fieldName)) {
                        errorField.add("“" + dynamicObject.getString("reportfield.name") + "”");
                    }
                } else {
                    fieldSet.add(fieldId);
                }
            }
            if (errorField.size() > 0) {
                // The duplicate names are joined with the Chinese enumeration comma and inserted
                // into a single localized message.
                String error = String.join("、", errorField.toArray(new String[0]));
                getView().showTipNotification(ResManager.loadKDString(
                        "数据源字段名称%s重复设置，一个字段仅允许配置一次。",
                        "RptClassifyFormPlugin_4", "sihc-soehrr-formplugin", error));
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
