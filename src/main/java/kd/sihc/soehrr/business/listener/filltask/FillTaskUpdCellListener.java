/*
 * Records which cells a user changed on the fill-task page so that user input can be told apart
 * from filled data. handle skips edits made while the page cache flag fastautofill is "true", then
 * picks the cache invoker of the sheet chosen in sheetcombo. It adds a UserInputRecordDto for each
 * changed cell that is not yet recorded. Finally it writes the list and the sheet manager back to
 * the view and sets the page-cache marker.
 */
package kd.sihc.soehrr.business.listener.filltask;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.common.dto.UserInputRecordDto;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.spread.SpreadListener;

/**
 * 填报页面单元格改动（多个单元格，参数为[{row, col}]）的前置监听：把用户改过的单元格记为当前工作表的录入记录
 * （保存时入库）；快速填数进行中的改动不是用户录入。记下后页面缓存 FillTaskUpdCellListener 为 "true"
 */
public class FillTaskUpdCellListener implements SpreadListener {

    private final SpreadModelParam spreadParam;

    public FillTaskUpdCellListener(SpreadModelParam spreadParam) {
        this.spreadParam = spreadParam;
    }

    @Override
    public void handle(SpreadCBackParam param) {
        IFormView view = spreadParam.getView();
        SheetManager sheetManager = spreadParam.getSheetManager();
        if ("true".equals(view.getPageCache().get("fastautofill")) || sheetManager == null
            || !(param.getArg() instanceof List)) {
            return;
        }
        String sheetName = view.getModel().getDataEntity().getString("sheetcombo");
        CacheObjInvoker invoker = sheetManager.getInvokerByName(sheetName);
        List<UserInputRecordDto> records = invoker.getAllEnableByEntityId(UserInputRecordDto.ENTITY);
        // Duplicates are checked against the growing list, so a cell repeated in one batch, such
        // as two entries for row 2 col 3, is recorded once.
        for (Object item : (List<?>) param.getArg()) {
            JSONObject cell = (JSONObject) item;
            boolean recorded = records.stream()
                .anyMatch(r -> r.getRow() == cell.getIntValue("row") && r.getCol() == cell.getIntValue("col"));
            if (!recorded) {
                UserInputRecordDto record = new UserInputRecordDto();
                record.setSheetName(sheetName);
                record.setRow(cell.getIntValue("row"));
                record.setCol(cell.getIntValue("col"));
                records.add(record);
            }
        }
        // The list is set back on the invoker before the manager is cached, so the cache write
        // includes the new records.
        invoker.setCacheDtoList(records);
        sheetManager.setSheetCache(view);
        view.getPageCache().put("FillTaskUpdCellListener", "true");
    }
}
