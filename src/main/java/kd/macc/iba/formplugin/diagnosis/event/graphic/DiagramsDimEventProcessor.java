/*
 * Answers front-end events from a diagram control on the display library: it returns dimension
 * lists, filters stored index data by the dimensions the user picked, re-renders the result as a
 * table, bar, line or pie chart, sorts by value, or exports the filtered rows to Excel. Every path
 * follows the same order. It parses the event arguments into a DiagramsEventDTO, loads the stored
 * record by the number in append.id, flattens and filters its JSON index data, and optionally
 * sorts it. It then builds a DiagramPrepareDTO for an AnalysisSceneHelper renderer, or Excel
 * columns and rows, and calls the client control method that has the same key and event name as
 * the incoming event.
 */
package kd.macc.iba.formplugin.diagnosis.event.graphic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.iba.compose.service.dto.ExcelColumn;
import kd.macc.iba.diagnosis.dto.DiagramPrepareDTO;
import kd.macc.iba.diagnosis.dto.DiagramsAppendDTO;
import kd.macc.iba.diagnosis.dto.DiagramsEventDTO;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;
import kd.macc.iba.diagnosis.render.statistic.AnalysisSceneHelper;
import kd.macc.iba.diagnosis.render.statistic.DiagramsHelper;
import kd.macc.iba.diagnosis.render.statistic.StatisticRenderUtil;
import kd.macc.iba.enums.ChartTypeEnum;
import kd.macc.iba.formplugin.common.CustomEventProcessor;
import kd.macc.iba.helper.ExcelHelper;

/**
 * 展示库维度筛选
 */
public class DiagramsDimEventProcessor implements CustomEventProcessor {
    private final static Log logger = LogFactory.getLog(DiagramsDimEventProcessor.class);

    /**
     * Entity holding the display list; its indexdatas_tag, statisticobj_tag and indexparam_tag
     * fields are JSON text parsed on every event except dimension init.
     */
    private final static String DIAGRAMS_ENTITY_NAME = "iba_diagrams_data";
    /**
     * Entity read only by dimension init, which takes its dimension_tag, statisticobj_tag and
     * indexid.
     */
    private final static String DRILLINGIN_ENTITY_NAME = "iba_drillingin_data";

    /**
     * Key prefix shared by flattenDimension and getUserDimension so that flattened row keys and
     * filter keys line up, e.g. dimension "A" becomes "dim_prefix.A" on both sides.
     */
    private static final String DIM_PREFIX = "dim_prefix.";

    /**
     * Claims any event whose name starts with one of the three prefixes; names that match a prefix
     * but have no explicit case in process fall through to the filter-and-switch handler.
     */
    @Override
    public boolean isSupport(CustomEventArgs args) {
        if (!args.getEventName().startsWith("dimension.diagram.")
                && !args.getEventName().startsWith("switch.")
                && !args.getEventName().startsWith("render.diagram.")) {
            return false;
        }
        return true;
    }

    /**
     * Routes by exact event name: only init, download and sort get their own handlers, so every
     * other supported name, including all "switch." events, re-filters and redraws the chart.
     */
    @Override
    public void process(CustomEventArgs args, AbstractFormPlugin plugin) {
        String eventName = args.getEventName();
        String eventArgs = args.getEventArgs();
        logger.info("展示库维度筛选事件处理，事件名称：" + eventName + "，参数：" + eventArgs);
        switch (eventName) {
            case "dimension.diagram.init":
                dimInit(args, plugin);
                break;
            case "render.diagram.download":
                download(args, plugin);
                break;
            case "render.diagram.sort":
                sort(args, plugin);
                break;
            default:
                dimFilterAndSwitchChart(args, plugin);
                break;
        }
    }

    /**
     * 查询展示库中的维度、指标分析维度
     *
     * @param args
     * @param plugin
     */
    private static void dimInit(CustomEventArgs args, AbstractFormPlugin plugin) {
        String eventArgs = args.getEventArgs();
        JSONObject eventArgsJson = JSON.parseObject(eventArgs);
        JSONObject append = eventArgsJson.getJSONObject("append");
        String number = append.getString("id");
        // Looks up the drilling-in record by the number sent in append.id; queryOne yields null
        // when nothing matches, which is turned into a business error below.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(DRILLINGIN_ENTITY_NAME, "dimension_tag,statisticobj_tag,indexid", new QFilter("number", "=", number).toArray());
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("当前数据不存在。", "DiagramsDimEventProcessor_0", "macc-iba-formplugin"));
        }
        String dimensionTag = dynamicObject.getString("dimension_tag");
        if (StringUtils.isEmpty(dimensionTag)) {
            throw new KDBizException(ResManager.loadKDString("当前数据不存在维度。", "DiagramsDimEventProcessor_1", "macc-iba-formplugin"));
        }
        // dimension_tag is a JSON array of dimension descriptors and is passed to the client as
        // is.
        JSONArray dimensions = JSON.parseArray(dimensionTag);
        String indexid = dynamicObject.getString("indexid");
        String statisticTag = dynamicObject.getString("statisticobj_tag");
        JSONObject statisticObj = JSON.parseObject(statisticTag);
        // statisticobj_tag is a JSON object keyed by index id, so the record's own indexid picks
        // out the statistic whose statistics_dimension list is returned as the analysis
        // dimensions.
        JSONObject statistic = statisticObj.getJSONObject(indexid);
        JSONArray statisticsDimension = statistic.getJSONArray("statistics_dimension");
        JSONObject dimensionObj = new JSONObject();
        dimensionObj.put("dimensions", dimensions);
        dimensionObj.put("statisticsDimension", statisticsDimension);
        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        // Replies to the calling control using the incoming key and event name, so the client
        // receives the answer on the same channel it used to ask.
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[]{dimensionObj});
    }

    /**
     * Turns a stored display-list record into the list of row maps that match the client's
     * filters. Rows come from parsing indexdatas_tag (an empty tag gives an empty list). When
     * filters are sent, each row is first flattened, which adds "dim_prefix." keys to the same map
     * objects, and then kept only if it matches every non-empty filter. The returned maps are the
     * parsed JSON objects themselves, so later writes to them change what the renderer sees.
     */
    private static List<Map<String, Object>> getAfterFilterData(DiagramsEventDTO eventArgsJson, DynamicObject dynamicObject) {
        DiagramsAppendDTO append = eventArgsJson.getAppend();
        String number = append.getId();
        JSONArray dimensions = eventArgsJson.getFilters();
        // Callers query with queryOne and pass the result straight in, so a missing record is
        // reported here rather than at the query.
        if(dynamicObject==null){
            throw new KDBizException(ResManager.loadKDString("筛选组合无数据。", "DiagramsDimEventProcessor_2", "macc-iba-formplugin"));
        }
        String indexDatasTag = dynamicObject.getString("indexdatas_tag");
        List<Map<String, Object>> indexDatas = new ArrayList<>(10);
        if (!StringUtils.isEmpty(indexDatasTag)) {
            JSONArray jsonArray = JSONArray.parseArray(indexDatasTag);
            // Each element of the parsed array is a JSONObject, which is a Map, so the cast just
            // exposes the rows as maps without copying them.
            indexDatas = jsonArray.stream().map(o -> (Map<String, Object>) o).collect(Collectors.toList());
        }

        //未传筛选维度时返回全部数据
        if (Objects.isNull(dimensions)) {
            // Without filters the rows are returned before flattening, so they carry no
            // "dim_prefix." keys on this path.
            return indexDatas;
        }

        //把指标数据中，组织，期间，维度数据拍平到一层，dim_prefix.xxx
        flattenDimension(indexDatas);

        //获取用户选择的维度
        Map<String, Set<String>> dimFilter = getUserDimension(dimensions);

        //循环每个数据，只保留匹配的数据
        return filterData(dimFilter, indexDatas);
    }

    /**
     * 处理筛选和切换图形
     *
     * @param args
     * @param plugin
     */
    private static void dimFilterAndSwitchChart(CustomEventArgs args, AbstractFormPlugin plugin) {

        //获取筛选参数和切换图形的参数
        String eventArgs = args.getEventArgs();
        // The same argument string is parsed again later inside switchChart; both parses must
        // agree, so the DTO layout is relied on twice.
        DiagramsEventDTO eventArgsJson = JSON.parseObject(eventArgs, DiagramsEventDTO.class);
        DiagramsAppendDTO append = eventArgsJson.getAppend();
        String chartType = append.getType();
        // A missing type means table, so a first render with no type still resolves to a chart
        // handler.
        if (StringUtils.isEmpty(chartType)) {
            chartType = ChartTypeEnum.TABLE.getType();
        }
        // getByType gives null for a type the enum does not know, and that is rejected here before
        // any query runs.
        ChartTypeEnum chartTypeEnum = ChartTypeEnum.getByType(chartType);
        if (Objects.isNull(chartTypeEnum)) {
            throw new KDBizException(ResManager.loadKDString("该图形下无法筛选。", "DiagramsDimEventProcessor_3", "macc-iba-formplugin"));
        }

        //查询展示清单
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(DIAGRAMS_ENTITY_NAME, "number,indexdatas_tag,indexid,manageid,indexname,statisticobj_tag,indexparam_tag", new QFilter("number", "=", append.getId()).toArray());
        List<Map<String, Object>> list = getAfterFilterData(eventArgsJson, dynamicObject);

        //获取排序
        JSONArray sort = append.getSort();
        // Shallow copy of the filtered list; indexSortFn clears and refills this copy while
        // reading the original, so the two lists must be distinct objects.
        List<Map<String, Object>> finalList = list.stream().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(sort)) {
            // Only the first sort entry is used. With no sort array the copy keeps the filter
            // order.
            indexSortFn(finalList, list, sort);
        }

        // From here on the sorted copy replaces the filtered list as the data handed to
        // switchHandle.
        list = finalList;

        //根据图形类型适配图形
        switchHandle(args, plugin, chartTypeEnum, list);
    }

    /**
     * Writes every entry of the row's allDimension array into the row itself as "dim_prefix." +
     * dimensionNumber → value. For example {dimensionNumber:"org", value:"A01"} adds key
     * "dim_prefix.org" = "A01". Rows without allDimension get nothing added and so fail any filter
     * that is applied.
     */
    private static void flattenDimension(List<Map<String, Object>> indexDatas) {
        for (Map<String, Object> indexData : indexDatas) {
            // A missing allDimension is treated as an empty array instead of failing the cast.
            JSONArray allDimension = (JSONArray) Optional.ofNullable(indexData.get(IndexExcelEnum.allDimension.getCode())).orElseGet(() -> new JSONArray());
            for (int i = 0; i < allDimension.size(); i++) {
                JSONObject dimension = allDimension.getJSONObject(i);
                String dimensionNumber = dimension.getString("dimensionNumber");
                String dimensionValue = dimension.getString("value");
                // If two entries share a dimensionNumber, the later value overwrites the earlier
                // one.
                indexData.put(DIM_PREFIX + dimensionNumber, dimensionValue);
            }
        }
    }

    /**
     * Builds the filter map from the client's filter list: key "dim_prefix." + param.dimNumber,
     * value the set of selectedValues[].value strings. For example dimNumber "org" with selected
     * A01 and A02 gives {"dim_prefix.org": {"A01","A02"}}. Duplicate dimNumbers keep only the last
     * entry's values.
     */
    private static Map<String, Set<String>> getUserDimension(JSONArray dimensions) {
        Map<String, Set<String>> dimFilter = new HashMap<>(dimensions.size());
        for (int i = 0; i < dimensions.size(); i++) {
            JSONObject dimension = dimensions.getJSONObject(i);
            JSONObject param = dimension.getJSONObject("param");
            String dimensionNumber = param.getString("dimNumber");
            JSONArray selectedValues = dimension.getJSONArray("selectedValues");
            // An empty selection means "no restriction", so the dimension is left out of the map
            // rather than stored with an empty set, which would reject every row.
            if (CollectionUtils.isEmpty(selectedValues)) {
                //当前维度不用筛选
            } else {
                Set<String> values = new HashSet<>(selectedValues.size());
                for (int j = 0; j < selectedValues.size(); j++) {
                    JSONObject item = selectedValues.getJSONObject(j);
                    values.add(item.getString("value"));
                }
                // The prefix is added here so the key matches the flattened row keys.
                dimFilter.put(DIM_PREFIX + dimensionNumber, values);
            }
        }
        return dimFilter;
    }

    /**
     * Keeps a row only if, for every filter key, the row's value at that key is in the allowed
     * set; an empty filter map keeps every row. For example, with filter {"dim_prefix.org":
     * {"A01"}}, a row with "A01" passes, while a row with "B02" or no such key fails, since
     * HashSet.contains(null) is false.
     */
    private static List<Map<String, Object>> filterData(Map<String, Set<String>> dimFilter, List<Map<String, Object>> originalData) {
        List<Map<String, Object>> indexDatas = new ArrayList<>(originalData.size());
        for (Map<String, Object> indexData : originalData) {
            boolean flag = true;
            for (Map.Entry<String, Set<String>> entry : dimFilter.entrySet()) {
                String key = entry.getKey();
                Set<String> value = entry.getValue();
                // The first mismatching dimension rejects the row and stops checking the rest.
                if (!value.contains(indexData.get(key))) {
                    flag = false;
                    break;
                }
            }
            // Input order is kept, so sorting done later starts from the stored order.
            if (flag) {
                indexDatas.add(indexData);
            }
        }
        return indexDatas;
    }


    /**
     * 根据图形类型选择相应的样式
     *
     * @param args
     * @param plugin
     * @param chartTypeEnum
     * @param indexDatas
     */
    private static void switchHandle(CustomEventArgs args, AbstractFormPlugin plugin, ChartTypeEnum chartTypeEnum, List<Map<String, Object>> indexDatas) {
        // Each branch wraps an AnalysisSceneHelper handler that fills the DTO's cardMap; the
        // lambda returns null because switchChart ignores the Function's result.
        switch (chartTypeEnum) {
            case TABLE:
                switchChart(args, plugin, dto -> {
                    AnalysisSceneHelper.tableChartHandler(dto);
                    return null;
                }, indexDatas);
                break;
            // COMPLEX falls through to BAR, so complex charts are drawn by the bar handler.
            case COMPLEX:
            case BAR:
                switchChart(args, plugin, dto -> {
                    AnalysisSceneHelper.barChartHandler(dto);
                    return null;
                }, indexDatas);
                break;
            case LINE:
                switchChart(args, plugin, dto -> {
                    AnalysisSceneHelper.lineChartHandler(dto);
                    return null;
                }, indexDatas);
                break;
            case PIE:
                switchChart(args, plugin, dto -> {
                    AnalysisSceneHelper.pieChartHandler(dto);
                    return null;
                }, indexDatas);
                break;
            // Any other chart type sends no reply to the client.
            default:
                break;
        }
    }

    /**
     * 切换图形，筛选维度，返回数据
     *
     * @param args
     * @param plugin
     * @param fn     生成图形
     */
    private static void switchChart(CustomEventArgs args, AbstractFormPlugin plugin, Function<DiagramPrepareDTO, String> fn, List<Map<String, Object>> indexDatas) {
        // The event arguments are parsed again here to read types, sort and the client's filter
        // list, which feed the reply rather than the row filtering.
        String eventArgs = args.getEventArgs();
        DiagramsEventDTO eventArgsJson = JSON.parseObject(eventArgs, DiagramsEventDTO.class);
        DiagramsAppendDTO append = eventArgsJson.getAppend();
        String number = append.getId();
        JSONArray types = append.getTypes();
        JSONArray sort = append.getSort();
        JSONArray dimensions = eventArgsJson.getFilters();

        //查询展示清单
        DynamicObject diagramsData = DiagramsHelper.getDiagramsData(number);
        // 构建前端参数
        DiagramPrepareDTO diagramPrepareDTO = buildDiagramsData(number, diagramsData, indexDatas);

        //适配高级筛选组合切图
        JSONArray filters = null;
        // The record for the filter options comes from DiagramsHelper.getDiagramsData, not from
        // the earlier queryOne, so the stored index data is read a second time.
        String indexdatasTag = diagramsData.getString("indexdatas_tag");
        // Defaults to the filtered rows and is replaced by the full stored rows whenever the tag
        // is present.
        List<Map<String, Object>> originDatas = indexDatas;
        if (!StringUtils.isEmpty(indexdatasTag)) {

            JSONArray jsonArray = JSONArray.parseArray(indexdatasTag);

            // Filter options are built from all stored rows, not the filtered ones, so values the
            // user has filtered out still show up as choices.
            originDatas = jsonArray.stream().map(o -> (Map<String, Object>) o).collect(Collectors.toList());

            JSONObject statisticObj = diagramPrepareDTO.getStatisticObj();
            JSONObject statistic = statisticObj == null ? null : statisticObj.getJSONObject(diagramsData.getString("indexid"));
            if (Objects.nonNull(statistic)) {
                // buildDiagramsData always sets a statisticObj; the statistic stored under the
                // record's indexid describes this index.
                String dimension_composition = statistic.getString("dimension_composition");
                //分析维度
                JSONArray statistics_dimension = statistic.getJSONArray("statistics_dimension");

                // When a composition dimension is configured, it is appended to the analysis
                // dimensions so it also gets a filter list. This appends to the array inside the
                // DTO's statisticObj, so the renderer sees the extended list as well.
                if (StringUtils.isNotEmpty(dimension_composition)) {
                    //包含了维度组合维度，在筛选中补上
                    statistics_dimension.add(dimension_composition);
                }

                //构建筛选数据
                filters = StatisticRenderUtil.buildFilters(originDatas, statistics_dimension);

                // Copies the client's current selections onto the rebuilt filters by matching
                // param.dimId. For example, a filter built for dimId "d1" takes the selectedValues
                // the client sent for "d1". Filters with no match keep whatever buildFilters
                // produced.
                if (Objects.nonNull(dimensions)) {
                    for (int i = 0; i < filters.size(); i++) {
                        JSONObject filter = filters.getJSONObject(i);
                        String dimId = filter.getJSONObject("param").getString("dimId");
                        for (int j = 0; j < dimensions.size(); j++) {
                            JSONObject dimFilter = dimensions.getJSONObject(j);
                            // Only the first client entry with the same dimId is used, because the
                            // inner loop breaks.
                            if (Objects.equals(dimFilter.getJSONObject("param").getString("dimId"), dimId)) {
                                filter.put("selectedValues", dimFilter.getJSONArray("selectedValues"));
                                filters.set(i, filter);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The renderer receives both the filtered rows (set in buildDiagramsData) and the full
        // stored rows.
        diagramPrepareDTO.setOriginDatas(originDatas);

        // 生成图形
        fn.apply(diagramPrepareDTO);

        // The handler called through fn must have filled this map; buildDiagramsData only installs
        // an empty one.
        Map<String, JSONArray> cardMap = diagramPrepareDTO.getCardMap();

        // 添加图形类型到返回，前端切图展示使用
        if (Objects.nonNull(types)) {
            // Types and filters are attached only when the client sent types; without them the
            // reply carries no filters field.
            for (Map.Entry<String, JSONArray> entry : cardMap.entrySet()) {
                JSONArray value = entry.getValue();
                for (int i = 0; i < value.size(); i++) {
                    JSONObject item = value.getJSONObject(i);
                    item.put("types", types);

                    //补上筛选条件
                    item.put("filters", filters);
                }
            }

        }

        //适配筛选之后左侧列表样式，需要去cardMap中的数据过滤
        List<Object> list = new ArrayList<>(1);
        // All cards from every map entry are pooled, and only the first one is sent back, so the
        // map's iteration order decides which card is returned when there are several.
        cardMap.values().stream().forEach(a -> list.addAll(a));
        // An empty card list means the handler produced nothing, which is reported as missing
        // data.
        if (list.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("当前数据不存在。", "DiagramsDimEventProcessor_0", "macc-iba-formplugin"));
        }
        // Cards are read as JSONObjects with a chart object; the table column fix below relies on
        // that layout.
        JSONObject obj = (JSONObject) list.get(0);

        //表格样式需要补上排序
        String chartType = append.getType();
        if (StringUtils.isEmpty(chartType)) {
            chartType = ChartTypeEnum.TABLE.getType();
        }
        ChartTypeEnum chartTypeEnum = ChartTypeEnum.getByType(chartType);
        // The chart type is recomputed with the same table default as dimFilterAndSwitchChart, so
        // the column sort marker is added only to table replies.
        if (ChartTypeEnum.TABLE == chartTypeEnum) {
            String sortMethod = "";
            if (CollectionUtils.isNotEmpty(sort)) {
                JSONObject sortObj = sort.getJSONObject(0);
                sortMethod = sortObj.getString("sort");
            }
            // Marks the column whose key equals the literal below with the first sort entry's
            // direction, or "" when no sort was sent, so the client can show the current order.
            JSONArray columns = obj.getJSONObject("chart").getJSONArray("columns");
            for (int i = 0; i < columns.size(); i++) {
                JSONObject jsonObject = columns.getJSONObject(i);
                if (jsonObject.getString("key").equals("expand!@#.value")) {
                    jsonObject.put("sort", sortMethod);
                }
            }
        }


        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        // Sends the chosen card back on the control's key and event name.
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[]{obj});
    }


    /**
     * 下载展示筛选数据
     *
     * @param args
     * @param plugin
     */
    private static void download(CustomEventArgs args, AbstractFormPlugin plugin) {
        // Download applies the same filter and sort as chart switching, then writes the resulting
        // rows to an Excel file.
        String eventArgs = args.getEventArgs();
        DiagramsEventDTO eventArgsJson = JSON.parseObject(eventArgs, DiagramsEventDTO.class);
        DiagramsAppendDTO append = eventArgsJson.getAppend();
        String number = append.getId();
        String indexId = append.getIndexId();
        JSONArray sort = append.getSort();

        //检查数据存在
        checkIsExists(number);

        //查询展示清单
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(DIAGRAMS_ENTITY_NAME, "number,indexdatas_tag,indexid,manageid,indexname,statisticobj_tag,indexparam_tag", new QFilter("number", "=", number).toArray());
        // An empty result after filtering is rejected, because the column layout below reads the
        // first row.
        List<Map<String, Object>> indexDatas = getAfterFilterData(eventArgsJson, dynamicObject);
        if (indexDatas.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("当前数据不存在，无法下载数据。", "DiagramsDimEventProcessor_4", "macc-iba-formplugin"));
        }

        //排序
        List<Map<String, Object>> finalList = indexDatas.stream().collect(Collectors.toList());
        // The sorted shallow copy becomes the export order, with empty values last.
        if (CollectionUtils.isNotEmpty(sort)) {
            indexSortFn(finalList, indexDatas, sort);
        }
        indexDatas = finalList;

        // 构建导出excel中的数据列
        Map<String, Object> indexData = indexDatas.get(0);
        // The column headers come from the first row's allDimension only, so all rows are expected
        // to share its dimensions.
        JSONArray allDimension = (JSONArray) Optional.ofNullable(indexData.get(IndexExcelEnum.allDimension.getCode()))
                .orElseGet(() -> new JSONArray());

        List<ExcelColumn> excelColumns = new ArrayList<>(10);
        // dimensionType "0" marks the organisation dimension; only the first such entry names the
        // organisation column.
        List<JSONObject> orgDimension = allDimension
                .stream().map(o -> (JSONObject) o).filter(o -> "0".equals(o.getString("dimensionType")))
                .collect(Collectors.toList());
        // The row builder writes organisation and period first, each only when its column exists.
        if (orgDimension.size() > 0) {
            ExcelColumn excelColumn = new ExcelColumn();
            excelColumn.setNumber(IndexExcelEnum.orgnazition.getCode());
            excelColumn.setName(orgDimension.get(0).getString("dimensionName"));
            excelColumns.add(excelColumn);
        }
        // dimensionType "1" marks the period dimension, named the same way.
        List<JSONObject> periodDimension = allDimension
                .stream().map(o -> (JSONObject) o).filter(o -> "1".equals(o.getString("dimensionType")))
                .collect(Collectors.toList());
        if (periodDimension.size() > 0) {
            ExcelColumn excelColumn = new ExcelColumn();
            excelColumn.setNumber(IndexExcelEnum.period.getCode());
            excelColumn.setName(periodDimension.get(0).getString("dimensionName"));
            excelColumns.add(excelColumn);
        }

        // One column is added per key of the first row's otherDimension that also appears in
        // allDimension, in the object's key order. Each data row later fills these cells by key
        // from its own otherDimension.
        JSONObject otherDimension = (JSONObject) Optional.ofNullable(indexData.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
        List<String> otherKeys = new ArrayList<>(10);
        for (Map.Entry<String, Object> entry : otherDimension.entrySet()) {
            String key = entry.getKey();
            List<JSONObject> dimension = allDimension.stream().map(o -> (JSONObject) o).filter(o -> Objects.equals(key, o.getString("dimensionNumber"))).collect(Collectors.toList());
            if (dimension.size() > 0) {
                ExcelColumn excelColumn = new ExcelColumn();
                excelColumn.setNumber(key);
                excelColumn.setName(dimension.get(0).getString("dimensionName"));
                excelColumns.add(excelColumn);
                otherKeys.add(key);
            }
        }

        // The value column is titled with the index id taken from the event arguments.
        ExcelColumn valueExcelColumn = new ExcelColumn();
        valueExcelColumn.setNumber(IndexExcelEnum.valueLabel.getCode());
        valueExcelColumn.setName(indexId);
        excelColumns.add(valueExcelColumn);

        //当指标分析方式是预实分析时下载时额外增加列：预算目标值和达成率
        String statisticTag = dynamicObject.getString("statisticobj_tag");
        // The analysis type comes from the statistic stored under the record's own indexid, not
        // the index id sent by the client.
        String index = dynamicObject.getString("indexid");
        JSONObject statisticObj = JSON.parseObject(statisticTag);
        JSONObject statistic = statisticObj.getJSONObject(index);
        String analysisType = statistic.getString("analysis_type");
        // Budget-versus-actual analysis adds two columns, budget target and achievement rate,
        // directly after the value column.
        if (AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType)) {
            ExcelColumn excelColumn = new ExcelColumn();
            excelColumn.setNumber(StatisticRenderUtil.prefixExpand + IndexExcelEnum.budgetTargetValue.getCode());
            excelColumn.setName(ResManager.loadKDString("预算目标值", "DiagramsDimEventProcessor_5", "macc-iba-formplugin"));
            excelColumns.add(excelColumn);

            ExcelColumn rateExcelColumn = new ExcelColumn();
            rateExcelColumn.setNumber(StatisticRenderUtil.prefixExpand + IndexExcelEnum.indexBudgetExcuteRate.getCode());
            rateExcelColumn.setName(ResManager.loadKDString("达成率", "DiagramsDimEventProcessor_6", "macc-iba-formplugin"));
            excelColumns.add(rateExcelColumn);
        }

        // The total is set to one first; it becomes zero when a value cannot be summed.
        BigDecimal total = BigDecimal.ONE;  // 预设为1，避免除以0
        

        // valueCategory is read from the first row only and applied to the whole export.
        Object valueCategory = indexDatas.get(0).get(IndexExcelEnum.valueCategory.getCode());
        // A single non-empty value containing "%" marks the whole data set as percentages.
        boolean isPercent = indexDatas.stream()
            .filter(e -> !kd.bos.orm.util.StringUtils.isEmpty(e.get("value")))
            .anyMatch(e -> e.get("value").toString().contains("%"));
        // The share column is added only when the category is not "1" and no value is already a
        // percentage.
        boolean percentFlag = !"1".equals(valueCategory) && !isPercent;
        // Composition analysis gets a share column holding each value's part of the total.
        if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysisType) && percentFlag) {
            ExcelColumn excelColumn = new ExcelColumn();
            excelColumn.setNumber(StatisticRenderUtil.prefixExpand + "rate");
            excelColumn.setName(ResManager.loadKDString("占比", "DiagramsDimEventProcessor_7", "macc-iba-formplugin"));
            excelColumns.add(excelColumn);
            try {

                // The total is the sum of all non-empty values with "%" removed; for example,
                // values 30 and 70 give 100.
                total = indexDatas.stream()
                    .filter(e -> !kd.bos.orm.util.StringUtils.isEmpty(e.get("value")))
                    .map(e -> new BigDecimal((e.get("value")+"").replace("%", "")))
                    .reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
            } catch (Exception e) {
                total = BigDecimal.ZERO;
            }
        }

        // Each row becomes an Object array sized to the header list, filled in the same order as
        // the headers.
        List<Object[]> excelDatas = new ArrayList<>(indexDatas.size());
        for (int i = 0; i < indexDatas.size(); i++) {
            Object[] objs = new Object[excelColumns.size()];
            Map<String, Object> data = indexDatas.get(i);
            // Organisation and period cells are written only when their headers exist.
            int j = 0;
            if (orgDimension.size() > 0) {
                objs[j++] = data.get(IndexExcelEnum.orgnazition.getCode());
            }
            if (periodDimension.size() > 0) {
                objs[j++] = data.get(IndexExcelEnum.period.getCode());
            }
            JSONObject dimension = (JSONObject) Optional.ofNullable(data.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
            // Dimension cells follow the header keys, advancing once per dimension column, so j
            // ends on the value cell.
            for (String key : otherKeys) {
                objs[j++] = dimension.get(key);
            }
            Object value = data.get("value");
            objs[j] = value;
            // For budget-versus-actual rows, budget and rate go in the next two cells. Missing
            // values become "" before formatting to two decimals with thousands separators.
            if (AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType)) {
                j++;
                Object budget = Optional.ofNullable(data.get(IndexExcelEnum.budgetTargetValue.getCode())).orElseGet(() -> "");
                budget = StatisticRenderUtil.formatValueWithThousands(budget+"", 2);
                objs[j] = budget;
                j++;
                Object rate = Optional.ofNullable(data.get(IndexExcelEnum.indexBudgetExcuteRate.getCode())).orElseGet(() -> "");
                rate = StatisticRenderUtil.formatValueWithThousands(rate+"", 2);
                objs[j] = rate;
            }
            // The share cell follows the last filled cell; it stays null when the value is null or
            // the total is zero.
            if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysisType) && percentFlag) {
                j++;
                try {
                    if (Objects.nonNull(value) && total.compareTo(BigDecimal.ZERO) != 0) {  // 避免除以0
                        String valStr = (value+"").replace("%", "");
                        // For example, value 30 with total 100: 30/100 = 0.3000 at four decimals,
                        // times 100 = 30.0000, set to scale 2 = 30.00, shown as "30.00%". For 1 of
                        // 3: 0.3333 becomes 33.33.
                        BigDecimal rate = new BigDecimal(valStr)
                            .divide(total, 4, RoundingMode.HALF_UP)  // 计算到4位小数，然后乘以100，最后保留2位小数
                            .multiply(new BigDecimal("100"))
                            .setScale(2, RoundingMode.HALF_UP);
                        String rateStr = StatisticRenderUtil.formatValueWithThousands(rate.toPlainString(), 2);
                        objs[j] = rateStr + "%";
                    }
                } catch (Exception ex) {
                    // A value that cannot be parsed as a number leaves an empty share cell instead
                    // of failing the export.
                    objs[j] = "";
                }
            }

            excelDatas.add(objs);
        }

        String suffix = ResManager.loadKDString("明细", "DiagramsDimEventProcessor_8", "macc-iba-formplugin");
        // The file name is the index id plus the localised "detail" suffix; createExcel returns
        // the URL that is used both for the browser download and in the reply.
        String url = ExcelHelper.createExcel(excelColumns, excelDatas, indexId + suffix);

        // Starts the browser download and also sends the URL and number to the control below, so
        // the client gets both.
        plugin.getView().download(url);

        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("url", url);
        resultMap.put("id", number);

        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[]{resultMap});
    }

    /**
     * 对展示清单中的数据进行排序
     *
     * @param args
     * @param plugin
     */
    private static void sort(CustomEventArgs args, AbstractFormPlugin plugin) {
        // Sort always redraws as a table, whatever chart type the client shows.
        String eventArgs = args.getEventArgs();
        DiagramsEventDTO eventArgsJson = JSON.parseObject(eventArgs, DiagramsEventDTO.class);
        DiagramsAppendDTO append = eventArgsJson.getAppend();
        String number = append.getId();
        String indexId = append.getIndexId();
        JSONArray sort = append.getSort();
        JSONArray types = append.getTypes();
        JSONArray dimensions = eventArgsJson.getFilters();


        //检查数据存在
        checkIsExists(number);

        //查询展示清单
        DynamicObject diagramsData = DiagramsHelper.getDiagramsData(number);

        // The filter query runs after the existence check and the DiagramsHelper read, so the
        // record is read three times here.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(DIAGRAMS_ENTITY_NAME, "number,indexdatas_tag,indexid,manageid,indexname,statisticobj_tag,indexparam_tag", new QFilter("number", "=", number).toArray());
        List<Map<String, Object>> indexDatas = getAfterFilterData(eventArgsJson, dynamicObject);
        if (indexDatas.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("当前数据不存在，无法排序。", "DiagramsDimEventProcessor_9", "macc-iba-formplugin"));
        }

        //排序
        JSONArray indexCopy = JSONArray.parseArray(JSON.toJSONString(indexDatas));
        // The rows are deep-copied through a JSON round trip. When a sort direction is present,
        // indexSortFn replaces the copies with the original maps, so the copies are kept only when
        // no direction is given.
        List<Map<String, Object>> finalList = indexCopy.stream().map(o -> (Map<String, Object>) o).collect(Collectors.toList());
        String sortMethod = "";
        // Only the first sort entry's direction is read; an empty direction leaves the copies in
        // filter order.
        if (CollectionUtils.isNotEmpty(sort)) {
            JSONObject sortObj = sort.getJSONObject(0);
            sortMethod = sortObj.getString("sort");
            // Refills finalList in place; indexDatas supplies the rows.
            indexSortFn(finalList, indexDatas, sort);
        }

        // 构建前端参数
        DiagramPrepareDTO diagramPrepareDTO = buildDiagramsData(number, diagramsData, finalList);

        //适配高级筛选组合切图
        JSONArray filters = null;
        // As in switchChart, filter options are built from all stored rows so that filtered-out
        // values stay selectable.
        String indexdatasTag = diagramsData.getString("indexdatas_tag");
        if (!StringUtils.isEmpty(indexdatasTag)) {

            JSONArray jsonArray = JSONArray.parseArray(indexdatasTag);

            // These rows are parsed fresh and are never flattened or filtered.
            List<Map<String, Object>> baseIndexDatas = jsonArray.stream().map(o -> (Map<String, Object>) o).collect(Collectors.toList());

            JSONObject statisticObj = diagramPrepareDTO.getStatisticObj();
            JSONObject statistic = statisticObj == null ? null : statisticObj.getJSONObject(diagramsData.getString("indexid"));
            if (Objects.nonNull(statistic)) {
                // The statistic stored under the record's indexid is taken, and the composition
                // dimension is appended to its analysis dimensions, as in switchChart.
                String dimension_composition = statistic.getString("dimension_composition");
                //分析维度
                JSONArray statistics_dimension = statistic.getJSONArray("statistics_dimension");

                if (StringUtils.isNotEmpty(dimension_composition)) {
                    //包含了维度组合维度，在筛选中补上
                    statistics_dimension.add(dimension_composition);
                }

                //构建筛选数据
                filters = StatisticRenderUtil.buildFilters(baseIndexDatas, statistics_dimension);

                // The client's selections are copied onto matching filters by dimId, with the
                // first match winning.
                if (Objects.nonNull(dimensions)) {
                    for (int i = 0; i < filters.size(); i++) {
                        JSONObject filter = filters.getJSONObject(i);
                        String dimId = filter.getJSONObject("param").getString("dimId");
                        for (int j = 0; j < dimensions.size(); j++) {
                            JSONObject dimFilter = dimensions.getJSONObject(j);
                            if (Objects.equals(dimFilter.getJSONObject("param").getString("dimId"), dimId)) {
                                filter.put("selectedValues", dimFilter.getJSONArray("selectedValues"));
                                filters.set(i, filter);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // 生成图形
        AnalysisSceneHelper.tableChartHandler(diagramPrepareDTO);

        // tableChartHandler fills this map; the card layout below depends on it producing a chart
        // with columns.
        Map<String, JSONArray> cardMap = diagramPrepareDTO.getCardMap();

        // 添加图形类型到返回，前端切图展示使用
        if (Objects.nonNull(types)) {
            // Types and filters go onto every card only when the client sent types.
            for (Map.Entry<String, JSONArray> entry : cardMap.entrySet()) {
                JSONArray value = entry.getValue();
                for (int i = 0; i < value.size(); i++) {
                    JSONObject item = value.getJSONObject(i);
                    item.put("types", types);
                    item.put("filters", filters);
                }
            }
        }

        //适配筛选之后左侧列表样式，需要去cardMap中的数据过滤
        List<Object> list = new ArrayList<>(1);
        // As in switchChart, the first pooled card is the one returned, and an empty pool is an
        // error.
        cardMap.values().stream().forEach(a -> list.addAll(a));
        if (list.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("当前数据不存在。", "DiagramsDimEventProcessor_0", "macc-iba-formplugin"));
        }
        JSONObject obj = (JSONObject) list.get(0);

        //图形表格需要补上排序
        JSONArray columns = obj.getJSONObject("chart").getJSONArray("columns");
        // Unlike switchChart, the sort marker is always written, because this reply is always a
        // table.
        for (int i = 0; i < columns.size(); i++) {
            JSONObject jsonObject = columns.getJSONObject(i);
            if (jsonObject.getString("key").equals("expand!@#.value")) {
                jsonObject.put("sort", sortMethod);
            }
        }

        // Replies on the same control key and event name.
        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[]{obj});
    }

    /**
     * 对数据排序
     *
     * @param finalList 接口处理返回数据
     * @param indexDatas 原数据
     * @param sort 排序参数
     */
    private static void indexSortFn(List<Map<String, Object>> finalList, List<Map<String, Object>> indexDatas, JSONArray sort) {
        // Only the first sort entry counts. An empty direction returns without touching finalList,
        // so the caller's copy stays as it was.
        JSONObject sortObj = sort.getJSONObject(0);
        String sortMethod = sortObj.getString("sort");
        // Any non-empty direction other than "desc" sorts ascending.
        if (StringUtils.isNotEmpty(sortMethod)) {
            // 清空左侧列表数据，后续使用排序之后的数据重新添加
            finalList.clear();

            // 把空数据和有值数据分开，有值的参与排序，空数据固定在最后
            List<Map<String, Object>> nullDatas = indexDatas.stream().filter(e -> Objects.isNull(e.get("value")) || StringUtils.isEmpty(e.get("value") + "")).collect(Collectors.toList());
            // Rows whose value is null or empty are split off and put after the sorted rows,
            // keeping their original order.
            List<Map<String, Object>> canSortDatas = indexDatas.stream().filter(e -> Objects.nonNull(e.get("value")) && !StringUtils.isEmpty(e.get("value") + "")).collect(Collectors.toList());

            // List.sort is stable, so rows with equal values keep their filter order.
            canSortDatas.sort((o1, o2) -> {
                String value1 = (String) o1.get("value");
                String value2 = (String) o2.get("value");
                // Values are read as strings, and any "%" is removed before parsing, so "12%"
                // compares as 12. A value that is not numeric after this throws
                // NumberFormatException.
                BigDecimal valNum1 = new BigDecimal(value1.replace("%", ""));
                BigDecimal valNum2 = new BigDecimal(value2.replace("%", ""));

                // For example, values "3", "12%" and "" sort ascending to 3, 12%, then the empty
                // one; descending gives 12%, 3, then the empty one.
                if ("desc".equals(sortMethod)) {
                    // 降序排序，逻辑反过来
                    return valNum2.compareTo(valNum1);
                } else {
                    return valNum1.compareTo(valNum2);
                }

            });

            // finalList was cleared above, so it ends up holding exactly the sorted rows followed
            // by the empty ones.
            finalList.addAll(canSortDatas);
            finalList.addAll(nullDatas);
        }
    }

    /**
     * Throws the shared "data does not exist" error when no display-list record has this number;
     * download and sort call it before any query.
     */
    private static void checkIsExists(String number) {
        boolean exists = QueryServiceHelper.exists(DIAGRAMS_ENTITY_NAME, new QFilter("number", "=", number).toArray());
        if (!exists) {
            throw new KDBizException(ResManager.loadKDString("当前数据不存在。", "DiagramsDimEventProcessor_0", "macc-iba-formplugin"));
        }
    }

    /**
     * 构建返回数据
     *
     * @param number
     * @param diagramsData
     * @param indexDatas
     * @return
     */
    private static DiagramPrepareDTO buildDiagramsData(String number, DynamicObject diagramsData, List<Map<String, Object>> indexDatas) {
        // Every field the chart handlers read is initialised here, and the empty maps are filled
        // by them afterwards.
        DiagramPrepareDTO dto = new DiagramPrepareDTO();
        dto.setNumber(number);
        // Marks the DTO as a switch render for the handlers.
        dto.setSwitch(true);
        dto.setAskIndexName(diagramsData.getString("indexname"));
        dto.setIndexId(diagramsData.getString("indexid"));

        dto.setIndexDatas(new ArrayList<>(1));
        // The rows passed in, filtered or sorted, become the data the chart is drawn from; the
        // empty list set just before is replaced.
        dto.setIndexDatas(indexDatas);

        // statisticObj is never null: it is an empty object unless the tag holds JSON.
        dto.setStatisticObj(new JSONObject());
        String statisticobjTag = diagramsData.getString("statisticobj_tag");
        if (!StringUtils.isEmpty(statisticobjTag)) {
            JSONObject statistic = JSON.parseObject(statisticobjTag);
            dto.setStatisticObj(statistic);
        }

        // statisticsParam follows the same rule, empty unless indexparam_tag is set.
        dto.setStatisticsParam(new JSONObject());
        String indexParamTag = diagramsData.getString("indexparam_tag");
        if (!StringUtils.isEmpty(indexParamTag)) {
            JSONObject indexParam = JSON.parseObject(indexParamTag);
            dto.setStatisticsParam(indexParam);
        }
        // The handlers fill this cardMap, and callers read it back through getCardMap after
        // rendering. headMap is set the same way.
        Map<String, JSONArray> cardMap = new HashMap<>(1);
        dto.setCardMap(cardMap);
        Map<String, JSONObject> headMap = new HashMap<>(1);
        dto.setHeadMap(headMap);
        return dto;
    }


}
