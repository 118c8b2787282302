/*
 * Reads and rewrites the user-input records of fill tasks, one record per sheet cell.
 * FillTaskService.buildSheetManager loads each sheet's records through query. save replaces every
 * stored record of a task with the enabled records in all sheet invokers.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.DataTableManager;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sihc.soehrr.common.dto.UserInputRecordDto;

/**
 * 用户手工录入记录（soehrr_fillbyuserinput：填报任务、工作表、行、列）：填报页面中用户改过的单元格
 */
public class FillByUserInputService {

    private static final HRBaseServiceHelper INPUT_HELPER = new HRBaseServiceHelper(UserInputRecordDto.ENTITY);

    /**
     * 删除填报任务的全部录入记录
     */
    public void delete(Long fillTaskId) {
        INPUT_HELPER.deleteByFilter(new QFilter("filltask", "=", fillTaskId).toArray());
    }

    /**
     * 填报任务某工作表的录入记录
     */
    public List<UserInputRecordDto> query(Long fillTaskId, String sheetName) {
        List<UserInputRecordDto> records = new ArrayList<>();
        // Only row and col are selected; the sheet name is copied from the argument, and the id is
        // read from each result row.
        for (DynamicObject row : INPUT_HELPER.query("row,col",
            new QFilter("filltask", "=", fillTaskId).and("sheetname", "=", sheetName).toArray())) {
            UserInputRecordDto record = new UserInputRecordDto();
            record.setId(row.getLong("id"));
            record.setSheetName(sheetName);
            record.setRow(row.getInt("row"));
            record.setCol(row.getInt("col"));
            records.add(record);
        }
        return records;
    }

    /**
     * 以工作表缓存中生效的录入记录替换填报任务已存的记录
     */
    public void save(Long fillTaskId, SheetManager sheetManager) {
        // The delete comes first, so saving a manager with no enabled records leaves the task with
        // none; the delete and the insert are separate calls.
        delete(fillTaskId);
        List<DynamicObject> rows = new ArrayList<>();
        for (DataTableManager manager : sheetManager.getDataTableManagers()) {
            for (UserInputRecordDto record : manager.getInvoker().<UserInputRecordDto>getAllEnableByEntityId(
                UserInputRecordDto.ENTITY)) {
                DynamicObject row = INPUT_HELPER.generateEmptyDynamicObject();
                row.set("filltask", fillTaskId);
                row.set("sheetname", record.getSheetName());
                row.set("row", record.getRow());
                row.set("col", record.getCol());
                rows.add(row);
            }
        }
        // The save call is skipped when there is nothing to insert.
        if (!rows.isEmpty()) {
            INPUT_HELPER.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
