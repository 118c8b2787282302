/*
 * Plays a save of person detail 302 while its fill unit is disabled, expecting the error and a
 * cancelled save, then sets fill unit 12 and expects the record to be stored.
 */
package kd.sihc.soehrr.formplugin.web;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class SoehrrHRFieldValidateBillPluginTest {

    @Test
    public void saveIsRefusedWhileTheFillUnitIsDisabledAndRunsWithAnActiveOne() {
        Scenario.play("data examples/demo-data.json", "open soehrr_persondetail 302", "op save",
                "set fillunit 12", "op save")
            .inOrder("error: “fillunit”已被禁用或删除", "operation save cancelled", "setValue fillunit = #12",
                "[store] save soehrr_persondetail #302");
    }
}
