/*
 * Stand-in for the host platform: the type of a query entity (a configured query over other
 * entities), known by its select fields. The data file declares them: "$settings.queryEntities"
 * maps the query's number to {alias: display name, ...}.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType(String name, Map<String, Object> fields) {
        super(name);
        fields.forEach((alias, displayName) -> selectFields.add(new QuerySelectField(alias, String.valueOf(displayName))));
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }
}
