/*
 * A dimension member permission record (entity iba_dimmemberperm): the permission objects it is
 * given to (permobjectentity: type and id) and the dimensions with their data scopes
 * (memberscopeentity: dimension, data scope type, permission type and the chosen members in
 * datascopev_tag).
 */
package kd.macc.iba.faf.bservice.perm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.BusinessDynamic;

public class DimensionMemberPermBusinessDynamic extends BusinessDynamic {

    public static final String ENTITY = "iba_dimmemberperm";
    public static final String ENTRY_PERMOBJECT = "permobjectentity";
    public static final String ENTRY_MEMBERSCOPE = "memberscopeentity";

    protected DimensionMemberPermBusinessDynamic(DynamicObject dynamic) {
        super(dynamic);
    }

    public static DimensionMemberPermBusinessDynamic create(Object pkOrDynamic) {
        DynamicObject dy = load(pkOrDynamic, ENTITY);
        if (dy == null) {
            throw new KDBizException(ResManager.loadKDString("维度成员权限不存在。", "DimensionMemberPermBusinessDynamic_0",
                    "macc-iba-formplugin"));
        }
        return new DimensionMemberPermBusinessDynamic(dy);
    }

    /**
     * Ids of the permission objects of one type ("bos_user", "bos_usergroup", "perm_role").
     */
    public Set<Object> getPermObjectPks(String permObjectType) {
        Set<Object> pks = new LinkedHashSet<>();
        DynamicObjectCollection rows = dynamic.getDynamicObjectCollection(ENTRY_PERMOBJECT);
        if (rows == null) {
            return pks;
        }
        for (DynamicObject row : rows) {
            if (permObjectType.equals(row.getString("permobjecttype")) && row.get("permobjectid") != null) {
                pks.add(toLong(row.get("permobjectid")));
            }
        }
        return pks;
    }

    /**
     * Ids of the dimensions that have a scope row.
     */
    public Set<Object> getMemberScopePks() {
        Set<Object> pks = new LinkedHashSet<>();
        for (DynamicObject row : scopeRows()) {
            DynamicObject dimension = dimensionOf(row);
            if (dimension != null) {
                pks.add(dimension.getPkValue());
            }
        }
        return pks;
    }

    /**
     * The scope rows of the dimension with that number.
     */
    public List<DynamicObject> getMemberScopes(String dimensionNumber) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : scopeRows()) {
            DynamicObject dimension = dimensionOf(row);
            if (dimension != null && dimensionNumber.equals(dimension.getString("number"))) {
                list.add(row);
            }
        }
        return list;
    }

    /**
     * The dimension record of a scope row (loaded when the row holds only its id).
     */
    private static DynamicObject dimensionOf(DynamicObject scopeRow) {
        return load(scopeRow.get("dimension"), "iba_dimension");
    }

    private List<DynamicObject> scopeRows() {
        DynamicObjectCollection rows = dynamic.getDynamicObjectCollection(ENTRY_MEMBERSCOPE);
        return rows == null ? new ArrayList<>() : rows;
    }

    /**
     * The member ids a scope row chose: its datascopev_tag holds them as a JSON list (of ids or
     * of objects with an "id") or as comma-separated ids.
     */
    public static List<Object> getScopeMemberIds(DynamicObject scopeRow) {
        List<Object> ids = new ArrayList<>();
        String value = scopeRow.getString("datascopev_tag");
        if (StringUtils.isBlank(value)) {
            return ids;
        }
        String text = value.trim();
        if (text.startsWith("[")) {
            JSONArray array = JSON.parseArray(text);
            for (Object item : array) {
                Object id = item instanceof JSONObject ? ((JSONObject) item).get("id") : item;
                if (id != null) {
                    ids.add(toLong(id));
                }
            }
        } else {
            for (String part : text.split(",")) {
                if (StringUtils.isNotBlank(part)) {
                    ids.add(toLong(part.trim()));
                }
            }
        }
        return ids;
    }

    private static Object toLong(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = String.valueOf(id);
        return text.matches("-?\\d+") ? Long.valueOf(text) : text;
    }
}
