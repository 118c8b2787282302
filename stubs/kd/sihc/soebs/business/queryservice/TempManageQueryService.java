/*
 * Small working replacement of the sibling app (soebs): the template management queries; the
 * plugins only hold an instance.
 */
package kd.sihc.soebs.business.queryservice;

public class TempManageQueryService {
}
