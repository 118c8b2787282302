/*
 * Stand-in for the host platform: a filter grid, where the user builds a condition on the fields
 * offered. The fields, the column captions and the condition sent to the client are printed.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private List<String> filterFieldKeys = new ArrayList<>();

    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    private FilterCondition filterCondition = new FilterCondition();

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }

    /** The fields offered; each gets a column captioned by its key until captions are set. */
    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = filterFieldKeys;
        filterColumns = new ArrayList<>();
        for (String fieldKey : filterFieldKeys) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", fieldKey);
            column.put("fieldCaption", fieldKey);
            filterColumns.add(column);
        }
        print("setFilterFieldKeys " + filterFieldKeys);
    }

    public void setEntityNumber(String entityNumber) {
        print("setEntityNumber " + entityNumber);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        print("setFilterColumns " + filterColumns.stream().map(c -> c.get("fieldName") + ":" + c.get("fieldCaption"))
            .collect(Collectors.joining(", ", "[", "]")));
    }

    public void SetValue(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
        print("SetValue " + SerializationUtils.toJsonString(filterCondition));
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(filterCondition);
    }

    /** The state of the grid on the client: the condition the user built. */
    public static class FilterGridState {

        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
