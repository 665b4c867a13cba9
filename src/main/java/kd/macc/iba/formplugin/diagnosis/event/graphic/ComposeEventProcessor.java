/*
 * Routes client events prefixed "compose." to handlers that query or download
 * dimension-composition detail and index lineage detail, and that query an index tree. Each
 * handler parses the event args JSON, usually its "params", "filters" and "append" objects, into a
 * compose service parameter object. It then calls ComposeIndexFrontService,
 * ComposeIndexDataService or ComposeIndexTreeDataService and returns the result to the same
 * control key and event name. The "append.id" value is echoed back as "id" so the client can match
 * the reply to its chart. Parse failures in the detail and lineage paths are logged and rethrown
 * as a localized KDBizException.
 */
package kd.macc.iba.formplugin.diagnosis.event.graphic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.compose.service.ComposeIndexDataService;
import kd.macc.iba.compose.service.ComposeIndexFrontService;
import kd.macc.iba.compose.service.ComposeIndexTreeDataService;
import kd.macc.iba.compose.service.dto.IndexTreeFrontParam;
import kd.macc.iba.compose.service.dto.QueryDimensionFilter;
import kd.macc.iba.compose.service.dto.QueryIndexDetailParam;
import kd.macc.iba.compose.service.dto.QueryIndexSourceParam;
import kd.macc.iba.faf.qfilter.ValueNameDTO;
import kd.macc.iba.formplugin.common.CustomEventProcessor;
import kd.macc.iba.model.agent.AIDimension;
import kd.macc.iba.model.agent.AgentIndex;

/**
 * @desc: 指标血缘/维度构成事件处理
 */
public class ComposeEventProcessor implements CustomEventProcessor {


    private static final Log logger = LogFactory.getLog(ComposeEventProcessor.class);

    @Override
    public boolean isSupport(CustomEventArgs args) {
        // Accepts every compose.* name, including ones that process has no case for; those end
        // without any reply.
        return args.getEventName().startsWith("compose.");
    }

    @Override
    public void process(CustomEventArgs args, AbstractFormPlugin plugin) {
        String eventName = args.getEventName();
        String eventArgs = args.getEventArgs();
        logger.info("指标血缘/维度构成事件处理，事件名称：" + eventName + "，参数：" + eventArgs);
        // Matches exact event names; an unmatched name falls through and sends nothing.
        switch (eventName) {
            // 查询维度构成明细
            case "compose.queryIndexDetail":
                queryIndexDetail(args, plugin);
                break;
            // 下载维度构成明细
            case "compose.downloadIndexDetail":
                downloadIndexDetail(args, plugin);
                break;
            // 查询指标血缘明细
            case "compose.queryIndexSource":
                queryIndexSource(args, plugin);
                break;
            // 下载指标血缘明细
            case "compose.downloadIndexSource":
                downloadIndexSource(args, plugin);
                break;
            // 查询指标树形结构
            case "compose.queryValueTreeData":
                queryValueTreeData(args, plugin);
                break;
        }
    }

    /**
     * Expects "append" with an id, "params" shaped as IndexTreeFrontParam, and a top-level
     * "filters" array holding the user's selections. No try block wraps this path, so a parse
     * failure reaches the caller as the raw exception rather than a KDBizException.
     */
    private void queryValueTreeData(CustomEventArgs args, AbstractFormPlugin plugin) {
        JSONObject eventArgsObject = JSON.parseObject(args.getEventArgs());

        // 解析 append（含 id）
        JSONObject append = eventArgsObject.getJSONObject("append");

        // 解析 params（DTO 参数）
        JSONObject paramsJson = eventArgsObject.getJSONObject("params");
        // The filters list of this DTO is modified in place below, and the same list is what the
        // tree service receives.
        IndexTreeFrontParam params = paramsJson.toJavaObject(IndexTreeFrontParam.class);
        List<QueryDimensionFilter> paramFilters = params.getFilters();

        // 解析 filters（含选中值）
        JSONArray topFiltersJson = eventArgsObject.getJSONArray("filters");
        Map<String, List<ValueNameDTO>> selectedValueMap = new HashMap<>();
        // Builds a map from dimNumber to selected values; entries without a param or dimNumber are
        // skipped. If two entries share a dimNumber, the later one replaces the earlier.
        for (int i = 0; i < topFiltersJson.size(); i++) {
            JSONObject filterObj = topFiltersJson.getJSONObject(i);
            JSONObject param = filterObj.getJSONObject("param");
            if (param != null && param.containsKey("dimNumber")) {
                String dimNumber = param.getString("dimNumber");
                JSONArray selectedArray = filterObj.getJSONArray("selectedValues");
                List<ValueNameDTO> selectedValues = selectedArray.toJavaList(ValueNameDTO.class);
                selectedValueMap.put(dimNumber, selectedValues);
            }
        }

        // 合并选中值到对应的 query filter 中
        for (QueryDimensionFilter filter : paramFilters) {
            String dimNumber = filter.getParam().get("dimNumber");
            if (selectedValueMap.containsKey(dimNumber)) {
                filter.setSelectedValues(selectedValueMap.get(dimNumber));
            }
        }

        // 分离出 index_tree_number 维度过滤器，并对其他维度过滤器进行初始化
        QueryDimensionFilter indexTreeFilter = null;
        // Iterator removal lets the tree filter be taken out during the loop. If several filters
        // carry index_tree_number, the last one is kept and all of them are removed. Every other
        // filter is initialized with its dimId parsed as a long, so a missing or non-numeric dimId
        // throws NumberFormatException.
        Iterator<QueryDimensionFilter> iterator = paramFilters.iterator();
        while (iterator.hasNext()) {
            QueryDimensionFilter filter = iterator.next();
            Map<String, String> paramMap = filter.getParam();
            if ("index_tree_number".equals(paramMap.get("dimNumber"))) {
                indexTreeFilter = filter;
                iterator.remove();
            } else {
                filter.init(Long.parseLong(paramMap.get("dimId")));
            }
        }

        // Receives the remaining dimension filters and the separated tree filter, which is null
        // when the request had none.
        JSONObject res = new ComposeIndexTreeDataService()
                .queryIndexTreeDataById(params, paramFilters, indexTreeFilter);

        // 添加 id 到返回结果
        res.put("id", append.getString("id"));

        // 返回结果
        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        // The reply, including the echoed id, goes to the client as the only argument.
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[]{res});

    }

    /**
     * manualFilter is forced to true after parsing, which overrides any client value; the download
     * path keeps what the client sent.
     */
    private void queryIndexDetail(CustomEventArgs args, AbstractFormPlugin plugin) {
        // 构建查询参数
        QueryIndexDetailParam param = buildQueryIndexDetailParam(args);
        param.setManualFilter(true);
        // 获取明细查询结果
        ComposeIndexFrontService frontService = new ComposeIndexFrontService();
        Map<String, Object> resultMap = frontService.queryIndexDetail(param);
        // 返回结果
        if (StringUtils.isNotEmpty(param.getChartId())) {
            resultMap.put("id", param.getChartId());
        }
        invokeControlMethod(args, plugin, resultMap);
    }

    /**
     * Unlike downloadIndexSource, this returns only the URL to the client and does not call
     * view.download.
     */
    private void downloadIndexDetail(CustomEventArgs args, AbstractFormPlugin plugin) {
        // 构建查询参数
        QueryIndexDetailParam param = buildQueryIndexDetailParam(args);
        ComposeIndexDataService dataService = new ComposeIndexDataService();
        String url = dataService.downloadIndexDetail(param);
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("url", url);
        // 返回结果
        if (StringUtils.isNotEmpty(param.getChartId())) {
            resultMap.put("id", param.getChartId());
        }
        invokeControlMethod(args, plugin, resultMap);
    }

    /**
     * Merges two filter sources into one map: params.dimFilters first, then the top-level filters,
     * which overwrite entries with the same key. For example, dimFilters {org:[1]} plus a filter
     * on org selecting [{value:"2"}] gives org → ["2"]. A filter with no selectedValues stores
     * null for its key, and removeEmptyFilterValues then removes that key, together with any value
     * it came with from dimFilters.
     */
    private QueryIndexDetailParam buildQueryIndexDetailParam(CustomEventArgs args) {
        QueryIndexDetailParam param = new QueryIndexDetailParam();
        try {
            String eventArgs = args.getEventArgs();
            JSONObject eventArgsJson = JSON.parseObject(eventArgs);
            // 解析参数
            JSONObject paramsJson = eventArgsJson.getJSONObject("params");
            param.setAgentIndexId(paramsJson.getLong("agentIndexId"));
            param.setFasIndexId(paramsJson.getLong("fasIndexId"));
            param.setOrgId(paramsJson.getLong("orgId"));
            param.setPeriodId(paramsJson.getLong("periodId"));
            // Only a present flag is applied; otherwise the param keeps its own default.
            if (paramsJson.getBoolean("manualFilter") != null) {
                param.setManualFilter(paramsJson.getBoolean("manualFilter"));
            }
            // 构建维度过滤条件
            Map<String, Object[]> dimFilters = new HashMap<>();
            JSONObject dimFiltersJson = paramsJson.getJSONObject("dimFilters");
            if (dimFiltersJson != null) {
                for (String key : dimFiltersJson.keySet()) {
                    dimFilters.put(key, dimFiltersJson.getJSONArray(key).toArray());
                }
            }
            // 构建维度过滤条件
            JSONArray filtersArray = eventArgsJson.getJSONArray("filters");
            if (filtersArray != null) {
                for (int i = 0; i < filtersArray.size(); i++) {
                    JSONObject filterObj = filtersArray.getJSONObject(i);
                    // A filter entry without a "param" object throws here, and the catch below
                    // reports it as a parse failure.
                    String dimNumber = filterObj.getJSONObject("param").getString("dimNumber");
                    String type = filterObj.getString("type");
                    // Statistic dimensions are recorded in statisticDimNums and still get a filter
                    // entry below.
                    if ("statistic_dim".equals(type)) {
                        // 统计维度
                        param.getStatisticDimNums().add(dimNumber);
                    }
                    JSONArray selectedValues = filterObj.getJSONArray("selectedValues");
                    // 解析 selectedValues getJSONArray
                    Object[] dimValues = null;
                    if (selectedValues != null) {
                        dimValues = new Object[selectedValues.size()];
                        for (int j = 0; j < selectedValues.size(); j++) {
                            // Only each selection's "value" string is kept; labels are dropped.
                            dimValues[j] = selectedValues.getJSONObject(j).getString("value");
                        }
                    }
                    dimFilters.put(dimNumber, dimValues);
                }
            }
            // 去除空值
            removeEmptyFilterValues(dimFilters);
            // Set only after empty entries are removed, so the service never sees null or
            // zero-length value arrays.
            param.setDimFilters(dimFilters);
            // 添加id
            param.setChartId(eventArgsJson.getJSONObject("append").getString("id"));
        } catch (Exception e) {
            // Any failure, including a missing "params" or "append" object, becomes one localized
            // business error, with the original exception logged.
            logger.error("解析查询维度构成明细参数失败", e);
            throw new KDBizException(ResManager.loadKDString("解析“查询维度构成明细参数”失败。", "ComposeEventProcessor_2", "macc-iba-formplugin", new Object[0]));
        }
        return param;
    }

    /**
     * fasIndexId comes from append.currentId when that is non-empty, parsed as a long, and
     * otherwise from params.fasIndexId. Dimension filters come from append.currentRow when
     * present; otherwise they come from params.filters and are completed with default values from
     * the agent index.
     */
    private void queryIndexSource(CustomEventArgs args, AbstractFormPlugin plugin) {
        QueryIndexSourceParam param = new QueryIndexSourceParam();
        try {
            String eventArgs = args.getEventArgs();
            JSONObject eventArgsJson = JSON.parseObject(eventArgs);
            String currentId = eventArgsJson.getJSONObject("append").getString("currentId");
            if (StringUtils.isNotEmpty(currentId)) {
                param.setFasIndexId(Long.parseLong(currentId));
            } else {
                param.setFasIndexId(eventArgsJson.getJSONObject("params").getLong("fasIndexId"));
            }
            Map<String, Object[]> dimFilters = new HashMap<>();
            JSONObject currentRow = eventArgsJson.getJSONObject("append").getJSONObject("currentRow");
            if (currentRow != null) {
                for (String key : currentRow.keySet()) {
                    // Keys containing a dot or starting with "_index_" are skipped, and every
                    // other column becomes a single-value filter. For example, {org:"A", "a.b":1,
                    // _index_x:2} yields only org → ["A"].
                    if (!key.contains(".") && !key.startsWith("_index_")) {
                        dimFilters.put(key, new Object[]{currentRow.get(key)});
                    }
                }
            } else {
                // A missing "params" or "filters" becomes an empty array, so the loop simply does
                // nothing.
                JSONArray dimensionFilters = Optional.of(eventArgsJson)
                        .map(json -> json.getJSONObject("params"))
                        .map(params -> params.getJSONArray("filters"))
                        .orElseGet(JSONArray::new);
                for (int i = 0; i < dimensionFilters.size(); i++) {
                    JSONObject filter = dimensionFilters.getJSONObject(i);
                    JSONObject dimParam = filter.getJSONObject("param");
                    if (dimParam != null) {
                        String dimNumber = dimParam.getString("dimNumber");
                        // 跳过空值或index_tree_number
                        if (dimNumber == null || dimNumber.isEmpty() || "index_tree_number".equals(dimNumber)) {
                            continue;
                        }
                        JSONArray selectedValues = filter.getJSONArray("selectedValues");
                        // A filter that has a dimNumber but no selectedValues fails here, and the
                        // catch turns that into the parse error.
                        List<String> valueList = new ArrayList<>(selectedValues.size());
                        for (int j = 0; j < selectedValues.size(); j++) {
                            JSONObject sel = selectedValues.getJSONObject(j);
                            if (sel != null) {
                                String value = sel.getString("value");
                                if (StringUtils.isNotEmpty(value)) {
                                    // 收集非空值
                                    valueList.add(value);
                                }
                            }
                        }
                        // 只有列表非空才添加
                        if (!valueList.isEmpty()) {
                            // Dimensions whose selections are all empty or null get no entry at
                            // all, which leaves them open for the defaults below.
                            dimFilters.put(dimNumber, valueList.toArray(new String[0]));
                        }
                    }
                }
                // Only this branch reads agentIndexId. Each other dimension of the agent index
                // that the client did not filter on, and that has a non-empty total value, is
                // pinned to that total. For example, with only org selected, currency gets
                // currency → [its total value].
                Long agentIndexId = eventArgsJson.getJSONObject("params").getLong("agentIndexId");
                AgentIndex agentIndex = new AgentIndex(agentIndexId);
                for (AIDimension aiDimension : agentIndex.getOtherAIDims().values()) {
                    String dimNum = aiDimension.getDimension().getNumber();
                    if (!dimFilters.containsKey(dimNum) && StringUtils.isNotEmpty(aiDimension.getDimTotalValue())) {
                        dimFilters.put(dimNum, new Object[]{aiDimension.getDimTotalValue()});
                    }
                }
            }
            param.setDimFilters(dimFilters);
            // 添加id
            param.setChartId(eventArgsJson.getJSONObject("append").getString("id"));
        } catch (Exception e) {
            logger.error("解析查询指标明细参数失败", e);
            throw new KDBizException(ResManager.loadKDString("解析“查询指标明细参数”失败。", "ComposeEventProcessor_0", "macc-iba-formplugin", new Object[0]));
        }
        // The service call sits outside the try, so service errors reach the caller as they are,
        // not as the parse error.
        ComposeIndexFrontService frontService = new ComposeIndexFrontService();
        Map<String, Object> resultMap = frontService.queryIndexSource(param);
        invokeControlMethod(args, plugin, resultMap);
    }

    /**
     * Uses only params.fasIndexId and params.dimFilters; the top-level filters and
     * append.currentRow are ignored here.
     */
    private void downloadIndexSource(CustomEventArgs args, AbstractFormPlugin plugin) {
        String chartId = null;
        QueryIndexSourceParam param = new QueryIndexSourceParam();
        try {
            String eventArgs = args.getEventArgs();
            JSONObject eventArgsJson = JSON.parseObject(eventArgs);
            JSONObject paramsJson = eventArgsJson.getJSONObject("params");
            param.setFasIndexId(paramsJson.getLong("fasIndexId"));
            Map<String, Object[]> dimFilters = new HashMap<>(16);
            // 解析传进来的维度过滤条件
            JSONObject dimFiltersJson = paramsJson.getJSONObject("dimFilters");
            if (dimFiltersJson != null) {
                for (String key : dimFiltersJson.keySet()) {
                    dimFilters.put(key, dimFiltersJson.getJSONArray(key).toArray());
                }
            }
            param.setDimFilters(dimFilters);
            // 添加id
            chartId = eventArgsJson.getJSONObject("append").getString("id");
        } catch (Exception e) {
            logger.error("解析下载指标明细参数失败", e);
            throw new KDBizException(ResManager.loadKDString("解析下载指标明细参数失败。", "ComposeEventProcessor_1", "macc-iba-formplugin", new Object[0]));
        }
        // 导出数据
        ComposeIndexDataService dataService = new ComposeIndexDataService();
        String url = dataService.downloadIndexSource(param);
        // Starts the file download in the browser and also returns the URL to the calling control.
        plugin.getView().download(url);
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("url", url);
        // 返回结果
        if (StringUtils.isNotEmpty(chartId)) {
            resultMap.put("id", chartId);
        }
        invokeControlMethod(args, plugin, resultMap);
    }

    /**
     * Removes keys whose value is null or a zero-length array, using the iterator so that removal
     * during the loop is allowed.
     */
    private void removeEmptyFilterValues(Map<String, Object[]> dimFilters) {
        Iterator<Map.Entry<String, Object[]>> iterator = dimFilters.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object[]> entry = iterator.next();
            if (entry.getValue() == null || entry.getValue().length == 0) {
                iterator.remove();
            }
        }
    }

    /**
     * Wraps the result as the single argument and sends it to the control identified by
     * args.getKey(), under the same event name, so the client-side handler for that event receives
     * it.
     */
    private void invokeControlMethod(CustomEventArgs args, AbstractFormPlugin plugin, Map<String, ?> resultMap) {
        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[]{resultMap});
    }

}
