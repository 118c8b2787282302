/*
 * Stand-in for the host platform: the metadata store. A known entity or query (see
 * EntityMetadataCache) has its number as metadata id; an unknown number has none (null).
 */
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.exists(number) ? number : null;
    }

    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(EntityMetadataCache.getDataEntityType(id));
    }
}
