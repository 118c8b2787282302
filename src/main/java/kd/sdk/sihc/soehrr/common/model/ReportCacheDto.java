/*
 * Base class of the records held by CacheObjInvoker, which groups them by entityId and returns
 * only enabled ones.
 */
package kd.sdk.sihc.soehrr.common.model;

import java.io.Serializable;

import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;

/**
 * 报表缓存对象：报表模板的一条设计记录（区域、变量等），entityId为其存储实体
 */
public class ReportCacheDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String entityId;

    /**
     * Null until setOperate is called. Only DELETE disables a record, so a new record counts as
     * enabled.
     */
    private OperateEnum operate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setOperate(OperateEnum operate) {
        this.operate = operate;
    }

    /**
     * 生效：未标记删除
     */
    public boolean isEnable() {
        return operate != OperateEnum.DELETE;
    }
}
