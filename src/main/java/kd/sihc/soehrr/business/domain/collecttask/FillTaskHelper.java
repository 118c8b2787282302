/*
 * Static helpers for the fill task page. They choose the template version to fill, fill the sheet
 * combo, enable the step buttons, read a sheet's area caches, and close the page together with its
 * detail page. They also run fast fill: dispatchFastFill saves user input and starts FastFillTask
 * through a progress form, and callBackForFastFill reads the success flag that the task returns.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;

/**
 * 填报任务界面辅助类
 */
public final class FillTaskHelper {

    private FillTaskHelper() {
    }

    /**
     * 报表模板填报所用的版本（分录）：最新版本，没有时为当前编辑版本，都没有时为null
     */
    public static DynamicObject getTplVersion(DynamicObject rptTpl) {
        // The first entry marked isnewversion wins at once. Otherwise the last entry marked
        // isnowedit is kept, so entries [nowEdit, new] give the new one.
        DynamicObject nowEdit = null;
        for (DynamicObject entry : rptTpl.getDynamicObjectCollection("entryentity")) {
            if (entry.getBoolean("isnewversion")) {
                return entry;
            }
            if (entry.getBoolean("isnowedit")) {
                nowEdit = entry;
            }
        }
        return nowEdit;
    }

    /**
     * 页面填报任务的工作簿（压缩json），没有时为空串
     */
    public static String getJson(IFormView view) {
        String json = view.getModel().getDataEntity().getString("reportcontent_tag");
        return json == null ? "" : json;
    }

    /**
     * 工作表下拉框的选项：采集任务分给执行单位的报表模板（值为编码，显示名称）
     */
    public static void initEntrySpreadData(IFormView view, Long solutionId, long exeunitId) {
        ComboEdit sheetCombo = view.getControl("sheetcombo");
        // Each pair's key becomes the combo value and its value the display text; step navigation
        // moves through these values in sheetcombo.
        sheetCombo.setComboItems(CollectTaskService.ins().getCollectRpttplNumberAndNames(solutionId, exeunitId).stream()
            .map(pair -> new ComboItem(new LocaleString(pair.getValue()), pair.getKey())).collect(Collectors.toList()));
    }

    /**
     * 上一步、下一步按钮按当前工作表在顺序中的位置可用
     */
    public static void setEnableStep4FillTask(IFormView view, String activeSheet, List<String> orderSheetNumbers) {
        // With order [A, B, C], A enables only next and C only previous; a sheet not in the list
        // disables both.
        int index = orderSheetNumbers.indexOf(activeSheet);
        view.setEnable(index > 0, "filltaskpreviousstep");
        view.setEnable(index >= 0 && index < orderSheetNumbers.size() - 1, "filltasknextstep");
    }

    /**
     * 当前工作表的区域缓存
     */
    public static List<ReportCacheDto> getAreaDataBySheet(SpreadModelParam spreadParam) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        // Returns a fresh empty list rather than null when the page has no sheet manager, so
        // callers can iterate directly.
        return sheetManager == null ? new ArrayList<>() : areas(sheetManager.getInvoker());
    }

    /**
     * 某工作表的区域缓存，没有该表时为空
     */
    public static List<ReportCacheDto> getAreaDataBySheet(SpreadModelParam spreadParam, String sheetNumber) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        return sheetManager == null ? new ArrayList<>() : areas(sheetManager.getInvokerByName(sheetNumber));
    }

    private static List<ReportCacheDto> areas(CacheObjInvoker invoker) {
        return invoker == null ? new ArrayList<>() : invoker.getAllEnableByEntityId(RepCacheService.AREA_ENTITY);
    }

    public static String fastFillError() {
        return ResManager.loadKDString("快速填数失败，请稍后重试。", "FillTaskHelper_0", "sihc-soehrr-business");
    }

    /**
     * 关闭填报任务打开的“维护明细数据”页面，再关闭填报任务页面
     */
    public static void closeFillTaskPage(IFormView view) {
        // The cached page id is removed before closing, so a later call does not try to close the
        // same page again. An id that no longer resolves gives null and is skipped.
        String mainTainDetailId = view.getPageCache().get("maintaindetail");
        view.getPageCache().remove("maintaindetail");
        IFormView mainTainDetailView = mainTainDetailId == null ? null : view.getView(mainTainDetailId);
        if (mainTainDetailView != null) {
            mainTainDetailView.close();
        }
        view.close();
    }

    /**
     * 快速填数：清除已存的用户录入记录（缓存中已标记删除的不再保存），再以进度界面派发后台任务，
     * 任务结束后插件以其名称为标识在 closedCallBack 中收到结果
     */
    public static void dispatchFastFill(Map<String, Object> params, IFormView view, AbstractFormPlugin plugin,
        SpreadModelParam spreadParam) {
        Long fillTaskId = (Long) view.getModel().getDataEntity().getPkValue();
        SheetManager sheetManager = spreadParam.getSheetManager();
        // User input records are saved and the sheet cache is written back before the job starts;
        // without a sheet manager both steps are skipped.
        if (sheetManager != null) {
            new FillByUserInputService().save(fillTaskId, sheetManager);
            sheetManager.setSheetCache(view);
        }
        // The passed map is changed in place; FastFillTask reads the task id from this key.
        params.put("filltaskid", fillTaskId);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("soehrr");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("fastautofill");
        // A new random id for each dispatch, so repeated fast fills run as separate jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(FastFillTask.class.getName());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("快速填数", "FillTaskHelper_1", "sihc-soehrr-business"));
        // The close callback's action id is the plugin's name, which is how the plugin recognises
        // the end of the job.
        jobFormInfo.setCloseCallBack(new CloseCallBack(plugin, plugin.getPluginName()));
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * 大明细表快速填数结束：清除进行中标记；任务失败时提示，成功时把任务填入工作簿的明细表行写成明细文件
     */
    public static void callBackForFastFill(SpreadModelParam spreadParam, List<String> orderSheetNumbers, long fillTaskId,
        Object returnData) {
        IFormView view = spreadParam.getView();
        // The flag is cleared first, whatever the outcome, so the next save on the page does not
        // start fast fill again.
        view.getPageCache().remove("fastautofill");
        // returnData is expected to be a map holding the serialized TaskInfo under taskinfo; any
        // other shape counts as failure.
        Object taskInfoStr = returnData instanceof Map ? ((Map<?, ?>) returnData).get("taskinfo") : null;
        TaskInfo taskInfo = taskInfoStr == null ? null
            : SerializationUtils.fromJsonString((String) taskInfoStr, TaskInfo.class);
        // The task data is the json written by FastFillTask's feedbackCustomdata. Anything other
        // than success "true" shows the retry message.
        if (taskInfo == null || !"true".equals(JSON.parseObject(taskInfo.getData()).getString("success"))) {
            view.showTipNotification(fastFillError());
            return;
        }
        // The sheet manager is rebuilt from the stored task rather than taken from the page, so
        // the detail files follow what the job saved.
        new LargeDetailRptService().saveDetailFilesOfWorkbook(fillTaskId,
            FillTaskService.ins().buildSheetManager(fillTaskId));
    }
}
