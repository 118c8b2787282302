/*
 * Tasks are checked and changed one at a time, so a task that is not B throws only when its turn
 * comes. By then, earlier tasks in the selection have already been saved within this step.
 */
package kd.sihc.soehrr.opplugin.collecttask;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 填报任务打回：仅“已上报”（B）的填报任务，任务状态改为已打回（C）、单据状态改为待重新上报（F），并记一条打回记录
 * （soehrr_repulserecord：打回人、打回时间、操作参数 variable_rejectreason 中的打回原因）
 */
public class FillTaskRepulseOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("soehrr_repulserecord");
        for (DynamicObject fillTask : e.getDataEntities()) {
            // A null status also fails this check and is refused.
            if (!"B".equals(fillTask.getString("taskstatus"))) {
                throw new KDBizException(ResManager.loadKDString("仅“已上报”的填报任务允许打回。", "FillTaskRepulseOp_0",
                    "sihc-soehrr-opplugin"));
            }
            fillTask.set("taskstatus", "C");
            fillTask.set("billstatus", "F");
            fillTaskHelper.saveOne(fillTask);
            DynamicObject record = recordHelper.generateEmptyDynamicObject();
            // The record links to the fill task by primary key and stamps the current request user
            // as the person who sent it back.
            record.set("filltask", fillTask.getPkValue());
            record.set("repulser", RequestContext.get().getCurrUserId());
            record.set("repulsetime", new Date());
            record.set("rejectreason", getOption().getVariableValue("variable_rejectreason"));
            recordHelper.saveOne(record);
        }
    }
}
