/*
 * Saves each selected collection task. A blank status becomes A and modifytime is stamped. When
 * the filltask option names a fill task, that fill task's hatchsolution is pointed at the saved
 * task. fillTaskIdOf is shared with the publish operation.
 */
package kd.sihc.soehrr.opplugin.collecttask;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 采集任务保存：保存任务（新任务为待发布）；由填报任务下发的任务（操作参数 filltask）回写该填报任务的 hatchsolution
 */
public class CollectTaskSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper collectTaskHelper = new HRBaseServiceHelper("soehrr_collecttask");
        HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");
        // The fill task is loaded once for all selected tasks, so with several tasks its
        // hatchsolution ends up holding the last one saved.
        DynamicObject fillTask = fillTaskHelper.loadSingle(fillTaskIdOf(getOption().getVariableValue("filltask")));
        for (DynamicObject collectTask : e.getDataEntities()) {
            // A status already set is kept, so re-saving a published task does not reset it.
            if (collectTask.getString("status") == null || collectTask.getString("status").isEmpty()) {
                collectTask.set("status", "A");
            }
            collectTask.set("modifytime", new Date());
            collectTaskHelper.saveOne(collectTask);
            if (fillTask != null) {
                fillTask.set("hatchsolution", collectTask.getPkValue());
                fillTaskHelper.saveOne(fillTask);
            }
        }
    }

    /**
     * 操作参数中的填报任务 id；界面未带填报任务时参数为 “null”，取 0
     */
    static long fillTaskIdOf(String value) {
        // Only all-digit text parses: "123" gives 123, while null, "", "null" or "-5" give 0; a
        // digit string beyond the long range makes parseLong throw.
        return value == null || !value.matches("\\d+") ? 0L : Long.parseLong(value);
    }
}
