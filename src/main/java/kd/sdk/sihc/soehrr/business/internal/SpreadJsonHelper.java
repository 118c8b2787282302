/*
 * Reads and edits the spreadsheet JSON of a report. A compressed string is unpacked through
 * GzipTools and parsed with its key order kept. getFirstSheet picks the sheet whose index is 0
 * from sheets. getCell and getOrCreateCell walk data.dataTable, keyed first by the row string and
 * then by the column string. getCell only reads and returns null at the first missing level, while
 * getOrCreateCell fills each missing level with an order-keeping object so a value can be put in
 * place.
 */
package kd.sdk.sihc.soehrr.business.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;

/**
 * 报表json工具
 */
public final class SpreadJsonHelper {

    private SpreadJsonHelper() {
    }

    /**
     * 解压并解析压缩存储的报表json；空值返回null
     */
    public static JSONObject getSpreadJsonByUncompress(String compressJson) {
        // Feature.OrderedField keeps sheet and cell keys in their stored order, so a later
        // toJSONString writes them back in the same sequence.
        return JSON.parseObject(GzipTools.uncompressJson(compressJson), Feature.OrderedField);
    }

    /**
     * 工作簿中序号为0的工作表（报表模板所在工作表），没有时为null
     */
    public static JSONObject getFirstSheet(JSONObject spreadJson) {
        JSONObject sheets = spreadJson == null ? null : spreadJson.getJSONObject("sheets");
        if (sheets != null) {
            for (Object sheet : sheets.values()) {
                // getIntValue gives 0 when index is missing, so a sheet without an index is also
                // returned if it comes first.
                if (((JSONObject) sheet).getIntValue("index") == 0) {
                    return (JSONObject) sheet;
                }
            }
        }
        return null;
    }

    /**
     * 工作表中某单元格的数据节点，没有时建立
     */
    public static JSONObject getOrCreateCell(JSONObject sheet, int row, int col) {
        JSONObject data = child(sheet, "data");
        JSONObject dataTable = child(data, "dataTable");
        return child(child(dataTable, String.valueOf(row)), String.valueOf(col));
    }

    private static JSONObject child(JSONObject node, String key) {
        JSONObject child = node.getJSONObject(key);
        if (child == null) {
            child = new JSONObject(true);
            node.put(key, child);
        }
        return child;
    }

    /**
     * 工作表中某单元格的数据节点（data.dataTable[行][列]），没有时为null
     */
    public static JSONObject getCell(JSONObject sheet, int row, int col) {
        JSONObject data = sheet == null ? null : sheet.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        JSONObject rowNode = dataTable == null ? null : dataTable.getJSONObject(String.valueOf(row));
        return rowNode == null ? null : rowNode.getJSONObject(String.valueOf(col));
    }
}
