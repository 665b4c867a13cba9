/*
 * Applies the dimension member permissions (iba_dimmemberperm) of a user: the members of a
 * dimension the user may pick, and the records whose dimension values the user may see. A user
 * is given a permission directly, through a user group or through a role. A dimension no
 * permission of the user limits is open; several permissions of the user add up.
 */
package kd.macc.iba.faf.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;
import kd.macc.iba.faf.bservice.perm.DimensionMemberPermBusinessDynamic;
import kd.macc.iba.faf.bservice.perm.PermObjectTypeEnum;
import kd.macc.iba.faf.bservice.perm.PermissionTypeEnum;
import kd.macc.iba.model.anasystem.Dimension;

public class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * The filter on a dimension's members for the current user; always true when no permission
     * of the user limits the dimension.
     */
    public static QFilter executeF7Filter(Dimension dimension) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = memberFilter(userPermissions(userId), dimension.getNumber(), dimension.getSrcEntityNum());
        return filter == null ? new QFilter("1", "=", 1) : filter;
    }

    /**
     * The records the user may see: a record is kept when, for every dimension the user's
     * permissions limit and the record carries (a field named by the dimension's number), its
     * value is among the allowed members.
     */
    public static List<DynamicObject> validatePermission(DynamicObject[] dynamicObjects, long userId) {
        List<DynamicObject> result = new ArrayList<>();
        if (dynamicObjects == null) {
            return result;
        }
        List<DimensionMemberPermBusinessDynamic> permissions = userPermissions(userId);
        Map<String, List<DynamicObject>> scopesByDimension = new HashMap<>();
        for (DimensionMemberPermBusinessDynamic permission : permissions) {
            for (Object pk : permission.getMemberScopePks()) {
                DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(pk, "iba_dimension");
                if (dimension != null) {
                    String number = dimension.getString("number");
                    scopesByDimension.computeIfAbsent(number, k -> new ArrayList<>()).addAll(permission.getMemberScopes(number));
                }
            }
        }
        for (DynamicObject dy : dynamicObjects) {
            boolean visible = true;
            for (Map.Entry<String, List<DynamicObject>> entry : scopesByDimension.entrySet()) {
                if (!dy.containsProperty(entry.getKey())) {
                    continue;
                }
                Object value = dy.get(entry.getKey());
                Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                if (!allowed(entry.getValue(), id)) {
                    visible = false;
                    break;
                }
            }
            if (visible) {
                result.add(dy);
            }
        }
        return result;
    }

    /**
     * True when any of the scope rows lets the member through.
     */
    private static boolean allowed(List<DynamicObject> scopes, Object memberId) {
        for (DynamicObject scope : scopes) {
            if (DataPermTypeEnum.ALL.eq(scope.getString("datapermtype"))) {
                return true;
            }
            Set<String> ids = new HashSet<>();
            for (Object id : DimensionMemberPermBusinessDynamic.getScopeMemberIds(scope)) {
                ids.add(String.valueOf(id));
            }
            boolean in = memberId != null && ids.contains(String.valueOf(memberId));
            if (PermissionTypeEnum.NOT_IN.eq(scope.getString("permissiontype")) ? !in : in) {
                return true;
            }
        }
        return scopes.isEmpty();
    }

    /**
     * The member filter the permissions give for a dimension, or null when none limits it.
     */
    private static QFilter memberFilter(List<DimensionMemberPermBusinessDynamic> permissions, String dimensionNumber,
            String baseEntity) {
        QFilter result = null;
        boolean hasParent = hasParent(baseEntity);
        for (DimensionMemberPermBusinessDynamic permission : permissions) {
            for (DynamicObject scope : permission.getMemberScopes(dimensionNumber)) {
                if (DataPermTypeEnum.ALL.eq(scope.getString("datapermtype"))) {
                    return null;
                }
                List<Object> ids = DimensionMemberPermBusinessDynamic.getScopeMemberIds(scope);
                QFilter filter;
                if (PermissionTypeEnum.NOT_IN.eq(scope.getString("permissiontype"))) {
                    filter = new QFilter("id", "not in", ids);
                } else {
                    filter = new QFilter("id", "in", ids);
                    if (DataPermTypeEnum.MEMBER_AND_SUMMARY.eq(scope.getString("datapermtype")) && hasParent) {
                        filter = filter.or(new QFilter("parent", "in", ids));
                    }
                }
                result = result == null ? filter : result.or(filter);
            }
        }
        return result;
    }

    private static boolean hasParent(String baseEntity) {
        if (baseEntity == null || baseEntity.isEmpty()) {
            return false;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntity);
        return type != null && type.findProperty("parent") != null;
    }

    /**
     * The permissions given to the user, to a user group the user is in, or to a role the user
     * has.
     */
    private static List<DimensionMemberPermBusinessDynamic> userPermissions(long userId) {
        Set<String> groups = relatedIds("bos_usergroupstaff", "usergroup", userId);
        Set<String> roles = relatedIds("perm_userrole", "role", userId);
        List<DimensionMemberPermBusinessDynamic> list = new ArrayList<>();
        Map<Object, DynamicObject> all = BusinessDataServiceHelper.loadFromCache(DimensionMemberPermBusinessDynamic.ENTITY, new QFilter[0]);
        for (DynamicObject dy : all.values()) {
            DynamicObjectCollection objects = dy.getDynamicObjectCollection(DimensionMemberPermBusinessDynamic.ENTRY_PERMOBJECT);
            if (objects == null) {
                continue;
            }
            for (DynamicObject object : objects) {
                String type = object.getString("permobjecttype");
                String id = String.valueOf(object.get("permobjectid"));
                if ((PermObjectTypeEnum.BOS_USER.eq(type) && id.equals(String.valueOf(userId)))
                        || (PermObjectTypeEnum.BOS_USRGRP.eq(type) && groups.contains(id))
                        || (PermObjectTypeEnum.PERM_ROLE.eq(type) && roles.contains(id))) {
                    list.add(DimensionMemberPermBusinessDynamic.create(dy));
                    break;
                }
            }
        }
        return list;
    }

    private static Set<String> relatedIds(String entity, String field, long userId) {
        Set<String> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, field, new QFilter[]{new QFilter("user", "=", userId)})) {
            ids.add(String.valueOf(row.get(field)));
        }
        return ids;
    }
}
