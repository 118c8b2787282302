/*
 * Asks the client for the non-empty rows of one range per sheet. The callback name is always
 * GET_COMPRESS_RANGE_JSON, so replies to this command are handled by that callback alone.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sihc.soehrr.common.enums.CallBackEnum;

/**
 * 向客户端获取各工作表（按序号）区域的非空行，客户端压缩后以GET_COMPRESS_RANGE_JSON回调，
 * 内容为{序号: [[单元格值...]...]}
 */
public class GetRangeValuesCommand extends SpreadCommand {

    private final Map<Integer, SpreadSelector> selectors;

    public GetRangeValuesCommand(Map<Integer, SpreadSelector> selectors) {
        this.selectors = selectors;
    }

    @Override
    public String getMethodName() {
        return "getRangeValues";
    }

    @Override
    public Object getParam() {
        List<Map<String, Object>> ranges = new ArrayList<>();
        // Adds one entry per map item in the map's iteration order. A selector on sheet 0 starting
        // at row 3, column 1 and spanning 10 rows and 5 columns becomes
        // {"si":0,"row":3,"col":1,"rowCount":10,"colCount":5}. These long key names differ from
        // the short r/c/rc/cc keys of SpreadCommandHelper.getRangeMap.
        selectors.forEach((si, selector) -> {
            Map<String, Object> range = new LinkedHashMap<>();
            range.put("si", si);
            range.put("row", selector.getStartRow());
            range.put("col", selector.getStartCol());
            range.put("rowCount", selector.getSpanRow());
            range.put("colCount", selector.getSpanCol());
            ranges.add(range);
        });
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("callBack", CallBackEnum.GET_COMPRESS_RANGE_JSON.getM());
        param.put("ranges", ranges);
        return param;
    }
}
