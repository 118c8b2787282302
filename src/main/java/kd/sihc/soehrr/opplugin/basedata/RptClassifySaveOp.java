/*
 * On save or submit of a report classification, deletes the quick-fill rules whose ids arrive in
 * the pengdingIds option and sets the report templates those rules belonged to back to data status
 * A. An empty or absent option skips all work. The template ids are read before the rules are
 * deleted, because the rules carry the only link to them.
 */
package kd.sihc.soehrr.opplugin.basedata;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表分类保存、提交：删除界面确认过的快速填报规则（操作参数 pengdingIds，逗号分隔的规则id），
 * 它们用到了分类上移除的系统取数策略；这些规则所属的报表模板数据状态改为暂存（A）
 */
public class RptClassifySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String pengdingIds = getOption().getVariableValue("pengdingIds", "");
        if (StringUtils.isNotEmpty(pengdingIds)) {
            HRBaseServiceHelper rapidAccessHelper = new HRBaseServiceHelper("soehrr_rapidaccess");
            // Each comma-separated part must parse as a long: "5,7" gives [5, 7], while an empty
            // inner part, as in "5,,7", makes Long.valueOf throw and fails the operation.
            Object[] ids = Arrays.stream(pengdingIds.split(",")).map(Long::valueOf).toArray();
            // distinct loads a template once even when several deleted rules point to it; for
            // rules 5 and 7 both on template 300, rptTplIds is [300].
            Object[] rptTplIds = Arrays.stream(rapidAccessHelper.query("reportconfid", new QFilter("id", "in", ids)
                .toArray())).map(rapid -> rapid.getLong("reportconfid")).distinct().toArray();
            rapidAccessHelper.delete(ids);
            HRBaseServiceHelper rptTplHelper = new HRBaseServiceHelper("soehrr_rpttpl");
            DynamicObject[] rptTpls = rptTplHelper.loadDynamicObjectArray(rptTplIds);
            for (DynamicObject rptTpl : rptTpls) {
                // Only the data status changes; the templates are then written back in one update
                // call.
                rptTpl.set("billstatus", "A");
            }
            rptTplHelper.update(rptTpls);
        }
    }
}
