/*
 * Base for operations that end collection tasks; subclasses supply the target status, the refusal
 * message, which statuses may end and which tasks to end. Every selected task is checked before
 * any is changed, so one ineligible task fails the operation with nothing written. Each task to
 * end is then given the end status and a modify time. Its unreported fill tasks (A, C, E) are set
 * to D with a stop time and the variable_stopreason option as the reason.
 */
package kd.sihc.soehrr.opplugin.collecttask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;

/**
 * 结束进行中的采集任务（完成、终止，终止也可结束已完成的任务）：任务进入结束状态，未上报的填报任务（待上报、已打回、未生效）终止，
 * 终止原因取操作参数 variable_stopreason
 */
public abstract class CollectTaskEndOp extends AbstractOperationServicePlugIn {

    /**
     * Fill task statuses that get stopped; fill tasks in any other status keep it.
     */
    private static final List<String> UNREPORTED = Arrays.asList("A", "C", "E");

    protected final HRBaseServiceHelper collectTaskHelper = new HRBaseServiceHelper("soehrr_collecttask");

    /**
     * 结束后的采集任务状态
     */
    protected abstract String endStatus();

    /**
     * 任务不是进行中时的提示
     */
    protected abstract String notInProgressMessage();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject collectTask : e.getDataEntities()) {
            // A null status is not in the list either, so such a task is refused.
            if (!endableStatuses().contains(collectTask.getString("status"))) {
                throw new KDBizException(notInProgressMessage());
            }
        }
        // Tasks that tasksToEnd adds beyond the selected ones are not put through the status check
        // above.
        for (DynamicObject collectTask : tasksToEnd(e.getDataEntities())) {
            end(collectTask);
        }
    }

    /**
     * 可结束的采集任务状态：进行中
     */
    protected List<String> endableStatuses() {
        return Collections.singletonList("B");
    }

    /**
     * 要结束的采集任务
     */
    protected List<DynamicObject> tasksToEnd(DynamicObject[] collectTasks) {
        // A mutable copy, so subclasses can append further tasks to it.
        return new ArrayList<>(Arrays.asList(collectTasks));
    }

    private void end(DynamicObject collectTask) {
        // One timestamp is shared by the task's modify time and every stopped fill task's stop
        // time.
        Date now = new Date();
        collectTask.set("status", endStatus());
        collectTask.set("modifytime", now);
        collectTaskHelper.saveOne(collectTask);
        HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");
        for (DynamicObject fillTask : new FillTaskQueryService().queryALlFillTasks(collectTask.getLong("id"))) {
            if (UNREPORTED.contains(fillTask.getString("taskstatus"))) {
                fillTask.set("taskstatus", "D");
                fillTask.set("stoptime", now);
                fillTask.set("stopreason", getOption().getVariableValue("variable_stopreason"));
                fillTaskHelper.saveOne(fillTask);
            }
        }
    }
}
