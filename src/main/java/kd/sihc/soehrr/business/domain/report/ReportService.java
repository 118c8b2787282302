/*
 * Stores the current fill-area coordinates of each fill-task sheet in soehrr_filltaskarea, one row
 * per task and sheet number, and reads them back. The list form takes each sheet's fill area, or
 * its total area when there is no fill area, from RepCacheService through the manager's invoker.
 * It then hands the coordinates to the single-sheet form, which inserts a new row or updates an
 * existing row only when the coordinates changed.
 */
package kd.sihc.soehrr.business.domain.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.DataTableManager;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

/**
 * 报表数据服务：填报任务各工作表填报区（增删行后）的区域坐标，存于 soehrr_filltaskarea（任务、工作表、区域坐标）
 */
public class ReportService {

    private static final ReportService INSTANCE = new ReportService();

    private static final HRBaseServiceHelper FILL_AREA_HELPER = new HRBaseServiceHelper("soehrr_filltaskarea");

    public static ReportService ins() {
        return INSTANCE;
    }

    /**
     * 回写每个工作表的填报区（没有时为合计区）的当前区域坐标
     */
    public void updateFillAreaWhenFillTask(List<DataTableManager> dataTableManagers, Long fillTaskId) {
        for (DataTableManager manager : dataTableManagers) {
            // Sheets that have neither area are skipped, and any row already stored for them is
            // left untouched.
            AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(manager.getInvoker());
            if (area != null) {
                updateFillAreaWhenFillTask(area.getAreaPoint(), fillTaskId, manager.getSheetName());
            }
        }
    }

    /**
     * 回写一个工作表填报区的区域坐标
     */
    public void updateFillAreaWhenFillTask(String areaPoint, Long fillTaskId, String sheetNumber) {
        // When a row already exists, areaPoint must not be null, because equals is called on it.
        DynamicObject fillArea = FILL_AREA_HELPER.loadDynamicObject(filter(fillTaskId, sheetNumber));
        if (fillArea == null) {
            fillArea = FILL_AREA_HELPER.generateEmptyDynamicObject();
            fillArea.set("filltask", fillTaskId);
            fillArea.set("sheetnumber", sheetNumber);
        } else if (areaPoint.equals(fillArea.getString("areapoint"))) {
            return;
        }
        fillArea.set("areapoint", areaPoint);
        FILL_AREA_HELPER.saveOne(fillArea);
    }

    /**
     * 填报任务某工作表保存的填报区坐标，未保存过时为null
     */
    public String queryFillArea(Long fillTaskId, String sheetNumber) {
        DynamicObject fillArea = FILL_AREA_HELPER.queryOne("areapoint", filter(fillTaskId, sheetNumber));
        return fillArea == null ? null : fillArea.getString("areapoint");
    }

    /**
     * Task and sheet number together identify one row, so both conditions are joined with and.
     */
    private static QFilter[] filter(Long fillTaskId, String sheetNumber) {
        return new QFilter("filltask", "=", fillTaskId).and("sheetnumber", "=", sheetNumber).toArray();
    }
}
