/*
 * Prepares a risk scan: which risk check items (iba_riskitem) and registered risks (iba_risk) the
 * chosen organisations may scan, which organisations may use the indexes of each item, and the
 * calculation units, one per item, organisation and period kind. The risk check form and the risk
 * calculation task use it.
 */
package kd.macc.iba.rsa.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.iba.rsa.enums.IndexSourceEnum;
import kd.macc.iba.rsa.enums.TimeTypeEnum;
import kd.macc.iba.rsa.external.FasindexHelper;
import kd.macc.iba.rsa.model.RiskCalculateDTO;

/**
 * 风险扫描前的校验与计算单元的构造：哪些风险检查项（iba_riskitem）和风险单（iba_risk）可以给所选组织
 * 扫描，检查项关联的指标对哪些组织可用，以及按检查项、组织、执行时间类型拆出 RiskCalculateDTO。
 */
public class RiskCheckHelper {

    /**
     * Entity numbers used by the queries and cache loads below.
     */
    private static final String ENTITY_RISKITEM = "iba_riskitem";
    private static final String ENTITY_RISK = "iba_risk";
    private static final String ENTITY_DIMENSION = "iba_dimension";
    /** 已登记的风险单 */
    private static final String RISK_REGISTERED = "C";

    private RiskCheckHelper() {
    }

    /**
     * 所选组织中任一组织可使用（启用且按基础资料管控可见）的风险检查项
     */
    public static Set<Object> checkAvailableRiskItem(Set<Long> orgList) {
        // LinkedHashSet keeps first-seen order across the organisations. It stores an item visible
        // to several organisations once, as the Long from queryUsableRiskItems.
        Set<Object> riskItemIds = new LinkedHashSet<>(16);
        // A null set gives an empty result. An empty set gives one too, since the loop then runs
        // zero times.
        if (orgList == null) {
            return riskItemIds;
        }
        for (Long orgId : orgList) {
            // A null item collection means the query has no id restriction, so every usable item
            // of this organisation is added.
            riskItemIds.addAll(queryUsableRiskItems(orgId, null));
        }
        return riskItemIds;
    }

    /**
     * 责任组织在所选组织中、已登记的风险单
     */
    public static List<Object> checkAvailableRisk(Set<Long> orgList) {
        if (orgList == null || orgList.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Only risks whose billstatus equals RISK_REGISTERED and whose duty organisation is among
        // the chosen ones are returned.
        QFilter filter = new QFilter("dutyorg", "in", orgList).and("billstatus", "=", RISK_REGISTERED);
        return QueryServiceHelper.queryPrimaryKeys(ENTITY_RISK, new QFilter[]{filter}, null, -1);
    }

    /**
     * 风险检查项中，所选组织中任一组织有使用权的那些
     */
    public static Set<Object> validateRiskItem(Set<Object> riskItems, Object[] orgs) {
        Set<Object> usableItems = new HashSet<>(16);
        if (riskItems == null || riskItems.isEmpty() || orgs == null) {
            return usableItems;
        }
        for (Object org : orgs) {
            // One query per organisation. toLong accepts DynamicObject, Long or numeric string
            // ids.
            usableItems.addAll(queryUsableRiskItems(toLong(org), riskItems));
        }
        // 以调用方传入的 id 对象返回，便于其按原集合做差
        Set<Object> result = new HashSet<>(usableItems.size());
        // usableItems holds Longs, while the caller's ids may be strings or DynamicObjects, so
        // each one is converted before contains. For example, "1001" matches 1001L, and "1001"
        // itself goes into the result.
        for (Object riskItem : riskItems) {
            if (usableItems.contains(toLong(riskItem))) {
                result.add(riskItem);
            }
        }
        return result;
    }

    /**
     * 检查项关联指标的组织可用情况：检查项id -> (指标id -> 可使用该指标的组织)。只保留至少有一个组织能使用其
     * 全部指标的检查项；没有关联指标的检查项不可扫描。
     */
    public static Map<Object, Map<Object, List<Object>>> getRiskItemFasOrgMap(Map<Object, DynamicObject> riskItemMap,
            Object[] orgs) {
        // LinkedHashMap keeps riskItemMap's order, which buildCalculateDTOs later follows when it
        // emits DTOs.
        Map<Object, Map<Object, List<Object>>> riskItemFasOrgMap = new LinkedHashMap<>(16);
        if (riskItemMap == null || orgs == null) {
            return riskItemFasOrgMap;
        }
        // The cache lives for one call, so an index shared by several items is checked once per
        // organisation. Two items both using index 7 with three organisations cost three
        // isIndexAvailable calls, not six.
        Map<Object, List<Object>> indexOrgCache = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : riskItemMap.entrySet()) {
            Set<Long> indexIds = getRiskItemIndexIds(entry.getValue());
            if (indexIds.isEmpty()) {
                continue;
            }
            Map<Object, List<Object>> indexOrgMap = new LinkedHashMap<>(indexIds.size());
            for (Long indexId : indexIds) {
                indexOrgMap.put(indexId, indexOrgCache.computeIfAbsent(indexId, id -> {
                    // The list holds the caller's own org objects in the order of orgs. They are
                    // converted to Long only when used.
                    List<Object> usableOrgs = new ArrayList<>(orgs.length);
                    for (Object org : orgs) {
                        if (FasindexHelper.isIndexAvailable(id, toLong(org))) {
                            usableOrgs.add(org);
                        }
                    }
                    return usableOrgs;
                }));
            }
            // The item is kept only if some organisation can use all its indexes. If index A is
            // usable by {O1,O2} and index B by {O2,O3}, the common set is {O2}, so the item is
            // kept. If B were usable only by {O3}, it would be dropped. The stored map keeps the
            // per-index lists, not this intersection.
            if (!commonOrgs(indexOrgMap.values()).isEmpty()) {
                riskItemFasOrgMap.put(entry.getKey(), indexOrgMap);
            }
        }
        return riskItemFasOrgMap;
    }

    /**
     * 拆出计算单元：每个检查项、每个能使用其全部指标的组织、每个所选执行时间类型（期间不为空且检查项有该类型的期间
     * 维度）一个。按风险扫描时（riskMap 不为空）只为挂了该检查项且责任组织为该组织的风险单生成，并带上这些风险单。
     *
     * @param riskItems 检查项id
     * @param orgs 组织id
     * @param periodId 会计期间id，可为空
     * @param analysisPeriodId 分析期间id，可为空
     * @param riskMap 风险单id -> 检查项id，按检查项扫描时为空
     */
    public static List<RiskCalculateDTO> buildCalculateDTOs(Object[] riskItems, Object[] orgs, Object periodId,
            Object analysisPeriodId, Map<Long, List<Long>> riskMap) {
        List<RiskCalculateDTO> dtoList = new ArrayList<>(16);
        // Missing items or organisations yield an empty list before any loading.
        if (riskItems == null || riskItems.length == 0 || orgs == null || orgs.length == 0) {
            return dtoList;
        }
        // Insertion order puts the accounting period before the analysis period, so the DTOs of
        // one organisation come in that order. With both ids null the map is empty and no DTO is
        // built.
        Map<String, Long> timeTypePeriods = new LinkedHashMap<>(2);
        if (periodId != null) {
            timeTypePeriods.put(TimeTypeEnum.BD_PERIOD.getCode(), toLong(periodId));
        }
        if (analysisPeriodId != null) {
            timeTypePeriods.put(TimeTypeEnum.PA_ANALYSISPERIOD.getCode(), toLong(analysisPeriodId));
        }
        // Duty organisations of all risks are read in one query. The map stays null when scanning
        // by item and is read only inside the riskMap != null branch.
        Map<Long, Long> riskDutyOrgMap = riskMap == null ? null : queryRiskDutyOrg(riskMap.keySet());
        // Ids are normalised to Long before the cache load, so the map keys can be looked up again
        // by the keys of riskItemFasOrgMap.
        Object[] riskItemIds = Arrays.stream(riskItems).map(RiskCheckHelper::toLong).toArray();
        Map<Object, DynamicObject> riskItemMap = BusinessDataServiceHelper.loadFromCache(riskItemIds, ENTITY_RISKITEM);
        Map<Object, Map<Object, List<Object>>> riskItemFasOrgMap = getRiskItemFasOrgMap(riskItemMap, orgs);
        for (Map.Entry<Object, Map<Object, List<Object>>> entry : riskItemFasOrgMap.entrySet()) {
            DynamicObject riskItem = riskItemMap.get(entry.getKey());
            Long riskItemId = toLong(entry.getKey());
            // The intersection is recomputed from the per-index lists, giving only the
            // organisations that can use every index of the item.
            for (Object org : commonOrgs(entry.getValue().values())) {
                Long orgId = toLong(org);
                List<Long> riskIds = new ArrayList<>(2);
                if (riskMap != null) {
                    for (Map.Entry<Long, List<Long>> riskEntry : riskMap.entrySet()) {
                        // A risk is attached when its duty organisation is this organisation and
                        // its item list contains this item. With riskMap {R1:[I1,I2]} and R1 owned
                        // by O1, the DTOs for (I1,O1) and (I2,O1) carry [R1], while (I1,O2) is
                        // skipped. A risk missing from riskDutyOrgMap gives null and never
                        // matches.
                        if (orgId.equals(riskDutyOrgMap.get(riskEntry.getKey())) && riskEntry.getValue().contains(riskItemId)) {
                            riskIds.add(riskEntry.getKey());
                        }
                    }
                    // In a risk scan, an organisation with no matching risk gets no DTO at all.
                    if (riskIds.isEmpty()) {
                        continue;
                    }
                }
                for (Map.Entry<String, Long> timeTypePeriod : timeTypePeriods.entrySet()) {
                    // An item needs a default dimension whose source is this time type's code.
                    // Otherwise that period is not calculated for the item.
                    if (findPeriodDimension(riskItem, timeTypePeriod.getKey()) == null) {
                        continue;
                    }
                    RiskCalculateDTO dto = new RiskCalculateDTO(riskItemId, orgId, timeTypePeriod.getKey(),
                            timeTypePeriod.getValue());
                    // Each DTO gets its own copy, so the DTOs for the two time types do not share
                    // one list.
                    dto.setRiskIds(new ArrayList<>(riskIds));
                    dtoList.add(dto);
                }
            }
        }
        return dtoList;
    }

    /**
     * 检查项默认维度中来源为该执行时间类型期间实体的维度，没有时为 null
     */
    public static DynamicObject findPeriodDimension(DynamicObject riskItem, String timeType) {
        // The first match in the field's selection order is returned, because loadDimensions keeps
        // that order.
        for (DynamicObject dimension : loadDimensions(riskItem, "defaultdimension")) {
            // Called on timeType, so a dimension with a null source simply does not match.
            // timeType itself must not be null.
            if (timeType.equals(getDimensionSource(dimension))) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * 检查项默认维度中的组织维度：不是期间维度的第一个默认维度，没有时为 null
     */
    public static DynamicObject findOrgDimension(DynamicObject riskItem) {
        for (DynamicObject dimension : loadDimensions(riskItem, "defaultdimension")) {
            // Any default dimension whose source is not a TimeTypeEnum code counts as the
            // organisation dimension, so selection order decides which one is returned.
            if (TimeTypeEnum.getByCode(getDimensionSource(dimension)) == null) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * 检查项某个多选维度字段（defaultdimension、otherdimension）所选的维度，按完整维度资料返回
     */
    public static List<DynamicObject> loadDimensions(DynamicObject riskItem, String field) {
        List<DynamicObject> dimensions = new ArrayList<>(4);
        // A missing field, or a value that is not a collection, gives an empty list instead of an
        // error.
        Object value = riskItem.get(field);
        if (!(value instanceof DynamicObjectCollection)) {
            return dimensions;
        }
        List<Object> dimensionIds = new ArrayList<>(4);
        for (DynamicObject row : (DynamicObjectCollection) value) {
            DynamicObject dimension = row.getDynamicObject("fbasedataid");
            if (dimension != null) {
                dimensionIds.add(dimension.getPkValue());
            }
        }
        if (dimensionIds.isEmpty()) {
            return dimensions;
        }
        // All dimensions are loaded in one batch. The loop below then rebuilds the field's
        // selection order from dimensionIds, and ids not found in the cache are dropped.
        Map<Object, DynamicObject> dimensionMap =
                BusinessDataServiceHelper.loadFromCache(dimensionIds.toArray(), ENTITY_DIMENSION);
        for (Object dimensionId : dimensionIds) {
            DynamicObject dimension = dimensionMap.get(dimensionId);
            if (dimension != null) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    /**
     * 检查项关联的指标：财务指标来源取表头 fasindex，AI语义指标来源取各分录行的 index_fasindex
     */
    public static Set<Long> getRiskItemIndexIds(DynamicObject riskItem) {
        Set<Long> indexIds = new LinkedHashSet<>(4);
        // Any source other than AGENT_INDEX, including an unknown or null code, falls to the
        // header fasindex.
        if (IndexSourceEnum.getByCode(riskItem.getString("indexsource")) == IndexSourceEnum.AGENT_INDEX) {
            // LinkedHashSet keeps row order and stores once an index that appears on several rows.
            for (DynamicObject entry : riskItem.getDynamicObjectCollection("entryentity")) {
                DynamicObject index = entry.getDynamicObject("index_fasindex");
                if (index != null) {
                    indexIds.add(index.getLong("id"));
                }
            }
        } else {
            DynamicObject index = riskItem.getDynamicObject("fasindex");
            if (index != null) {
                indexIds.add(index.getLong("id"));
            }
        }
        return indexIds;
    }

    private static String getDimensionSource(DynamicObject dimension) {
        // dimensionsource may hold base data, in which case its number is used, or a plain value,
        // in which case its string form is used.
        Object source = dimension.get("dimensionsource");
        if (source instanceof DynamicObject) {
            return ((DynamicObject) source).getString("number");
        }
        return source == null ? null : source.toString();
    }

    private static Set<Long> queryUsableRiskItems(Long orgId, Collection<Object> riskItems) {
        // Only enabled items. The base data filter adds the organisation's visibility rule when
        // the platform returns one, and a null filter adds nothing.
        QFilter filter = new QFilter("enable", "=", "1");
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_RISKITEM, orgId);
        if (baseDataFilter != null) {
            filter.and(baseDataFilter);
        }
        if (riskItems != null) {
            filter.and(new QFilter("id", "in", riskItems));
        }
        Set<Long> ids = new LinkedHashSet<>(16);
        for (Object id : QueryServiceHelper.queryPrimaryKeys(ENTITY_RISKITEM, new QFilter[]{filter}, null, -1)) {
            ids.add(toLong(id));
        }
        return ids;
    }

    private static Map<Long, Long> queryRiskDutyOrg(Set<Long> riskIds) {
        Map<Long, Long> riskDutyOrgMap = new HashMap<>(riskIds.size());
        for (DynamicObject risk : QueryServiceHelper.query(ENTITY_RISK, "id, dutyorg.id",
                new QFilter[]{new QFilter("id", "in", riskIds)})) {
            // Risks not found by the query get no entry, so lookups for them return null in
            // buildCalculateDTOs.
            riskDutyOrgMap.put(risk.getLong("id"), risk.getLong("dutyorg.id"));
        }
        return riskDutyOrgMap;
    }

    private static List<Object> commonOrgs(Collection<List<Object>> orgLists) {
        // Null marks that no list has been seen yet. The first list is copied, so retainAll does
        // not change the lists stored in indexOrgMap and the index cache. No lists gives an empty
        // result.
        List<Object> common = null;
        for (List<Object> orgList : orgLists) {
            if (common == null) {
                common = new ArrayList<>(orgList);
            } else {
                common.retainAll(orgList);
            }
        }
        return common == null ? new ArrayList<>(0) : common;
    }

    private static Long toLong(Object id) {
        // A DynamicObject gives its id field, and any other value is parsed from its string form.
        // Null stays null, and a non-numeric string throws NumberFormatException.
        if (id instanceof DynamicObject) {
            return ((DynamicObject) id).getLong("id");
        }
        return id == null ? null : Long.valueOf(id.toString());
    }
}
