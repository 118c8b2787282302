/*
 * Stand-in for the host's HR layer: one imported row, as {entity id: {field key: value}}.
 */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final String mainEntityId;

    private final JSONObject data;

    public ImportBillData(String mainEntityId, JSONObject data) {
        this.mainEntityId = mainEntityId;
        this.data = data;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public JSONObject getData() {
        return data;
    }
}
