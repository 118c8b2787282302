/*
 * Answers whether a fill task's sheet may be edited only through the detail-data maintenance page,
 * and wraps queries on soehrr_datastrategy. isEditOnlyInDetails combines three lookups: the fill
 * task's isfastautofill flag, the sheet's template type from the domain ReportQueryService, and
 * the strategies on the report classify of the collect task from the queryservice
 * ReportQueryService. getEditOnlyInDetailsRptNames runs that check once per sheet number and
 * attaches template names.
 */
package kd.sihc.soehrr.business.domain.sysstrategy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;

/**
 * 系统取数策略服务（soehrr_datastrategy）
 */
public class DataStrategyService {

    private static final DataStrategyService INSTANCE = new DataStrategyService();

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    private final HRBaseServiceHelper dataStrategyHelper = new HRBaseServiceHelper("soehrr_datastrategy");

    public static DataStrategyService ins() {
        return INSTANCE;
    }

    /**
     * 填报任务的某明细表是否只能在“维护明细数据”中编辑：任务启用快速填数，且其报表分类配置了系统取数策略
     * （明细数据由策略取得，快速填数填入）
     */
    public boolean isEditOnlyInDetails(Long fillTaskId, String sheetNumber) {
        DynamicObject fillTask = FILL_TASK_HELPER.queryOne("isfastautofill", fillTaskId);
        DynamicObject rptTplRow = new ReportQueryService().getRptTplByFillTask(fillTaskId, sheetNumber);
        // A missing task, fast fill switched off, no template for the sheet, or an rpttype other
        // than the detail type each yields false before the classify is read.
        if (fillTask == null || !fillTask.getBoolean("isfastautofill") || rptTplRow == null
            || !RptTypeEnum.DETAIL.getType().equals(rptTplRow.getDynamicObject("rpttpl").getString("rpttype"))) {
            return false;
        }
        // This is the queryservice ReportQueryService, not the domain one imported above; it
        // returns the collect task as a one-element array, or an empty array.
        DynamicObject[] reports = new kd.sihc.soehrr.business.queryservice.ReportQueryService()
            .queryReportByFillTask(fillTaskId);
        // Only the first collect task is used; an empty result or an unset classify gives false.
        DynamicObject reportClassify = reports.length == 0 ? null : reports[0].getDynamicObject("reportclassify");
        return reportClassify != null && !reportClassify.getDynamicObjectCollection("datastrategys").isEmpty();
    }

    public DynamicObject queryOriginalOne(String fields, Object pkId) {
        return dataStrategyHelper.queryOne(fields, pkId);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return dataStrategyHelper.query(fields, filters);
    }

    /**
     * 按id查询系统取数策略的指定字段（另含id）
     */
    public DynamicObject[] getDataStrategyByIds(List<Long> ids, String... fields) {
        // Field names are joined with commas, so ("name", "number") becomes "name,number".
        return dataStrategyHelper.query(String.join(",", fields), new QFilter("id", "in", ids).toArray());
    }

    /**
     * 这些工作表中仅可在“维护明细数据”处维护的（编码 -> 模板名称）
     */
    public Map<String, String> getEditOnlyInDetailsRptNames(long fillTaskId, Set<String> sheetNumbers) {
        // Each sheet number runs its own set of queries; sorting makes the result map iterate in
        // ascending code order.
        List<String> editOnly = sheetNumbers.stream().filter(number -> isEditOnlyInDetails(fillTaskId, number))
            .sorted().collect(Collectors.toList());
        // The name query is skipped when no sheet qualifies.
        Map<String, String> names = editOnly.isEmpty() ? new HashMap<>() : new RptTplQueryService().queryNameByNumber(editOnly);
        Map<String, String> result = new LinkedHashMap<>();
        // A code with no template name maps to itself.
        editOnly.forEach(number -> result.put(number, names.getOrDefault(number, number)));
        return result;
    }
}
