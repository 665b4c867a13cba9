/*
 * Fills an index value tree (iba_valuetreeschema) with values for the diagnosis page: it finds the
 * scheme from the filter, its id or its top index, then trial-calculates each index node of the
 * stored tree for the chosen organisation, period and dimension members. ComposeEventProcessor
 * calls it.
 */
package kd.macc.iba.compose.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.compose.service.dto.IndexTreeFrontParam;
import kd.macc.iba.compose.service.dto.QueryDimensionFilter;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.qfilter.ValueNameDTO;
import kd.macc.iba.formplugin.valuetree.helper.IndexHelper;

/**
 * 指标价值树数据：取价值树方案（iba_valuetreeschema）的指标关系（indexdatainfo_tag），
 * 按维度筛选试算树上每个指标的值
 */
public class ComposeIndexTreeDataService {

    private static final Log logger = LogFactory.getLog(ComposeIndexTreeDataService.class);

    /**
     * Value tree scheme entity; its indexdatainfo_tag field holds the tree as a JSON array.
     */
    private static final String SCHEMA_ENTITY = "iba_valuetreeschema";

    private final ComposeIndexDataService dataService = new ComposeIndexDataService();

    /**
     * @param params          查询参数（方案、顶部指标、组织、期间）
     * @param filters         已初始化的维度筛选
     * @param indexTreeFilter 价值树方案筛选（选中值为方案主键或编码），可为空
     * @return {schemaId, schemaNumber, schemaName, topIndexId, treeData: 节点含 value, indexInfos: {指标id: 值}}
     */
    public JSONObject queryIndexTreeDataById(IndexTreeFrontParam params, List<QueryDimensionFilter> filters,
                                             QueryDimensionFilter indexTreeFilter) {
        // The scheme is looked up in the order that loadSchema tries.
        DynamicObject schema = loadSchema(params, indexTreeFilter);
        if (schema == null) {
            throw new KDBizException(ResManager.loadKDString("指标价值树方案不存在。", "ComposeIndexTreeDataService_0",
                    "macc-iba-business"));
        }
        // Only filters with a dimension id and a selection take part, and their values are used as
        // they are.
        Map<Long, Object[]> memberFilters = new LinkedHashMap<>(8);
        for (QueryDimensionFilter filter : filters) {
            if (filter.getDimId() != null && filter.hasSelected()) {
                memberFilters.put(filter.getDimId(), filter.getFilterValues());
            }
        }
        String treeInfo = schema.getString("indexdatainfo_tag");
        // An empty tag gives an empty tree, so the result has no tree nodes and no index values.
        JSONArray tree = StringUtils.isEmpty(treeInfo) ? new JSONArray() : JSON.parseArray(treeInfo);
        Map<String, String> indexValues = new LinkedHashMap<>(16);
        // The parsed nodes are changed in place to carry their values, and the same tree object is
        // returned as treeData.
        fillValues(tree, params, memberFilters, indexValues);
        JSONObject result = new JSONObject(true);
        result.put("schemaId", schema.getPkValue());
        result.put("schemaNumber", schema.getString("number"));
        result.put("schemaName", schema.getString("name"));
        DynamicObject topIndex = schema.getDynamicObject("topindex");
        result.put("topIndexId", topIndex == null ? null : String.valueOf(topIndex.getPkValue()));
        result.put("treeData", tree);
        result.put("indexInfos", indexValues);
        return result;
    }

    /**
     * The filter's first selected value is tried first: digits look up by id (for example "12"
     * gives id 12), any other text looks up by number. If nothing is found, a non-zero schemaId is
     * used next, and then the first scheme whose top index is the given index. Null is returned
     * when none of these applies.
     */
    private DynamicObject loadSchema(IndexTreeFrontParam params, QueryDimensionFilter indexTreeFilter) {
        if (indexTreeFilter != null && indexTreeFilter.hasSelected()) {
            ValueNameDTO selected = indexTreeFilter.getSelectedValues().get(0);
            String value = selected.getValue();
            QFilter filter = value != null && value.matches("-?\\d+") ? new QFilter("id", "=", Long.parseLong(value))
                    : new QFilter("number", "=", value);
            DynamicObject schema = BusinessDataServiceHelper.loadSingle(SCHEMA_ENTITY, new QFilter[]{filter});
            if (schema != null) {
                return schema;
            }
        }
        if (params.getSchemaId() != null && params.getSchemaId() != 0L) {
            return BusinessDataServiceHelper.loadSingleFromCache(params.getSchemaId(), SCHEMA_ENTITY);
        }
        if (params.getFasIndexId() != null) {
            // Only ids are loaded here, and the full record is then read from the cache.
            DynamicObject[] schemas = BusinessDataServiceHelper.load(SCHEMA_ENTITY, "id",
                    new QFilter[]{new QFilter("topindex.id", "=", params.getFasIndexId())});
            if (schemas.length > 0) {
                return BusinessDataServiceHelper.loadSingleFromCache(schemas[0].getPkValue(), SCHEMA_ENTITY);
            }
        }
        return null;
    }

    /**
     * 逐个节点试算：运算符节点（type 为 operator）跳过；同一指标只算一次
     */
    private void fillValues(JSONArray nodes, IndexTreeFrontParam params, Map<Long, Object[]> memberFilters,
                            Map<String, String> indexValues) {
        if (nodes == null) {
            return;
        }
        // Nodes are visited depth-first, and every node's children are visited even when the node
        // itself gets no value.
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (node == null) {
                continue;
            }
            String id = node.getString("id");
            // Only non-operator nodes with a numeric id get a value.
            if (!"operator".equals(node.getString("type")) && StringUtils.isNotEmpty(id) && id.matches("-?\\d+")) {
                // containsKey also caches null results, so an index with no value, or one that
                // failed, is not recalculated when it appears again in the tree.
                if (!indexValues.containsKey(id)) {
                    indexValues.put(id, calculate(Long.parseLong(id), params, memberFilters));
                }
                node.put("value", indexValues.get(id));
            }
            fillValues(node.getJSONArray("children"), params, memberFilters, indexValues);
        }
    }

    /**
     * Filters start from the organisation and period only, then selected members replace them for
     * any dimension the index has, the organisation and period dimensions included. Any failure is
     * logged and gives null, so one bad index leaves its nodes without a value but does not fail
     * the tree.
     */
    private String calculate(Long fasIndexId, IndexTreeFrontParam params, Map<Long, Object[]> memberFilters) {
        try {
            FAFIndex index = FAFIndexDynamicObject.create(fasIndexId).getRoot();
            List<DynamicObject> dimensions = FAFIndexBusinessHelper.loadAllDimensions(new Object[]{fasIndexId});
            Map<Long, Object[]> dimFilters = dataService.toDimFilters(index, dimensions, null, params.getOrgId(),
                    params.getPeriodId(), new java.util.ArrayList<>(0));
            for (DynamicObject dimension : dimensions) {
                Long dimId = dimension.getLong("id");
                if (memberFilters.containsKey(dimId)) {
                    dimFilters.put(dimId, memberFilters.get(dimId));
                }
            }
            BigDecimal value = dataService.calculate(fasIndexId, dimFilters);
            DynamicObject fasIndex = BusinessDataServiceHelper.loadSingleFromCache(fasIndexId, "iba_fasindex");
            // IndexHelper.convertIndexValue formats the plain-string value using the index record;
            // a null total stays null.
            return value == null ? null : IndexHelper.convertIndexValue(fasIndex, value.toPlainString());
        } catch (Exception e) {
            logger.error("calculate index " + fasIndexId + " failed", e);
            return null;
        }
    }
}
