/*
 * Holds singleton domain operations on fill tasks stored in the soehrr_filltask entity. The main
 * path is buildSheetManager. It reads the report templates linked to a task and creates one sheet
 * per template number. For each sheet it loads the template version's area and variable data into
 * the sheet's invoker, tags every enabled area with the template's type and number, replaces the
 * fill area's point with the one saved for the task, and loads the saved user-input records.
 * initCacheData puts that manager into the page cache. The other methods load a task by id, change
 * one field or relation, and write it back.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.business.domain.report.ReportService;

/**
 * 填报任务领域服务
 */
public class FillTaskService {

    /**
     * Shared instance returned by ins(); the class has only static final fields, so one instance
     * serves every caller.
     */
    private static final FillTaskService INSTANCE = new FillTaskService();

    /**
     * Helper bound to soehrr_filltask, used for every direct load, query and save of fill tasks in
     * this class.
     */
    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    /** 快速填数状态：明细数据已拉取完成（A、B 为明细数据生成中） */
    private static final String FAST_FILL_STATUS_PULL_FINISH = "C";

    public static FillTaskService ins() {
        return INSTANCE;
    }

    /**
     * 填报页面的指标与区域缓存：生成任务的工作表管理器并放入页面缓存
     */
    public void initCacheData(SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        // The page data entity's primary key is taken as the fill task id and cast to Long, so the
        // page model must be a fill task record.
        buildSheetManager((Long) view.getModel().getDataEntity().getPkValue()).setSheetCache(view);
    }

    /**
     * 填报任务的工作表管理器：每个报表模板一个工作表，载入模板所用版本的区域与变量（区域标记模板类型，
     * 填报区取任务已保存的区域坐标）及已保存的用户录入记录
     */
    public SheetManager buildSheetManager(Long fillTaskId) {
        DynamicObject[] rptTplRows = new ReportQueryService().getRptTplByFillTasks(fillTaskId);
        // Sheet numbers are collected first so the SheetManager is created with its full sheet
        // list before the loop looks up each sheet's invoker by name.
        List<String> sheetNumbers = Arrays.stream(rptTplRows)
            .map(row -> row.getDynamicObject("rpttpl").getString("number")).collect(Collectors.toList());
        SheetManager sheetManager = new SheetManager(sheetNumbers);
        for (DynamicObject row : rptTplRows) {
            DynamicObject rptTpl = row.getDynamicObject("rpttpl");
            String sheetNumber = rptTpl.getString("number");
            CacheObjInvoker invoker = sheetManager.getInvokerByName(sheetNumber);
            // A template without a version gets no area or variable data loaded for its sheet; the
            // tagging, fill-area and user-input steps below still run on that invoker.
            DynamicObject version = FillTaskHelper.getTplVersion(rptTpl);
            if (version != null) {
                RepCacheService.ins().loadCacheDtos(invoker, version.getLong("id"));
            }
            // Only the detail type is carried over; any other rpttype leaves the areas' template
            // type null, and LargeDetailRptService.saveDetailFilesOfWorkbook skips every area not
            // tagged DETAIL.
            RptTypeEnum rptType = RptTypeEnum.DETAIL.getType().equals(rptTpl.getString("rpttype")) ? RptTypeEnum.DETAIL
                : null;
            invoker.<AreaSettingDto>getAllEnableByEntityId(RepCacheService.AREA_ENTITY)
                .forEach(area -> {
                    area.setRptTplType(rptType);
                    area.setRptTplNumber(sheetNumber);
                });
            AreaSettingDto fillArea = RepCacheService.ins().getFillOrTotalArea(invoker);
            String areaPoint = ReportService.ins().queryFillArea(fillTaskId, sheetNumber);
            // The task's saved point replaces the template's point only when both exist, and the
            // template point is first kept in originAreaPoint so it is not lost once the task's
            // own, possibly resized, coordinates take over.
            if (fillArea != null && areaPoint != null) {
                fillArea.setOriginAreaPoint(fillArea.getAreaPoint());
                fillArea.setAreaPoint(areaPoint);
            }
            // The saved user-input records become this sheet's cached list, so the sheet starts
            // with the cells the user edited before.
            invoker.setCacheDtoList(new FillByUserInputService().query(fillTaskId, sheetNumber));
        }
        return sheetManager;
    }

    /**
     * 标记填报任务在快速填数后明细数据是否有变更
     */
    public void updateIsModifyAfterFill(long fillTaskId, boolean isModifyAfterFill) {
        updateField(fillTaskId, "ismodifyafterfill", isModifyAfterFill);
    }

    /**
     * 同 updateIsModifyAfterFill，明细数据列表以此名调用
     */
    public void updateIsModifyAfterFills(long fillTaskId, boolean isModifyAfterFill) {
        updateIsModifyAfterFill(fillTaskId, isModifyAfterFill);
    }

    /**
     * 明细数据导入后，将填报任务的快速填数状态置为已拉取完成
     */
    public void setFastFillStatusPullFinish(long fillTaskId) {
        updateField(fillTaskId, "fastfillstatus", FAST_FILL_STATUS_PULL_FINISH);
    }

    /**
     * 保存修改后的填报任务（如定时发布时暂存的消息内容 msgcontent_tag）
     */
    public void updateFillTask(DynamicObject[] fillTasks) {
        FILL_TASK_HELPER.update(fillTasks);
    }

    private void updateField(long fillTaskId, String field, Object value) {
        // An unknown id is ignored without error; otherwise the whole loaded record, with the one
        // field changed, is written back.
        DynamicObject fillTask = FILL_TASK_HELPER.loadSingle(fillTaskId);
        if (fillTask != null) {
            fillTask.set(field, value);
            FILL_TASK_HELPER.updateOne(fillTask);
        }
    }

    /**
     * 采集任务删除后，清除由填报任务下发出的采集任务的关联（hatchsolution 置 0，即未下发）
     *
     * @param collectTaskIds 已删除的采集任务 id
     */
    public void deleteHatchsolution(List<Object> collectTaskIds) {
        // Only hatchsolution is loaded, the single field the loop changes before all matching
        // tasks are saved in one call.
        DynamicObject[] fillTasks = FILL_TASK_HELPER.load("hatchsolution",
            new QFilter("hatchsolution", "in", collectTaskIds).toArray());
        for (DynamicObject fillTask : fillTasks) {
            fillTask.set("hatchsolution", 0L);
        }
        FILL_TASK_HELPER.save(fillTasks);
    }

    /**
     * 填报任务的Excel导入是否已完成（超出最大行数的导入在后台进行时为否）
     */
    public Boolean isImportSuccess(long fillTaskId) {
        DynamicObject fillTask = FILL_TASK_HELPER.queryOne("isimportsuccess", fillTaskId);
        // A missing task counts as not imported, so the result is false rather than null even
        // though the return type is Boolean.
        return fillTask != null && fillTask.getBoolean("isimportsuccess");
    }
}
