/*
 * Stand-in for the host platform: the metadata of a tab page; createControl gives the control as
 * the client gets it.
 */
package kd.bos.metadata.form.container;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp {

    private String key;

    private LocaleString name;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("key", key);
        control.put("name", name);
        control.put("type", "tabpage");
        return control;
    }
}
