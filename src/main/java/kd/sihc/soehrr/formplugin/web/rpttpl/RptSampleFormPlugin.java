/*
 * Prepares and drives the sample spreadsheet shown under a report template form. On bind it loads
 * the sample's compressed spread JSON, cleans it if the parent changed the period type, and pushes
 * it to the client spread control. It then sends one batch of workbook, toolbar and sheet commands
 * and loads the template's variables. Later operations lock or unlock the sheet, or ask the client
 * for formulas or JSON; those replies come back through spreadCallBack and go to handler
 * singletons. The template number written to the model's "number" field at bind time is the key
 * later operations use to query the template again.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleCallBackHandler;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplCallBackHandler;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplFormHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplToolBarAskExecutor;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.business.listener.AfterSetFormulaSelectListener;
import kd.sihc.soehrr.business.listener.UpdRunVarListener;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;
import kd.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.spread.SpreadClientInvoker;
import kd.sihc.soehrr.common.spread.command.CopyTypeCommand;
import kd.sihc.soehrr.common.spread.command.GetFormulaCommand;
import kd.sihc.soehrr.common.spread.command.GetSpreadJsonCommand;
import kd.sihc.soehrr.common.spread.command.HideRbForConfigCommand;
import kd.sihc.soehrr.common.spread.command.SampleToolbarGroupsCommand;
import kd.sihc.soehrr.common.spread.command.SetBtnVisCommand;
import kd.sihc.soehrr.common.spread.command.SetSheetNameCommand;
import kd.sihc.soehrr.common.spread.command.SetWorkbookOptionsSampleCommand;
import kd.sihc.soehrr.common.spread.command.SpreadBatchInvoker;
import kd.sihc.soehrr.common.spread.helper.SpreadCommandHelper;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表模板-样例polugin.
 */
public final class RptSampleFormPlugin extends SihcSpreadBasePlugin {

    /**
     * The order matters: the JSON is loaded, a sheet manager is ensured, the JSON is cleaned and
     * sent, and only then are commands and variables applied to the client control.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reads the template number from the show parameter and stores it in the model, so the
        // rpt_modify operation can query the same template later without the show parameter.
        String rptTplNumber = getView().getFormShowParameter().getCustomParam("number");
        // polugin.初始化写入报表模板编号
        getModel().setValue("number", rptTplNumber);

        // Fetches only the named fields. islocksample is read below, samplejson_tag is the
        // fallback JSON source, and the rest are passed to the helpers.
        DynamicObject rptTpl = RptTplService.getInstance()
            .queryFieldByNumber(rptTplNumber, false,
                    new String[]{"reportclassify", "collecttype", "islocksample", "isnewversion", "isnowedit", "rpttype", "samplejson_tag"});
        // 2.初始化样例polugin，获取样例json
        String sampleViewCompressJson = getSampleSpreadJson(rptTpl);
        SpreadModelParam spreadParam =  getSpreadParam();
        // Builds a sheet manager from the uncleaned JSON only when the spread param has none;
        // beforeInitSpread relies on spreadParam.getSheetManager() being set.
        if (Objects.isNull(spreadParam.getSheetManager())) {
            SpreadCommandHelper.genSheetManagerByView(getView(), sampleViewCompressJson);
        }
        // Parsed before beforeInitSpread runs, so the variable loading below sees the original
        // JSON, not the cleaned version sent to the client.
        JSONObject sampleViewSpreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(
            sampleViewCompressJson);
        // May return altered JSON when the parent marked a period-type change; whatever comes back
        // is what the client control displays.
        sampleViewCompressJson = beforeInitSpread(sampleViewCompressJson, getView());
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getCliViProxy(), getSpreadKey(), sampleViewCompressJson);

        // 5.样例：设置sheeName/工作簿选项/工具栏/穿透关闭/小按钮隐藏命令和调用
        SetSheetNameCommand sheetNameCommand = new SetSheetNameCommand(new String[]{rptTplNumber});
        SetWorkbookOptionsSampleCommand setWorkbookOptionsCommand = new SetWorkbookOptionsSampleCommand(
                false);
        CopyTypeCommand copyTypeCommand = new CopyTypeCommand(Collections.singletonList(Pair.of(0, 1)));

        // Toolbar groups are derived from the queried template record rather than fixed.
        SampleToolbarGroupsCommand toolbarGroupsCommand = RptSampleFormHelper.genSampleToolParam(rptTpl);
        //穿透关闭
        SetBtnVisCommand setBtnVisCommand = new SetBtnVisCommand(false);
        HideRbForConfigCommand hideRbForConfigCommand = new HideRbForConfigCommand("4");

        // All six commands go to the client in a single batch call, in the order listed.
        SpreadBatchInvoker.getInstance(getSpreadParam(), Lists.newArrayList(setWorkbookOptionsCommand,
                toolbarGroupsCommand, hideRbForConfigCommand, setBtnVisCommand, sheetNameCommand, copyTypeCommand)).call();

        // 根据RptTpl对象将对应的变量生成到变量配置表
        long currentEntryId = RptTplService.getInstance().getCurrentEntryId(rptTpl);
        // Passes true as the final flag here; the rpt_modify path calls the same helper with
        // false.
        RptSampleFormHelper.loadVarsByRptTpl(spreadParam, sampleViewSpreadJsonObject, rptTpl, currentEntryId, true);

        // A locked sample runs the locksheet operation, which beforeDoOperation handles. The
        // parent's rpt_modify menu is then shown so the user can unlock it again.
        if (rptTpl.getBoolean("islocksample")) {
            getView().invokeOperation("locksheet");
            // 显示维护样例菜单
            getView().getParentView().setVisible(Boolean.TRUE, "rpt_modify");
        }

    }

    /**
     * Dispatches on the operate key and never cancels the operation. The two formula and JSON
     * branches only start a client request; their results return later through spreadCallBack.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Locks the sheet named "Sheet1" and every toolbar item, then sends HideRbForConfigCommand
        // "3" with its default hide setting.
        if (HRStringUtils.equals(operateKey, "locksheet")) {
            // 锁定
            SpreadClientInvoker
                    .invokeLockSheetMethod(getCliViProxy(), getSpreadKey(), Collections.singletonList("Sheet1"));
            SpreadClientInvoker.invokeLockAllToolbarItems(getCliViProxy(), getSpreadKey(), true);
            HideRbForConfigCommand cmd = new HideRbForConfigCommand("3");
            cmd.invokeMethod(super.getSpreadParam());

        } else if (HRStringUtils.equals(CallBackEnum.GET_SAMPLE_SPREADJSON.getM(), operateKey)) {
            // 获取样例json->保存样例json
            GetFormulaCommand getFormulaCommand = new GetFormulaCommand(CallBackEnum.GET_SAMPLE_FORMULAS.getM());
            // The callback name given to the command is the method name the client replies with.
            // spreadCallBack then routes it to RptSampleCallBackHandler.
            getFormulaCommand.invokeMethod(super.getSpreadParam());

        } else if (HRStringUtils.equals(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), operateKey)) {
            GetSpreadJsonCommand getSpreadJsonCommand = new GetSpreadJsonCommand(
                    CallBackEnum.ONLY_SAVE_SAMPLE.getM());
            // Asks the client for the full spread JSON, tagged with ONLY_SAVE_SAMPLE so the reply
            // is routed back by that name.
            getSpreadJsonCommand.invokeMethod(super.getSpreadParam());
        } else if (HRStringUtils.equals(operateKey, "rpt_modify")) {
            // 维护样例：取消锁定
            SpreadClientInvoker
                    .invokeUnLockSheetMethod(getCliViProxy(), getSpreadKey(), Collections.singletonList("Sheet1"));
            // Mirrors locksheet: it unlocks "Sheet1" and the toolbar, sets command "3" to not
            // hidden, and reissues "4" with its default setting.
            SpreadClientInvoker.invokeLockAllToolbarItems(getCliViProxy(), getSpreadKey(), false);

            HideRbForConfigCommand cmd = new HideRbForConfigCommand("3");
            cmd.setHide(false);
            cmd.invokeMethod(super.getSpreadParam());
            cmd = new HideRbForConfigCommand("4");
            cmd.invokeMethod(super.getSpreadParam());

            // Uses the number stored at bind time and repeats the bind-time field list, so the
            // helper gets the same shape of template record.
            String rptTplNumber = (String) getModel().getValue("number");
            DynamicObject rptTpl = RptTplService.getInstance()
                .queryFieldByNumber(rptTplNumber, false,
                        new String[]{"reportclassify", "collecttype", "islocksample", "isnewversion", "isnowedit", "rpttype", "samplejson_tag"});
            long currentEntryId = RptTplService.getInstance().getCurrentEntryId(rptTpl);
            String sampleViewCompressJson = getSampleSpreadJson(rptTpl);
            JSONObject sampleViewSpreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(
                sampleViewCompressJson);
            // Reloads variables from the current sample JSON, passing false where afterBindData
            // passes true.
            RptSampleFormHelper.loadVarsByRptTpl(getSpreadParam(), sampleViewSpreadJsonObject, rptTpl, currentEntryId, false);


        }
    }

    /**
     * Client replies with no method name are ignored. OPEN_FORMULA_JSON opens the formula page
     * with the custom argument, and every other name goes to RptSampleCallBackHandler together
     * with this plugin.
     */
    @Override
    public void spreadCallBack(SpreadCBackParam param) {
        String methodName = param.getMethodName();
        if (HRStringUtils.isEmpty(methodName)) {
            return;
        }

        if (CallBackEnum.OPEN_FORMULA_JSON.getM().equals(methodName)) {
            RptTplFormHelper.showFormulaPage(param.getCusArg(), this, super.getSpreadParam(), param.getArg());
        } else {
            RptSampleCallBackHandler.ins().invokeMethod(methodName, param.getArg(), super.getSpreadParam(), this);
        }
    }

    @Override
    public void toolBarAskExecute(SpreadCBackParam spArg) {
        super.toolBarAskExecute(spArg);
        // Runs the base handling first, then lets RptTplToolBarAskExecutor act on the same
        // argument.
        RptTplToolBarAskExecutor.ins().invokeMethod(spArg, getSpreadParam(), this);
    }

    @Override
    public void initialize() {
        // Registers listeners on the base plugin: value updates are observed before they apply,
        // and cell selection after it happens.
        super.initialize();
        // 修改报表/模板中涉及变量字段的值之后，通知处理方法。
        UpdRunVarListener updRunVarListener = new UpdRunVarListener(getView());
        this.registerBeforeEvent(ActionNameEnum.UPDATE_VALUE, updRunVarListener);

        // 选中单元格后触发 设置公式弹窗
        AfterSetFormulaSelectListener afterSetFormulaSelectListener = new AfterSetFormulaSelectListener(getSpreadParam());
        this.registerAfterEvent(ActionNameEnum.CELL_SELECT, afterSetFormulaSelectListener);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cce) {

        super.closedCallBack(cce);

        // Only the soehrr_setformula popup is handled; return data that HRMapUtils reports as
        // empty ends the method without sending a command.
        String actionId = cce.getActionId();
        if (HRStringUtils.equals(actionId, "soehrr_setformula")) {
            Map<String,Object> result = ((Map<String, Object>) cce.getReturnData());
            if (HRMapUtils.isEmpty(result)) {
                return;
            }
            // The serialized cell is written to the show parameter, and the parameter is cached
            // before the formula request goes out, so it is available when the reply arrives in a
            // later server request.
            getView().getFormShowParameter().setCustomParam("cell", GzipTools.toByteSerialized(result.get("cell")));
            getView().cacheFormShowParameter();
            // Requests formulas under GET_FORMULA_4SAVESHEET, so the reply is dispatched by that
            // name in spreadCallBack.
            GetFormulaCommand getFormulaCommand = new GetFormulaCommand(CallBackEnum.GET_FORMULA_4SAVESHEET.getM());
            getFormulaCommand.invokeMethod(super.getSpreadParam());
        }
    }


    /**
     * Acts only when the user answers Yes to the has_no_formulas prompt; any other box or answer
     * does nothing here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);

        String callBackId = mbce.getCallBackId();
        if (HRStringUtils.equals(callBackId, "has_no_formulas") &&
                MessageBoxResult.Yes.equals(mbce.getResult())) {
            IFormView rptTplView = getView().getParentView();
            OperateOption option = OperateOption.create();
            // Runs the parent's nextstep again with has_no_formulas set to "0". sendFormAction
            // then pushes the parent view's changes to the client, because the operation was
            // started from this child view.
            option.setVariableValue("has_no_formulas", "0");
            rptTplView.invokeOperation("nextstep", option);
            getView().sendFormAction(rptTplView);
        }

    }

    /**
     * 初始化前逻辑：若业务状态修改成“变周期”，则需要清理填报区域校验、删除变周期变量，必要时回写样例json并保存.
     */
    private String beforeInitSpread(String sampleViewCompressJson, IFormView sampleView) {
        // Without a parent view there is no period-type flag or parent sheet to consult, so the
        // JSON is returned unchanged.
        IFormView rptTplView = sampleView.getParentView();
        if (rptTplView == null) {
            return sampleViewCompressJson;
        }
        // A missing flag counts as false, and the JSON is then returned untouched.
        Boolean isChangeCyc = rptTplView.getFormShowParameter().getCustomParam("key_change_iscyctype");
        if (Objects.nonNull(isChangeCyc) && isChangeCyc) {
            SpreadModelParam spreadParam =  super.getSpreadParam();
            // Both cleanup steps receive this counter; a value above zero afterwards means the
            // JSON changed and must be saved.
            AtomicInteger isReloadSpreadControl = new AtomicInteger(0);
            SheetManager rptTplSheetManager = SheetManager.getSheetFromView(rptTplView);

            // 1.复制场景：沿用父页面的变量，无需改变变量
            Boolean isCopy = rptTplView.getFormShowParameter().getCustomParam("iscopy");
            // When copying and the parent has enabled variables, they are cached into this sheet
            // manager and the JSON is returned unchanged. A copy whose list is empty falls through
            // to the cleanup steps.
            if (Objects.nonNull(isCopy) && isCopy) {
                List<RepRuntimeVar> parentRptVars = rptTplSheetManager.getInvoker()
                        .getAllEnableByEntityId("soehrr_rpttplvar");
                if (HRCollUtil.isNotEmpty(parentRptVars)) {
                    spreadParam.getSheetManager().getInvoker().setCacheDtoList(parentRptVars);
                    spreadParam.getSheetManager().setSheetCache(sampleView);
                    return sampleViewCompressJson;
                }
            }
            // 2.获取填报/合计区域，清理区域校验
            AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(rptTplSheetManager.getInvoker());
            sampleViewCompressJson = RptTplCallBackHandler.optOutFillAreaValidations(
                    fillOrTotalArea, sampleViewCompressJson,
                    isReloadSpreadControl);
            // 2.2统一删除“变周期变量”
            sampleViewCompressJson = RptTplVarService.getInstance()
                        .deleteBelongPeriodVars(spreadParam, sampleViewCompressJson, isReloadSpreadControl, true);
            // 3.有变化时回写当前分录的样例json并保存
            if (isReloadSpreadControl.get() > 0) {
                // Writes the cleaned JSON into every entry flagged isnowedit, so the saved
                // template keeps the same sample the client shows.
                DynamicObjectCollection entryEntity = rptTplView.getModel().getEntryEntity("entryentity");
                for (DynamicObject entry : entryEntity) {
                    boolean isCurrent = entry.getBoolean("isnowedit");
                    if (isCurrent) {
                        entry.set("samplejson_tag", sampleViewCompressJson);
                    }
                }
                // Options are passed to the parent's save operation; their handling lives in that
                // operation.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("isshowmessage", "false");
                operateOption.setVariableValue("saveBase", "0");
                rptTplView.invokeOperation("save", operateOption);
            }
        }
        return sampleViewCompressJson;
    }



    /**
     * Sources are tried in order: JSON held by the parent view, then the current entry's
     * samplejson_tag. If the template has no current entry, the built-in compressed default is
     * used. An entry whose tag is empty returns that empty value.
     */
    private String getSampleSpreadJson(DynamicObject rptTpl) {
        // 获取样例spreadjson
        String sampleViewCompressJson = SoeHrrPageUtils.getSpreadJsonByPView(getView().getParentView());
        if (HRStringUtils.isEmpty(sampleViewCompressJson)) {
            DynamicObject currentEntry = RptTplService.getInstance().getCurrentEntry(rptTpl);
            if (null == currentEntry) {
                sampleViewCompressJson = "base64H4sIAAAAAAAAA6VUXY7TMBC+ysrPZZWWBUHe2LYrKrEUteUJocqNJ62pY0f2pD9b7Ql45B7cgNvAPRjbSbtRu7xQKY09P9/8fDM5sA1YJ41mKeveXPeuX7MO40qZ7WcHdmD5cmBNydKcKwcdtpLLlaIHR3rDlRQDjpylaCuovQZ7zQuZvbOW7xuFRLAc5Qb6XGWVoqPR93wni6oYRZXRjqXdJKlB+qbcf+IOYbjLQE1xr+CYQTAY7hC0CCYTrpfQRMoax/fABdhxWUMTcFY5NMUH6ZClX77SXcny1nArjkYvO8ytAJCOBzaZzR8UgsN5ZpSCDOdJcvPWa6g+ivecAVXrpuDvIJqsrK+o0hT4la8w862YmG285tY8gJ5ZLpXUSxJPUWbrmRmKU1ltm75RVaEvmOEKQmrjPJcZUCoisHMI7xlf+C4eWHL8c7GxB5YbnxzTxhZcXbVf3V65uyLi5MJK9kg/goWcVwo99x+NgEtQwevPz++/f/1gdWJ3UXNrxJ5EymRr36HAakClLkXWBk3W/whzhhggiIn/hVCQYx+UGmkBuzA4aMq2wAV648zUnbQNmyequyEdlr6Ih1raS0IMvcQVmcSqxxUSrRDQaFUK5wc0VkM8P6ulnKbIMWjo7p6cTfSJg3Kcb6/hFZp7sMu4NiOdGxfXobRSo7/7OCUvwU7lQ+jTVgqf7Btf3gr87lPmYVfXUgtfxaN3NxibcgoXV3UCjoBorl3rOxHFMcO2ZqTpw4NnDlF8yWFAfOB5hCi+5HAnaXFtSzQUEseLb1RC27Tu/hn4+GmHaxW1QdZDQqP0F9LgFm1ZBQAA";
            } else {
                sampleViewCompressJson = currentEntry.getString("samplejson_tag");
            }
        }
        return sampleViewCompressJson;
    }
}
