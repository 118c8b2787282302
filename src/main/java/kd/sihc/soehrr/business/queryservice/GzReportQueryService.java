/*
 * Queries a person detail record flattened with its competeentity entries, so one record comes
 * back as one row per entry.
 */
package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 明细数据信息查询服务
 */
public class GzReportQueryService {

    /** 带参赛信息分录的明细数据实体 */
    private static final String PERSON_DETAIL = "soehrr_persondetail";

    /**
     * 查询一条明细数据的参赛信息，每条分录一行；没有分录时返回一行，其 competeentity.id 为空
     */
    public DynamicObjectCollection queryCompeteEntityById(Long id) {
        // The id filter applies to the header record, so all of its entries are returned together.
        return QueryServiceHelper.query(PERSON_DETAIL, "name,number,filltask,competeentity.id,"
                + "competeentity.competeproject,competeentity.competecategory,competeentity.competeaward",
            new QFilter[]{new QFilter("id", "=", id)});
    }
}
