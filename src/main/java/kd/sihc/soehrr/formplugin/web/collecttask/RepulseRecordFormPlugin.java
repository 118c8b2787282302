/*
 * Fills the entryentity grid with the reject history of one fill task, whose id arrives as the
 * Long custom parameter "records". The records are sorted by reject time, newest first, and all
 * rows are written in a single batch.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soehrr.business.queryservice.RepulseRecordQueryService;

/**
 * 打回记录插件
 */
public final class RepulseRecordFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long paramValue = parameter.getCustomParam("records");
        // 打回记录
        DynamicObject[] repulseRecords = RepulseRecordQueryService.getByTaskId(Collections.singletonList(paramValue));
        // When the task has no reject records, no rows are created and the grid stays empty.
        if (ObjectUtils.isEmpty(repulseRecords)) return;
        // 按打回时间倒序
        List<DynamicObject> repulseRecordsSorted = Arrays.stream(repulseRecords)
                .sorted(Comparator.comparing((DynamicObject record) -> record.getDate("repulsetime"),
                        Comparator.nullsFirst(Comparator.<Date>naturalOrder())).reversed())
                .collect(Collectors.toList());
        // The reversed nullsFirst comparator puts records without a reject time last. For times t1
        // < t2 plus one null, the order becomes t2, t1, null. Each loop pass adds one value per
        // column, giving one grid row per record in that order.
        TableValueSetter tobeIntoTVS = new TableValueSetter();
        for (DynamicObject record : repulseRecordsSorted) {
            tobeIntoTVS.addField("repulser", record.getString("repulser.name"));
            tobeIntoTVS.addField("repulsetime", record.get("repulsetime"));
            //打回原因
            tobeIntoTVS.addField("rejectreason", record.getString("rejectreason"));
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // batchCreateNewEntryRow is reached through the AbstractFormDataModel cast and inserts
        // every collected row at once.
        model.batchCreateNewEntryRow("entryentity", tobeIntoTVS);
    }


}
