/*
 * Small working replacement of the sibling app (soebs): the employees (hrpi_employee), read from
 * the store.
 */
package kd.sihc.soebs.business.infrastructure.client;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IEmployeeWrapperService {

    static IEmployeeWrapperService getInstance() {
        return EmployeeWrapperService.INSTANCE;
    }

    /** The employees with these ids; selectFields null: all fields. */
    DynamicObject[] queryEmployeesByIds(List<Long> ids, String selectFields);

    /** The store's employees. */
    final class EmployeeWrapperService implements IEmployeeWrapperService {

        private static final EmployeeWrapperService INSTANCE = new EmployeeWrapperService();

        private final HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");

        @Override
        public DynamicObject[] queryEmployeesByIds(List<Long> ids, String selectFields) {
            return employeeHelper.load(selectFields, new QFilter("id", "in", ids).toArray(), "number");
        }
    }
}
