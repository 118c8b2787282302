package kd.sihc.soehrr.business.repository;

/**
 * 权限仓储：功能权限校验
 */
public class PermissionRepository {

    private static final PermissionRepository INSTANCE = new PermissionRepository();

    public static PermissionRepository getInstance() {
        return INSTANCE;
    }
}
