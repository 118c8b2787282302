/*
 * Serves the summary data-check extension point by loading the summary report by id and walking
 * its entry rows in order. For each row it builds one result from the row's fill task, with a
 * 1-based sequence number and a message only on failure.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.extpoint.IGzxcDataValidateService;
import kd.sdk.sihc.soehrr.common.model.ReportXcDataValiResult;

/**
 * A deployment's data check for the tests: each fill task of the summary passes when it is reported (B).
 */
public class FillTaskReportedCheck implements IGzxcDataValidateService {

    @Override
    public List<ReportXcDataValiResult> dataVali4SumReport(Long sumReportId) {
        List<ReportXcDataValiResult> results = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper("soehrr_sumreports").loadSingle(sumReportId)
            .getDynamicObjectCollection("entryentity")) {
            DynamicObject task = row.getDynamicObject("filltask");
            // Only task status B counts as reported; any other value, null included, fails.
            boolean reported = "B".equals(task.getString("taskstatus"));
            // results.size() + 1 is read before the add, so the first row gets 1 and the second
            // gets 2. Passing rows carry a null message.
            results.add(new ReportXcDataValiResult(reported, "1", reported ? null : "未上报",
                task.getString("exeunit.name"), results.size() + 1));
        }
        return results;
    }
}
