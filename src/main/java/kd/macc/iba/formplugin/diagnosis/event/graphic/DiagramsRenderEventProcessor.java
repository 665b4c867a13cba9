/*
 * Handles custom client events whose names start with "render.diagram." for a stored diagram
 * record, either exporting its rows to an Excel file or re-sorting them and rebuilding the chart
 * card. Both paths read the event JSON's "append" object, confirm the record exists, load it
 * through DiagramsHelper and parse the JSON array held in its "indexdatas_tag" field into row
 * maps. The download path builds columns from the first row's dimensions, writes the workbook and
 * returns the URL. The sort path reorders rows by numeric value, rebuilds a DiagramPrepareDTO and
 * sends the first card back to the control that raised the event.
 */
package kd.macc.iba.formplugin.diagnosis.event.graphic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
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
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;
import kd.macc.iba.diagnosis.render.statistic.AnalysisSceneHelper;
import kd.macc.iba.diagnosis.render.statistic.DiagramsHelper;
import kd.macc.iba.formplugin.common.CustomEventProcessor;
import kd.macc.iba.helper.ExcelHelper;

/**
 * Stateless apart from the logger, so one instance can serve any number of events; every value
 * comes from the event arguments or the stored record.
 */
public class DiagramsRenderEventProcessor  implements CustomEventProcessor {
    private static final Log logger = LogFactory.getLog(DiagramsRenderEventProcessor.class);
    private static final String DIAGRAMS_ENTITY_NAME = "iba_diagrams_data";

    @Override
    public boolean isSupport(CustomEventArgs args) {
        // Only the prefix is checked here; process ignores prefixed names other than download and
        // sort, so they are accepted but do nothing.
        if(args.getEventName().startsWith("render.diagram.")){
            return true;
        }
        return false;
    }

    @Override
    public void process(CustomEventArgs args, AbstractFormPlugin plugin) {
        String eventName = args.getEventName();
        String eventArgs = args.getEventArgs();
        logger.info("展示库下载，排序事件处理，事件名称："+eventName+"，参数："+eventArgs);

        switch (eventName) {
            case "render.diagram.download":
                download(args,plugin);
                break;
            case "render.diagram.sort":
                sort(args,plugin);
                break;
            default:
                break;
        }
    }

    /**
     * Column order is organization, period, each matching other dimension, then the value column;
     * for example, with both fixed dimensions present and other keys a and b, there are five
     * columns and a row's value lands in index 4.
     */
    private void download(CustomEventArgs args, AbstractFormPlugin plugin) {
        String eventArgs = args.getEventArgs();
        JSONObject eventArgsJson = JSON.parseObject(eventArgs);
        JSONObject append = eventArgsJson.getJSONObject("append");
        String number = append.getString("id");
        String indexId = append.getString("indexId");

        // Fails early with a business exception when no record with this number exists, before
        // anything is loaded.
        checkIsExists(number);

        DynamicObject diagramsData = DiagramsHelper.getDiagramsData(number);
        String indexDatasTag = diagramsData.getString("indexdatas_tag");

        List<Map<String, Object>> indexDatas = new ArrayList<>(10);

        if(!StringUtils.isEmpty(indexDatasTag)){
            JSONArray jsonArray = JSONArray.parseArray(indexDatasTag);
            indexDatas = (List) jsonArray.stream().collect(Collectors.toList());
        }

        // Covers both an empty tag and a tag that parses to an empty array.
        if(indexDatas.size() == 0){
            throw new KDBizException(ResManager.loadKDString("当前数据不存在，无法下载数据。","DiagramsRenderEventProcessor_0", "macc-iba-formplugin", new Object[0]));
        }

        // Headers come only from the first row, so every row is assumed to share its dimension
        // layout.
        Map<String, Object> indexData = indexDatas.get(0);

        JSONArray allDimension = (JSONArray) Optional.ofNullable(indexData.get(IndexExcelEnum.allDimension.getCode())).orElseGet(() -> new JSONArray());

        List<ExcelColumn> excelColumns = new ArrayList<>(10);

        // A dimensionType of "0" marks the organization dimension and "1" the period dimension;
        // only the first match of each supplies a header name.
        List<JSONObject> orgDimension = allDimension.stream().map(item -> (JSONObject) item).filter(item -> {
            return "0".equals(item.getString("dimensionType"));
        }).collect(Collectors.toList());

        if(orgDimension.size()>0){
            ExcelColumn excelColumn = new ExcelColumn();
            excelColumn.setNumber(IndexExcelEnum.orgnazition.getCode());
            excelColumn.setName(orgDimension.get(0).getString("dimensionName"));
            excelColumns.add(excelColumn);
        }

        List<JSONObject> periodDimension = allDimension.stream().map(item -> (JSONObject) item).filter(item -> {
            return "1".equals(item.getString("dimensionType"));
        }).collect(Collectors.toList());

        if(periodDimension.size()>0){
            ExcelColumn excelColumn = new ExcelColumn();
            excelColumn.setNumber(IndexExcelEnum.period.getCode());
            excelColumn.setName(periodDimension.get(0).getString("dimensionName"));
            excelColumns.add(excelColumn);
        }


        // Other-dimension headers follow the first row's key order and appear only for keys that
        // also have an entry in allDimension with the same dimensionNumber.
        JSONObject otherDimension = (JSONObject) Optional.ofNullable(indexData.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());

        List<String> otherKeys = new ArrayList<>(10);
        for (String key : otherDimension.keySet()) {

            List<JSONObject> dimension = allDimension.stream().map(item -> (JSONObject) item).filter(item -> {
                return Objects.equals(key, item.getString("dimensionNumber"));
            }).collect(Collectors.toList());

            if(dimension.size()>0){
                ExcelColumn excelColumn = new ExcelColumn();
                excelColumn.setNumber(key);
                excelColumn.setName(dimension.get(0).getString("dimensionName"));
                excelColumns.add(excelColumn);
                otherKeys.add(key);
            }
        }

        // The value column is titled with the indexId taken from the event, not with a name from
        // the stored record.
        ExcelColumn valueExcelColumn = new ExcelColumn();
        valueExcelColumn.setNumber(IndexExcelEnum.valueLabel.getCode());
        valueExcelColumn.setName(indexId);
        excelColumns.add(valueExcelColumn);

        List<Object []> excelDatas = new ArrayList<>(indexDatas.size());

        for (int i = 0; i < indexDatas.size(); i++) {
            Object[] objs = new Object[excelColumns.size()];
            Map<String, Object> data = indexDatas.get(i);

            // The organization and period values are filled only when their headers exist,
            // matching the leading headers.
            int j = 0;
            if(orgDimension.size()>0){
                objs[j++] = data.get(IndexExcelEnum.orgnazition.getCode());
            }
            if(periodDimension.size()>0){
                objs[j++] = data.get(IndexExcelEnum.period.getCode());
            }

            JSONObject dimension = (JSONObject) Optional.ofNullable(data.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());

            // Each row's other-dimension values are written in header order after the fixed
            // columns, and the value follows the last of them.
            for (String key : otherKeys) {
                objs[j] = dimension.get(key);
                j++;
            }
            objs[j] = data.get("value");

            excelDatas.add(objs);

        }

        String suffix = ResManager.loadKDString("明细","DiagramsRenderEventProcessor_1", "macc-iba-formplugin", new Object[0]);

        // The file name is the indexId followed by the localized suffix.
        String url = ExcelHelper.createExcel(excelColumns,excelDatas,indexId + suffix);

        plugin.getView().download(url);

        Map<String,String> resultMap = new HashMap<>();
        resultMap.put("url",url);
        resultMap.put("id",number);

        // Besides starting the browser download, the URL and record number are pushed back to the
        // control that raised the event, under the same event name.
        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[]{resultMap});
    }

    /**
     * The "sort" array's first element gives the direction; "desc" sorts descending and any other
     * non-empty value ascending, while an absent or empty direction keeps the stored order.
     */
    private void sort(CustomEventArgs args, AbstractFormPlugin plugin) {
        String eventArgs = args.getEventArgs();
        JSONObject eventArgsJson = JSON.parseObject(eventArgs);
        JSONObject append = eventArgsJson.getJSONObject("append");
        String number = append.getString("id");
        append.getString("indexId");
        JSONArray sort = append.getJSONArray("sort");

        checkIsExists(number);

        DynamicObject diagramsData = DiagramsHelper.getDiagramsData(number);
        String indexDatasTag = diagramsData.getString("indexdatas_tag");

        List<Map<String, Object>> indexDatas = new ArrayList<>(10);

        if(!StringUtils.isEmpty(indexDatasTag)){
            JSONArray jsonArray = JSONArray.parseArray(indexDatasTag);
            indexDatas = (List) jsonArray.stream().collect(Collectors.toList());
        }

        if(indexDatas.size() == 0){
            throw new KDBizException(ResManager.loadKDString("当前数据不存在，无法排序。","DiagramsRenderEventProcessor_2", "macc-iba-formplugin", new Object[0]));
        }

        // A second, independent copy of the stored rows is parsed here, so clearing it later does
        // not touch indexDatas, which the sort still reads from.
        JSONArray jsonArray = JSONArray.parseArray(indexDatasTag);
        List<Map<String, Object>> finalList = (List) jsonArray.stream().collect(Collectors.toList());
        String sortMethod;
        if(CollectionUtils.isNotEmpty(sort)){
            JSONObject sortObj = sort.getJSONObject(0);
            sortMethod = sortObj.getString("sort");

            // Only a non-empty direction replaces the list; otherwise finalList keeps the stored
            // order and sortMethod stays empty.
            if(StringUtils.isNotEmpty(sortMethod)){
                // 将原先的排序清楚
                finalList.clear();

                // 不可排序的值，固定排序在列表最后
                List<Map<String, Object>> nullDatas = indexDatas.stream().filter(e -> Objects.isNull(e.get("value")) || StringUtils.isEmpty(e.get("value") + "")).collect(Collectors.toList());
                // Rows whose value is null or renders as an empty string cannot be compared, so
                // they are split off and appended after the sorted rows in their original order.
                List<Map<String, Object>> canSortDatas = indexDatas.stream().filter(e -> Objects.nonNull(e.get("value")) && !StringUtils.isEmpty(e.get("value") + "")).collect(Collectors.toList());

                canSortDatas.sort((first, second) -> {
                    String value1 = (String) first.get("value");
                    String value2 = (String) second.get("value");
                    // Percent signs are stripped so values compare as numbers; for example,
                    // ascending on "12%", "3" and an empty value gives 3, 12%, then the empty row,
                    // and descending gives 12%, 3, then the empty row.
                    BigDecimal valNum1 = new BigDecimal(value1.replace("%",""));
                    BigDecimal valNum2 = new BigDecimal(value2.replace("%",""));
                    if ("desc".equals(sortMethod)) {
                        return valNum2.compareTo(valNum1);
                    }else {
                        return valNum1.compareTo(valNum2);
                    }
                });

                finalList.addAll(canSortDatas);
                finalList.addAll(nullDatas);
            }

        }else{
            sortMethod = "";
        }

        // The rebuilt DTO carries the reordered rows, and the same stored statistic and parameter
        // JSON the record holds.
        DiagramPrepareDTO diagramPrepareDTO = buildDiagramsData(number, diagramsData, finalList);

        // The table-chart handler is expected to fill the DTO's card map, and the cards are read
        // back from it right after.
        AnalysisSceneHelper.tableChartHandler(diagramPrepareDTO);

        Map<String, JSONArray> cardMap = diagramPrepareDTO.getCardMap();

        List<Object> list = new ArrayList<>(1);
        cardMap.values().stream().forEach(cards ->{
            list.addAll(cards);
        });

        // Raised when the handler produced no cards at all, with the same message used for a
        // missing record.
        if(list.size() == 0){
            throw new KDBizException(ResManager.loadKDString("当前数据不存在。","DiagramsRenderEventProcessor_3", "macc-iba-formplugin", new Object[0]));
        }

        // Only the first card across all card-map entries is returned; with a HashMap behind it,
        // which entry comes first is not fixed when there are several.
        JSONObject obj = (JSONObject) list.get(0);

        JSONArray columns = obj.getJSONObject("chart").getJSONArray("columns");

        for (int i = 0;i< columns.size();i++) {
            JSONObject jsonObject = columns.getJSONObject(i);
            // Marking the value column with the direction, or with an empty string when none was
            // given, lets the client show the current sort state.
            if(jsonObject.getString("key").equals("expand!@#.value")){
                jsonObject.put("sort", sortMethod);
            }
        }

        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[]{obj});
    }


    /**
     * Looks the record up by its number field alone.
     */
    private static void checkIsExists(String number) {
        boolean exists = QueryServiceHelper.exists(DIAGRAMS_ENTITY_NAME, new QFilter("number", "=", number).toArray());
        if (!exists) {
            throw new KDBizException(ResManager.loadKDString("当前数据不存在。","DiagramsRenderEventProcessor_3", "macc-iba-formplugin", new Object[0]));
        }
    }


    /**
     * Builds the DTO used to regenerate the chart from a stored record and a caller-supplied row
     * list, which allows rows to be passed in an order other than the stored one.
     */
    public static DiagramPrepareDTO buildDiagramsData(String number,DynamicObject diagramsData,List<Map<String, Object>> indexDatas) {
        DiagramPrepareDTO dto = new DiagramPrepareDTO();
        dto.setNumber(number);
        dto.setSwitch(true);

        dto.setAskIndexName(diagramsData.getString("indexname"));
        dto.setIndexId(diagramsData.getString("indexid"));

        dto.setIndexDatas(new ArrayList<>(1));
        dto.setIndexDatas(indexDatas);

        // An empty JSONObject is the default when the tag is empty, so later code is given a
        // non-null statistic object.
        dto.setStatisticObj(new JSONObject());
        String statisticobjTag = diagramsData.getString("statisticobj_tag");
        if(!StringUtils.isEmpty(statisticobjTag)){
            JSONObject statistic = JSON.parseObject(statisticobjTag);
            dto.setStatisticObj(statistic);
        }

        dto.setStatisticsParam(new JSONObject());
        String indexParamTag = diagramsData.getString("indexparam_tag");
        if(!StringUtils.isEmpty(indexParamTag)){
            JSONObject indexParam = JSON.parseObject(indexParamTag);
            dto.setStatisticsParam(indexParam);
        }

        // Fresh, empty card and head maps are attached so that chart handlers have maps to fill.
        Map<String, JSONArray> cardMap = new HashMap<>(1);
        dto.setCardMap(cardMap);
        Map<String, JSONObject> headMap = new HashMap<>(1);
        dto.setHeadMap(headMap);
        return dto;
    }

}
