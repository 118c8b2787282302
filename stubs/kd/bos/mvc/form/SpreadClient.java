/*
 * Stand-in for the host platform: the browser side of a spreadsheet control, as far as the
 * server's calls reach it. It keeps the workbook the server last loaded into the control
 * ("setSpreadJson") and, on "exportExcelFile", writes that workbook's cell values to
 * target/export/<fileName>.xlsx (one sheet per worksheet, with EasyExcel), the file the browser
 * would download.
 */
package kd.bos.mvc.form;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Host;
import kd.bos.host.Values;

final class SpreadClient {

    private static final Map<String, String> WORKBOOKS = new HashMap<>();

    private SpreadClient() {
    }

    static void invoke(String pageId, String key, String methodName, Object[] args) {
        if ("setSpreadJson".equals(methodName)) {
            WORKBOOKS.put(pageId + "/" + key, (String) args[0]);
        } else if ("exportExcelFile".equals(methodName) && WORKBOOKS.containsKey(pageId + "/" + key)) {
            String fileName = String.valueOf(((Map<?, ?>) args[0]).get("fileName"));
            File file = new File("target/export", fileName + ".xlsx");
            file.getParentFile().mkdirs();
            JSONObject sheets = JSON.parseObject(WORKBOOKS.get(pageId + "/" + key), Feature.OrderedField)
                .getJSONObject("sheets");
            List<JSONObject> ordered = new ArrayList<>();
            sheets.values().forEach(sheet -> ordered.add((JSONObject) sheet));
            ordered.sort(Comparator.comparingInt(sheet -> sheet.getIntValue("index")));
            try (ExcelWriter writer = EasyExcel.write(file).build()) {
                for (int i = 0; i < ordered.size(); i++) {
                    writer.write(rows(ordered.get(i)), EasyExcel.writerSheet(i, ordered.get(i).getString("name")).build());
                }
            }
            Host.print("[download] " + file.getPath() + " (" + ordered.size() + " sheets)");
        }
    }

    private static List<List<String>> rows(JSONObject sheet) {
        List<List<String>> rows = new ArrayList<>();
        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        if (dataTable == null) {
            return rows;
        }
        for (String row : dataTable.keySet()) {
            JSONObject cells = dataTable.getJSONObject(row);
            for (String col : cells.keySet()) {
                int rowIndex = Integer.parseInt(row);
                int colIndex = Integer.parseInt(col);
                while (rows.size() <= rowIndex) {
                    rows.add(new ArrayList<>());
                }
                while (rows.get(rowIndex).size() <= colIndex) {
                    rows.get(rowIndex).add("");
                }
                Object value = cells.getJSONObject(col).get("value");
                rows.get(rowIndex).set(colIndex, value == null ? "" : Values.toText(value));
            }
        }
        return rows;
    }
}
