/*
 * Ends in-progress collection tasks with status C; the base default lets only status B through,
 * and any other status gets the finish message.
 */
package kd.sihc.soehrr.opplugin.collecttask;

import kd.bos.dataentity.resource.ResManager;

/**
 * 采集任务完成：进行中的任务已完成
 */
public class CollectTaskFinishOp extends CollectTaskEndOp {

    @Override
    protected String endStatus() {
        return "C";
    }

    @Override
    protected String notInProgressMessage() {
        return ResManager.loadKDString("仅“进行中”的采集任务允许完成。", "CollectTaskFinishOp_0", "sihc-soehrr-opplugin");
    }
}
