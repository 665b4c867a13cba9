// Stands in for the platform's PermissionServiceHelper: permission checks answered from the store.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Grants live in the store as rows of "perm_userpermission" (user, org, entity, permitem; org 0
 * or empty means every org). Super users (bos_user rows with issuperuser) pass every check. A
 * store holding no grant rows at all has no permission set up, and every check passes.
 */
public class PermissionServiceHelper {

    static final String GRANTS = "perm_userpermission";

    public static boolean isSuperUser(long userId) {
        DynamicObject user = ORM.loadOne("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return granted(userId, null, entityNumber, permItemId);
    }

    public static int checkPermission(long userId, long orgId, String appId, String entityNumber, String permItemId) {
        return granted(userId, orgId, entityNumber, permItemId) ? 1 : 0;
    }

    private static boolean granted(long userId, Long orgId, String entityNumber, String permItemId) {
        if (isSuperUser(userId)) {
            return true;
        }
        List<DynamicObject> grants = ORM.select(GRANTS, null, null, -1);
        if (grants.isEmpty()) {
            return true;
        }
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNumber)
                .and("permitem", "=", permItemId);
        for (DynamicObject grant : grants) {
            if (!filter.test(grant)) {
                continue;
            }
            Object org = grant.get("org");
            if (orgId == null || ORM.isEmptyKey(org) || QFilter.compare(org, orgId) == 0) {
                return true;
            }
        }
        return false;
    }
}
