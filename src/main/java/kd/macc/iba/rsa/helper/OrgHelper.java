/*
 * Organisation queries of the risk module: the organisations where a user holds a permission item
 * on an entity, and the subordinates of given organisations in the administrative view, themselves
 * included. The risk forms, the risk check and several system forms use it.
 */
package kd.macc.iba.rsa.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 风险模块的组织查询：当前用户在某实体某权限项下有权的组织，以及组织的下级组织（行政组织视图 "15"，含自身）。
 */
public class OrgHelper {

    /** 组织视图：行政组织 */
    private static final String ORG_VIEW = "15";
    private static final String APP_NUMBER = "rsa";

    private OrgHelper() {
    }

    /**
     * 当前用户在实体 entityNumber 的权限项 permItemId 下有权限的组织
     */
    public static List<Long> getPermOrgList(String entityNumber, String permItemId) {
        return getPermOrgList(RequestContext.get().getCurrUserId(), entityNumber, permItemId);
    }

    /**
     * 指定用户在实体 entityNumber 的权限项 permItemId 下有权限的组织
     */
    public static List<Long> getPermOrgList(long userId, String entityNumber, String permItemId) {
        String appId = AppMetadataCache.getAppInfo(APP_NUMBER).getAppId();
        List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[0], null, -1);
        List<Long> permOrgList = new ArrayList<>(orgIds.size());
        for (Object orgId : orgIds) {
            Long id = Long.valueOf(orgId.toString());
            if (PermissionServiceHelper.checkPermission(userId, id, appId, entityNumber, permItemId) > 0) {
                permOrgList.add(id);
            }
        }
        return permOrgList;
    }

    /**
     * 有权限的组织及其全部下级组织
     */
    public static List<Long> getPermSubOrgList(String entityNumber, String permItemId) {
        return getSubOrgList(getPermOrgList(entityNumber, permItemId));
    }

    /**
     * 根组织下的全部组织
     */
    public static List<Long> getAllSubOrgList() {
        return getSubOrgList(Collections.singletonList(OrgUnitServiceHelper.getRootOrgId()));
    }

    /**
     * 给定组织及其全部下级组织
     */
    public static List<Long> getSubOrgList(List<Long> orgIdList) {
        if (orgIdList == null || orgIdList.isEmpty()) {
            return new ArrayList<>(0);
        }
        return OrgUnitServiceHelper.getAllSubordinateOrgs(ORG_VIEW, orgIdList, true);
    }
}
