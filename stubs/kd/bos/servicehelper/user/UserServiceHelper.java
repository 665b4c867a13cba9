// Stands in for the platform's UserServiceHelper: the current user and users' data from the store (bos_user).
package kd.bos.servicehelper.user;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** User id -> avatar path (field "picturefield" of bos_user; null when the user has none). */
    public static Map<Long, String> getUserAvatarPath(Collection<Long> userIds, boolean isSmall) {
        Map<Long, String> paths = new HashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = ORM.loadOne("bos_user", userId);
            String path = user == null ? null : user.getString("picturefield");
            paths.put(userId, path == null || path.isEmpty() ? null : path);
        }
        return paths;
    }
}
