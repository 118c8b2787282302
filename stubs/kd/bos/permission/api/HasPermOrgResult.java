/*
 * Stand-in for the host platform: the orgs a user may work in.
 */
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {

    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
