/*
 * Runs the reverse-check rules for one sheet of a fill task and reports the result. It finds the
 * template row by sheet number and decompresses the workbook stored in reportcontent_tag. It then
 * evaluates the soehrr_reversecheck rules with CheckRuleEvaluator, tells the spread control about
 * the result and shows a notification.
 */
package kd.sihc.soehrr.business.domain.reversecheck;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.report.CheckRuleEvaluator;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;

import org.apache.commons.lang3.StringUtils;

/**
 * 反向校验：报表模板版本配置的反向校验规则（soehrr_reversecheck：name、expression），进入工作表时在任务的工作簿上审计
 */
public class ReverseCheckService {

    private static final ReverseCheckService INSTANCE = new ReverseCheckService();

    public static ReverseCheckService ins() {
        return INSTANCE;
    }

    /**
     * 审计填报任务某工作表的反向校验规则，不通过时提示各条规则及客户端标出；通过时仅在 showSuccess 时提示
     */
    public void checkAndOpenReverse(SpreadModelParam spreadParam, DynamicObject fillTask, String sheetNumber,
        boolean showSuccess) {
        DynamicObject rptTplRow = new ReportQueryService().getRptTplByFillTask((Long) fillTask.getPkValue(), sheetNumber);
        String json = fillTask.getString("reportcontent_tag");
        // When the sheet has no template or the task has no stored content, nothing is checked and
        // no message is shown.
        if (rptTplRow == null || StringUtils.isEmpty(json)) {
            return;
        }
        List<String> failed = CheckRuleEvaluator.failedRules("soehrr_reversecheck",
            SpreadJsonHelper.getSpreadJsonByUncompress(json), rptTplRow);
        IFormView view = spreadParam.getView();
        if (!failed.isEmpty()) {
            // The failed entries, each in the form name（expression）, go to the control's
            // showReverseCheck method. The same texts, joined with "；", fill the tip notification.
            spreadParam.getProxy().invokeControlMethod(spreadParam.getSpreadKey(), "showReverseCheck", failed);
            view.showTipNotification(String.format(ResManager.loadKDString("反向校验未通过：%s", "ReverseCheckService_0",
                "sihc-soehrr-business"), String.join("；", failed)));
        } else if (showSuccess) {
            view.showSuccessNotification(ResManager.loadKDString("反向校验通过。", "ReverseCheckService_1",
                "sihc-soehrr-business"));
        }
    }
}
