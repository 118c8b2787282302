/*
 * Reacts to a cell-selection callback by sending a GetFormulaCommand. The command asks the client
 * for the formulas of the selected cells and names OPEN_FORMULA_JSON as the callback that carries
 * them back.
 */
package kd.sihc.soehrr.business.listener;

import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.spread.SpreadListener;
import kd.sihc.soehrr.common.spread.command.GetFormulaCommand;

/**
 * 选中单元格后向客户端获取公式（回调OPEN_FORMULA_JSON，带回所选单元格），以打开设置公式弹窗
 */
public class AfterSetFormulaSelectListener implements SpreadListener {

    /**
     * Supplies the spread control that the command is sent to.
     */
    private final SpreadModelParam spreadParam;

    public AfterSetFormulaSelectListener(SpreadModelParam spreadParam) {
        this.spreadParam = spreadParam;
    }

    @Override
    public void handle(SpreadCBackParam param) {
        new GetFormulaCommand(CallBackEnum.OPEN_FORMULA_JSON.getM(), param.getArg()).invokeMethod(spreadParam);
    }
}
