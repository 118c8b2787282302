/*
 * Stand-in for the host platform: entity types by number. A query entity comes from the data
 * file's "$settings.queryEntities", other entities from the store (form definitions, "$types").
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        JSONObject queries = Host.settings().getJSONObject("queryEntities");
        if (queries != null && queries.containsKey(number)) {
            return new QueryEntityType(number, queries.getJSONObject(number));
        }
        return Host.store().type(number);
    }

    /** Whether an entity or query of this number is known: defined, declared or a query entity. */
    public static boolean exists(String number) {
        JSONObject queries = Host.settings().getJSONObject("queryEntities");
        return number != null && (queries != null && queries.containsKey(number) || Host.store().isDeclared(number));
    }
}
