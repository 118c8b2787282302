/*
 * Static callback handlers for the large-detail fill page. Paging and repulse are delegated to
 * FillTaskCallBackHandler, using the workbook JSON held by the page. Importing summary data runs
 * the fill-task import and then rebuilds the detail files from the task's stored workbook. Saving
 * first takes over any finished background-import entries, then persists the page's fill task.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskCallBackHandler;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.common.enums.CallBackEnum;

/**
 * 大明细填报页面的处理：明细行已在明细文件中（页面分录引用），工作簿取页面所存的一份，
 * 翻页、打回及引用汇总数据同填报任务
 */
public final class FillDetailRptCallBackHandler {

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    private FillDetailRptCallBackHandler() {
    }

    public static void previousStep(SpreadModelParam spreadParam) {
        FillTaskCallBackHandler.previousStep(spreadParam);
    }

    public static void nextStep(SpreadModelParam spreadParam) {
        FillTaskCallBackHandler.nextStep(spreadParam);
    }

    /**
     * 打回：以页面的工作簿打开打回对话框
     */
    public static void afterGetJsonToRepulse(SpreadModelParam spreadParam, AbstractFormPlugin plugin) {
        FillTaskCallBackHandler.ins().invokeMethod(CallBackEnum.AFTER_GETJSON_TOREPULSE.getM(),
            FillTaskHelper.getJson(spreadParam.getView()), spreadParam, plugin);
    }

    /**
     * 引用汇总数据：汇总报表的数据覆盖到页面的工作簿，其明细表的填报区行再写成明细文件
     */
    public static void fillTaskImportData(SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        FillTaskCallBackHandler.ins().invokeMethod(CallBackEnum.FILLTASK_IMPORT_DATA.getM(),
            FillTaskHelper.getJson(view), spreadParam, null);
        // Runs after the import; saveDetailFilesOfWorkbook reads the workbook from the task as
        // stored in the database, not from the page.
        new LargeDetailRptService().saveDetailFilesOfWorkbook((Long) view.getModel().getDataEntity().getPkValue(),
            spreadParam.getSheetManager());
    }

    /**
     * 保存：页面数据（含改写的明细文件分录、已完成的后台导入的明细文件）入库，记录录入时间
     */
    public static void saveSpreadData(SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        // Finished background-import entries are merged into the page task first; otherwise saving
        // the page would write its older detail-file entries back over them.
        new LargeDetailRptService().syncImportedDetailFiles(view);
        DynamicObject fillTask = view.getModel().getDataEntity(true);
        fillTask.set("lastrdtime", new Date());
        FILL_TASK_HELPER.saveOne(fillTask);
        // Clearing the changed flag after saving keeps the page from treating the data it just
        // saved as unsaved.
        view.getModel().setDataChanged(false);
    }

    /**
     * 保存后提交
     */
    public static void saveAndSubmit(SpreadModelParam spreadParam) {
        saveSpreadData(spreadParam);
        // Submit runs only after the save returns; an exception from the save stops it.
        spreadParam.getView().invokeOperation("submit");
    }
}
