/*
 * Keeps the cached design records of one sheet in a single list. Reads filter it by entity id, and
 * writes replace it one entity at a time.
 */
package kd.sdk.sihc.soehrr.common.internal.invoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;

/**
 * 一个工作表的缓存对象访问器
 */
public class CacheObjInvoker implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ReportCacheDto> cacheDtos = new ArrayList<>();

    /**
     * 某实体生效（未标记删除）的缓存对象
     */
    @SuppressWarnings("unchecked")
    public <T extends ReportCacheDto> List<T> getAllEnableByEntityId(String entityId) {
        return cacheDtos.stream().filter(dto -> Objects.equals(entityId, dto.getEntityId()) && dto.isEnable())
            .map(dto -> (T) dto).collect(Collectors.toList());
    }

    /**
     * 设置缓存对象：所给对象所属实体的原有缓存对象被替换
     */
    public void setCacheDtoList(List<? extends ReportCacheDto> dtos) {
        Set<String> entityIds = dtos.stream().map(ReportCacheDto::getEntityId).collect(Collectors.toSet());
        // Replacement works per entity: every existing record of an entity that appears in the new
        // list is removed, including records not in that list. Other entities are left alone, and
        // an empty list changes nothing.
        cacheDtos.removeIf(dto -> entityIds.contains(dto.getEntityId()));
        cacheDtos.addAll(dtos);
    }
}
