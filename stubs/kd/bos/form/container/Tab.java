/*
 * Stand-in for the host platform: a tab control. Tab pages added at run time are printed (key and
 * name of each).
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public void addControls(List<Map<String, Object>> items) {
        print("addControls " + items.stream().map(item -> item.get("key") + " " + item.get("name"))
            .collect(Collectors.joining(", ", "[", "]")));
    }
}
