/*
 * Org permissions of the current user in this module: the orgs a form's query permission is held
 * on (all orgs for a super user), and whether a form may be opened at all.
 */
package kd.macc.iba.faf.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {

    /** Permission item of querying (viewing) a form's data. */
    public static final String PERM_ITEM_QUERY = "47150e89000000ac";
    /** App of this module, used when the form names none. */
    public static final String APP_ID = "iba";

    private OrgHelper() {
    }

    /**
     * The orgs the current user may query entityNumber's data of; all orgs for a super user or
     * when every org is permitted.
     */
    public static PermOrgResult getPermOrgSet(String entityNumber, String appId) {
        long userId = RequestContext.get().getCurrUserId();
        String app = StringUtils.isBlank(appId) ? APP_ID : appId;
        List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[0], null, -1);
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return new PermOrgResult(true, toLongs(orgIds));
        }
        Set<Long> permOrgs = new LinkedHashSet<>();
        for (Object orgId : orgIds) {
            Long id = Long.valueOf(String.valueOf(orgId));
            if (PermissionServiceHelper.checkPermission(userId, id, app, entityNumber, PERM_ITEM_QUERY) > 0) {
                permOrgs.add(id);
            }
        }
        return new PermOrgResult(!orgIds.isEmpty() && permOrgs.size() == orgIds.size(), permOrgs);
    }

    private static Set<Long> toLongs(List<Object> ids) {
        Set<Long> set = new LinkedHashSet<>(ids.size());
        for (Object id : ids) {
            set.add(Long.valueOf(String.valueOf(id)));
        }
        return set;
    }

    /**
     * True when the current user holds the query permission of entityNumber in the form's app.
     */
    public static boolean checkPermission(FormShowParameter showParameter, String entityNumber) {
        long userId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return true;
        }
        String appId = showParameter == null ? null : showParameter.getAppId();
        return PermissionServiceHelper.checkPermission(userId, StringUtils.isBlank(appId) ? APP_ID : appId, entityNumber,
                PERM_ITEM_QUERY);
    }

    /**
     * The message shown when the form is refused for lack of that permission.
     */
    public static String getCancelFormMessage(FormShowParameter showParameter, String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String name = type.getDisplayName() == null || StringUtils.isBlank(type.getDisplayName().toString())
                ? entityNumber : type.getDisplayName().toString();
        return String.format(ResManager.loadKDString("您没有“%s”的“查询”操作权限，请联系管理员。", "OrgHelper_0",
                "macc-iba-formplugin"), name);
    }

    /**
     * The orgs a user may use: all of them, or those in getPermOrgs.
     */
    public static class PermOrgResult {

        private final boolean allOrgPerm;
        private final Set<Long> permOrgs;

        public PermOrgResult(boolean allOrgPerm, Set<Long> permOrgs) {
            this.allOrgPerm = allOrgPerm;
            this.permOrgs = permOrgs;
        }

        public boolean hasAllOrgPerm() {
            return allOrgPerm;
        }

        public Set<Long> getPermOrgs() {
            return permOrgs;
        }
    }
}
