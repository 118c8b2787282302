/*
 * Stand-in for the host platform: the values chosen in a list's filter panel when searching.
 */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class SearchClickEvent {

    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    /** "customfilter" -> one {"FieldName": [field], "Value": [values]} a chosen column. */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
