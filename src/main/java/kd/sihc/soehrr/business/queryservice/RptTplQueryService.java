/*
 * Reads report templates from soehrr_rpttpl: the code of the preset income template by its fixed
 * id, and template names by code.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.common.gzxc.DataValiConstant;

/**
 * 报表模板查询服务
 */
public class RptTplQueryService {

    private static final HRBaseServiceHelper RPT_TPL_HELPER = new HRBaseServiceHelper("soehrr_rpttpl");

    /**
     * 适用数据校核的预置报表模板（收入情况表）的编码，没有该模板时为null
     */
    public String queryXcIncomeRptTpl() {
        // The preset template is looked up by primary key; when no row has that id, null is
        // returned.
        DynamicObject rptTpl = RPT_TPL_HELPER.queryOne("number", DataValiConstant.incomeTplId);
        return rptTpl == null ? null : rptTpl.getString("number");
    }

    /**
     * 编码对应的模板名称，编码 -> 名称；没有的编码不在结果中
     */
    public Map<String, String> queryNameByNumber(List<String> numbers) {
        // The LinkedHashMap keeps the query's row order; if a code has several rows, the last name
        // read wins.
        Map<String, String> names = new LinkedHashMap<>();
        for (DynamicObject rptTpl : RPT_TPL_HELPER.query("number,name", new QFilter("number", "in", numbers).toArray())) {
            names.put(rptTpl.getString("number"), rptTpl.getString("name"));
        }
        return names;
    }
}
