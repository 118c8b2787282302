/*
 * Stand-in for the host's HR layer: the imported rows before the validators run.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;

public class BeforeValidateEventArgs extends ImportEventArgs {

    private final List<ImportBillData> billDatas;

    public BeforeValidateEventArgs(String extParams, List<ImportBillData> billDatas) {
        super(extParams);
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
