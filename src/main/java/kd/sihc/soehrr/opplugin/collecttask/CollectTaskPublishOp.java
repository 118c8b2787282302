/*
 * Publishes each selected collection task. Its status must be blank or A, and it must have root
 * fill units. The task is given an id, and a parent fill task is resolved from the filltask option
 * or from the collectTask cache. idlinks is chained onto the parent task's idlinks. The task is
 * then saved with status B, the parent fill task's hatchsolution is pointed at it, and one fill
 * task is created per fill unit. A failure on any task throws and stops the remaining ones.
 */
package kd.sihc.soehrr.opplugin.collecttask;

import java.util.Date;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;

/**
 * 采集任务发布：待发布的任务进入进行中，按填报对象中的填报单位各生成一个填报任务（该单位的报表为含该单位的各行模板）。
 * 开始时间未到（定时发布）的填报任务为未生效。由填报任务下发的任务接在上级任务的 idlinks 之后，并回写该填报任务的
 * hatchsolution；填报任务 id 取操作参数 filltask，否则取发布前放入缓存 collectTask 的值。
 */
public class CollectTaskPublishOp extends AbstractOperationServicePlugIn {

    private static final String PROJECT = "sihc-soehrr-opplugin";

    private final HRBaseServiceHelper collectTaskHelper = new HRBaseServiceHelper("soehrr_collecttask");

    private final HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject collectTask : e.getDataEntities()) {
            publish(collectTask);
        }
    }

    private void publish(DynamicObject collectTask) {
        String status = collectTask.getString("status");
        // A blank status counts as A, so a task not yet saved can be published directly.
        if (status != null && !status.isEmpty() && !"A".equals(status)) {
            throw new KDBizException(ResManager.loadKDString("仅“待发布”的采集任务允许发布。", "CollectTaskPublishOp_0", PROJECT));
        }
        Map<Long, DynamicObject> fillUnits = CollectTaskService.ins().extractRootFillUnits(collectTask);
        // The message names the task, which helps when several tasks are published at once.
        if (fillUnits.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("“%s”没有填报单位，不能发布。", "CollectTaskPublishOp_1", PROJECT,
                collectTask.getString("name")));
        }
        // An unsaved task gets its id now, because idlinks and each fill task's solution need it
        // before the save.
        if (collectTask.getLong("id") == 0L) {
            collectTask.set("id", ID.genLongId());
        }
        long id = collectTask.getLong("id");
        DynamicObject parentFillTask = fillTaskHelper.loadSingle(parentFillTaskId(id));
        String idLinks = collectTask.getString("idlinks");
        // Existing idlinks are kept. A task issued from a fill task of parent task 200, whose
        // idlinks is "100,200", gets "100,200,300" for id 300; without a parent it gets just
        // "300".
        if (idLinks == null || idLinks.isEmpty()) {
            DynamicObject parentTask = parentFillTask == null ? null
                : collectTaskHelper.loadSingle(parentFillTask.getLong("solution"));
            collectTask.set("idlinks", parentTask == null ? String.valueOf(id) : parentTask.getString("idlinks") + "," + id);
        }
        Date now = new Date();
        Date startTime = collectTask.getDate("starttime");
        // A null start time, or one not after now, counts as immediate.
        boolean timed = startTime != null && startTime.after(now);
        collectTask.set("status", "B");
        collectTask.set("modifytime", now);
        collectTaskHelper.saveOne(collectTask);
        if (parentFillTask != null) {
            parentFillTask.set("hatchsolution", id);
            fillTaskHelper.saveOne(parentFillTask);
        }
        // Fill task numbers count from 1 in the map's iteration order: task "CT01" with two units
        // gives "CT01-1" and "CT01-2".
        int seq = 1;
        for (DynamicObject fillUnit : fillUnits.values()) {
            DynamicObject fillTask = fillTaskHelper.generateEmptyDynamicObject();
            fillTask.set("number", collectTask.getString("number") + "-" + seq++);
            fillTask.set("name", collectTask.getString("name"));
            fillTask.set("solution", id);
            fillTask.set("exeunit", fillUnit.getLong("id"));
            fillTask.set("disunit", collectTask.getDynamicObject("disunit"));
            // E marks a fill task not yet effective because the start time is in the future; A is
            // awaiting report.
            fillTask.set("taskstatus", timed ? "E" : "A");
            fillTask.set("billstatus", "A");
            fillTask.set("starttime", startTime);
            fillTask.set("endtime", collectTask.getDate("endtime"));
            fillTask.set("reporttype", collectTask.getString("reporttype"));
            fillTask.set("issuefillunitlevel", collectTask.getString("issuefillunitlevel"));
            fillTask.set("isfastautofill", collectTask.getBoolean("isfastautofill"));
            fillTaskHelper.saveOne(fillTask);
        }
    }

    private long parentFillTaskId(long collectTaskId) {
        long fillTaskId = CollectTaskSaveOp.fillTaskIdOf(getOption().getVariableValue("filltask"));
        // The cache, keyed "collectTask" plus the task id, is consulted only when the option gives
        // no usable id; if it also gives none, the result is 0.
        if (fillTaskId == 0L) {
            String cached = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("collectTask")
                .get("collectTask" + collectTaskId);
            fillTaskId = CollectTaskSaveOp.fillTaskIdOf(cached);
        }
        return fillTaskId;
    }
}
