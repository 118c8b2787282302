/*
 * Supplies the set of form field keys that the inherited HR field validation checks: report
 * classify, collect task, fill task and fill unit, rebuilt as a fresh set on each call.
 */
package kd.sihc.soehrr.formplugin.web;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.hr.hbp.formplugin.web.AbstractHRFieldValidateBillPlugin;

public class SoehrrHRFieldValidateBillPlugin extends AbstractHRFieldValidateBillPlugin {

    public Set<String> getHRFields() {
        // 需要校验的字段
        Set<String> hrFields = Sets.newHashSetWithExpectedSize(16);

        hrFields.add("reportclassify");
        hrFields.add("collecttask");
        hrFields.add("filltask");
        hrFields.add("fillunit");
        return hrFields;

    }
}
