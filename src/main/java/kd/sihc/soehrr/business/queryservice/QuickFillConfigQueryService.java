/*
 * Static lookups around soehrr_reportclassify: loading a classify, listing child classify codes,
 * reading the strategy ids in its datastrategys multi-select, and the data-validation switch from
 * system parameters.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.external.SystemParamExternalService;

import org.apache.commons.lang3.StringUtils;

/**
 * 快速填报配置查询服务：快速填报配置在报表分类（soehrr_reportclassify）上，系统取数策略为其多选字段 datastrategys
 */
public final class QuickFillConfigQueryService {

    private static final HRBaseServiceHelper REPORT_CLASSIFY_HELPER = new HRBaseServiceHelper("soehrr_reportclassify");

    private QuickFillConfigQueryService() {
    }

    public static DynamicObject getQuickFillConfigByReportClass(Long reportClassifyId) {
        return REPORT_CLASSIFY_HELPER.loadSingle(reportClassifyId);
    }

    /**
     * 上级分类为该编码的报表分类的编码，以“、”连接；没有下级时为空
     */
    public static String isExistParentReportClassifyByNumber(String number) {
        // A blank code returns an empty string before any query runs.
        if (StringUtils.isBlank(number)) {
            return "";
        }
        // Children are found by their parent's code; two children with codes A and B give "A、B".
        return Arrays.stream(REPORT_CLASSIFY_HELPER.query("number",
                new QFilter("parentreportclassify.number", "=", number).toArray()))
            .map(child -> child.getString("number")).collect(Collectors.joining("、"));
    }

    /**
     * 数据库中报表分类配置的系统取数策略id；分类不存在时为空
     */
    public static List<Long> getReportClassDataStrategys(long reportClassifyId) {
        DynamicObject reportClassify = REPORT_CLASSIFY_HELPER.loadSingle(reportClassifyId);
        if (reportClassify == null) {
            return new ArrayList<>();
        }
        // Each multi-select row holds the strategy id in fbasedataid_id.
        return reportClassify.getDynamicObjectCollection("datastrategys").stream()
            .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * 是否启用数据校核（系统参数）
     */
    public static boolean getDatavali() {
        // Only the left part of the pair is used; an unset parameter parses to false.
        return new SystemParamExternalService().getDatavaliParm().getLeft();
    }
}
