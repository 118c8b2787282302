/*
 * Removes the data validators from every cell of an area in the first sheet of a compressed
 * workbook JSON. It recompresses only when something was removed, and adds the removed count to a
 * counter the caller supplies, which lets callers processing several sheets learn whether any
 * sheet changed.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;

/**
 * 报表模板回调处理
 */
public final class RptTplCallBackHandler {

    private RptTplCallBackHandler() {
    }

    /**
     * 清除区域内单元格的数据校验，每清除一个计数加一；没有区域时json原样返回，否则返回（压缩的）新json
     */
    public static String optOutFillAreaValidations(AreaSettingDto area, String compressJson,
        AtomicInteger changeCounter) {
        if (area == null) {
            return compressJson;
        }
        JSONObject spreadJson = SpreadJsonHelper.getSpreadJsonByUncompress(compressJson);
        JSONObject sheet = SpreadJsonHelper.getFirstSheet(spreadJson);
        SpreadSelector selector = area.convert2Selector();
        int removed = 0;
        // Rows and columns run from the area's start to start plus span, end exclusive.
        for (int row = selector.getStartRow(); row < selector.getStartRow() + selector.getSpanRow(); row++) {
            for (int col = selector.getStartCol(); col < selector.getStartCol() + selector.getSpanCol(); col++) {
                JSONObject cell = SpreadJsonHelper.getCell(sheet, row, col);
                // Cells that are absent from the JSON, or that have no validator, are not counted.
                if (cell != null && cell.remove("validator") != null) {
                    removed++;
                }
            }
        }
        // When nothing was removed, the input is returned as is, without recompressing and without
        // touching the counter.
        if (removed == 0) {
            return compressJson;
        }
        changeCounter.addAndGet(removed);
        return GzipTools.compressJson(spreadJson.toJSONString());
    }
}
