/*
 * Stand-in for the host's HR layer: the rows that passed the validators, before they are saved.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;

public class AfterValidateEventArgs extends BeforeValidateEventArgs {

    public AfterValidateEventArgs(String extParams, List<ImportBillData> billDatas) {
        super(extParams, billDatas);
    }
}
