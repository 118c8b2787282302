/*
 * Stand-in for the host platform: values for several entry rows at once, by field.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    public void addField(String field, Object... fieldValues) {
        Collections.addAll(values.computeIfAbsent(field, k -> new ArrayList<>()), fieldValues);
    }


    public Map<String, List<Object>> getValues() {
        return values;
    }

    public int getCount() {
        return values.values().stream().mapToInt(List::size).max().orElse(0);
    }
}
