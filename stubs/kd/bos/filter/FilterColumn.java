/*
 * Stand-in for the host platform: a column of a list's filter panel.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {

    private String fieldName;

    private List<Object> defaultValues = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @SuppressWarnings("unchecked")
    public void setDefaultValues(List<?> defaultValues) {
        this.defaultValues = (List<Object>) defaultValues;
    }
}
