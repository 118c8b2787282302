/*
 * Stand-in for the host's HR layer: base of HR bill and basedata edit plugins.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.host.Values;

public abstract class HRDataBaseEdit extends HRDynamicFormBasePlugin {

    public Object getModelVal(String key) {
        return getModel().getValue(key);
    }

    public String getModelValStr(String key) {
        Object value = getModel().getValue(key);
        return value == null ? "" : Values.toText(value);
    }

    public void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }
}
