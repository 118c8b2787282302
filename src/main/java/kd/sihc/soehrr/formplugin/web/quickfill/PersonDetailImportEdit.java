/*
 * Import plugin for detail data rows that links each row to a person and to the fill and collect
 * tasks. The extension parameters are parsed as a JSON map, and its filltask and collecttask
 * values are read as strings, with 0 when absent. Before validation, a blank number gets a
 * placeholder. After validation, the placeholder is cleared again, real numbers are resolved to an
 * employee id, and every row receives the fill business status and the task ids.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.sihc.soebs.business.domain.appointeditor.AppointExternalService;

import org.apache.commons.lang3.StringUtils;

/**
 * 明细数据信息导入插件
 *
 */
public class PersonDetailImportEdit implements HRImportPlugin {
    private static final Log LOG = LogFactory.getLog(PersonDetailImportEdit.class);

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs beforeInitValidatorEventArgs) {

    }

    @Override
    public void beforeValidate(BeforeValidateEventArgs beforeValidateEventArgs) {
        String extParams = beforeValidateEventArgs.getExtParams();
        long filltask = getFilltask(extParams);
        // Example: with filltask 123, a blank number becomes wbimport#123. The placeholder is
        // cleared again in afterValidate.
        beforeValidateEventArgs.getBillDatas().forEach(billData->{
            JSONObject data = billData.getData();
            String number = data.getJSONObject(billData.getMainEntityId()).getString("number");
            if(StringUtils.isBlank(number)) {
                data.getJSONObject(billData.getMainEntityId()).put("number", "wbimport#"+filltask);
            }
        });
    }

    @Override
    public void afterValidate(AfterValidateEventArgs afterValidateEventArgs) {
        String extParams = afterValidateEventArgs.getExtParams();
        Map map = JSONObject.parseObject(extParams, Map.class);
        // Values must be strings in the JSON, matching the String.valueOf entries
        // DetailDataCommonList caches; a missing key gives 0.
        long collecttask = Long.parseLong((String)map.getOrDefault("collecttask", "0"));
        long filltask = Long.parseLong((String)map.getOrDefault("filltask", "0"));
        LOG.info("afterValidate collecttask : {} filltask  :{}", collecttask, filltask);
        // 处理人员信息
        List<ImportBillData> billDatas = afterValidateEventArgs.getBillDatas();
        // 处理导入数据
        for (ImportBillData billData : billDatas) {
            JSONObject data = billData.getData();
            JSONObject gzData = data.getJSONObject(billData.getMainEntityId());
            if (gzData.containsKey("number")) {
                String number = gzData.getString("number");
                // Empty numbers and placeholders from beforeValidate are reset to empty, so no
                // placeholder is ever saved.
                if (StringUtils.isEmpty(number) || number.startsWith("wbimport#")) {
                    gzData.put("number", "");
                } else {
                    // A number that matches no person is only logged; the row keeps its number and
                    // gets no employee.
                    DynamicObject employee = AppointExternalService.getPersonBaseInfoByNumber(number);
                    if (!HRObjectUtils.isEmpty(employee)) {
                        gzData.put("employee", employee.getLong("id"));
                    } else {
                        LOG.info("afterValidate number:{} not found employee", number);
                    }
                }
            }
            // Every row gets fill business status B, whether or not it has a number.
            gzData.put("fillbusinessstatus", "B");
            // A task id of 0 means absent and is not written, so any value the row already has
            // stays.
            if (collecttask != 0) {
                gzData.put("collecttask", collecttask);
            }
            if (filltask != 0) {
                gzData.put("filltask", filltask);
            }
        }
    }

    private long getFilltask(String extParams) {
        Map map = JSONObject.parseObject(extParams, Map.class);
        return Long.parseLong((String)map.getOrDefault("filltask", "0"));
    }
}
