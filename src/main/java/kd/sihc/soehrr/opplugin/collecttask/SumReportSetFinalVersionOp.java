/*
 * Makes each selected summary report the final version of its collection task. All reports of that
 * task are loaded, and the flag is flipped only where it differs from whether the report is the
 * selected one. Only the changed reports are saved. When several selected reports share one task,
 * the last one processed wins.
 */
package kd.sihc.soehrr.opplugin.collecttask;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 汇总报表设为最终版本：所选汇总报表成为其采集任务的最终版本，该采集任务的其他汇总报表不再是最终版本
 */
public class SumReportSetFinalVersionOp extends AbstractOperationServicePlugIn {

    private final HRBaseServiceHelper sumReportHelper = new HRBaseServiceHelper("soehrr_sumreports");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject sumReport : e.getDataEntities()) {
            // Only the isfinalversion field is loaded, which is all the comparison and update
            // need.
            DynamicObject[] versions = sumReportHelper.load("isfinalversion",
                new QFilter("collecttask", "=", sumReport.getLong("collecttask.id")).toArray());
            // With reports 1 (final), 2 and 3 and report 2 selected, report 1 becomes false and
            // report 2 becomes true; report 3 is already correct and is not saved.
            DynamicObject[] changed = Arrays.stream(versions)
                .filter(version -> version.getBoolean("isfinalversion") != version.getPkValue().equals(sumReport.getPkValue()))
                .toArray(DynamicObject[]::new);
            for (DynamicObject version : changed) {
                version.set("isfinalversion", !version.getBoolean("isfinalversion"));
            }
            sumReportHelper.save(changed);
        }
    }
}
