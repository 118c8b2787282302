/*
 * For each fill task, evaluates the soehrr_rpttplverrule check rules against the task's
 * uncompressed workbook JSON, using only the report rows whose template id is
 * DataValiConstant.incomeTplId. Any failed rules fail the operation with their texts joined by
 * "；". Tasks with no workbook content or no such row pass without a check.
 */
package kd.sihc.soehrr.opplugin.collecttask;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sihc.soehrr.business.domain.report.CheckRuleEvaluator;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.common.gzxc.DataValiConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 填报任务的国资委校核：任务工作簿中收入情况表（预置模板 DataValiConstant.incomeTplId）的校验规则须成立，
 * 不成立时操作失败并列出各条规则
 */
public class FillTaskGzwDataCheckOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject fillTask : e.getDataEntities()) {
            String json = fillTask.getString("reportcontent_tag");
            // Report rows are fetched by the task's primary key, which is cast to Long.
            DynamicObject[] incomeRows = Arrays.stream(new ReportQueryService().getRptTplByFillTasks(
                    (Long) fillTask.getPkValue()))
                .filter(row -> row.getDynamicObject("rpttpl").getLong("id") == DataValiConstant.incomeTplId)
                .toArray(DynamicObject[]::new);
            // A missing workbook or a task without the income template skips this task silently
            // rather than failing it.
            if (StringUtils.isEmpty(json) || incomeRows.length == 0) {
                continue;
            }
            List<String> failed = CheckRuleEvaluator.failedRules("soehrr_rpttplverrule",
                SpreadJsonHelper.getSpreadJsonByUncompress(json), incomeRows);
            if (!failed.isEmpty()) {
                // The first task with failures throws, so later selected tasks are not evaluated.
                throw new KDBizException(String.format(ResManager.loadKDString("国资委校核未通过：%s",
                    "FillTaskGzwDataCheckOp_0", "sihc-soehrr-opplugin"), String.join("；", failed)));
            }
        }
    }
}
