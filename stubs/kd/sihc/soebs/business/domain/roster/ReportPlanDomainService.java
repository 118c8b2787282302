/*
 * Small working replacement of the sibling app (soebs): report plans (soebs_reportplan). A plan
 * has a type and belongs to the object it was configured for (reportclassifyid, the id the plan
 * drawer gets as "reportClassifyId").
 */
package kd.sihc.soebs.business.domain.roster;

import kd.bos.orm.query.QFilter;

public final class ReportPlanDomainService {

    private ReportPlanDomainService() {
    }

    /** The plans of one type that belong to an object. */
    public static QFilter getPlanFilter(String type, long reportClassifyId) {
        return new QFilter("type", "=", type).and("reportclassifyid", "=", reportClassifyId);
    }
}
