/*
 * Handles client events whose name starts with "switch." by re-rendering a stored diagram as a
 * different chart type. The text after the prefix picks a ChartTypeEnum, and each supported type
 * passes its own AnalysisSceneHelper handler into switchChart. switchChart confirms that a row
 * with the requested number exists in iba_diagrams_data and loads it. It then rebuilds a
 * DiagramPrepareDTO in switch mode from the row's stored JSON tag fields and runs the handler on
 * it. Finally it stamps the client's "types" onto every card and sends the flattened card list
 * back to the control that raised the event.
 */
package kd.macc.iba.formplugin.diagnosis.event.graphic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.dto.DiagramPrepareDTO;
import kd.macc.iba.diagnosis.render.statistic.AnalysisSceneHelper;
import kd.macc.iba.diagnosis.render.statistic.DiagramsHelper;
import kd.macc.iba.enums.ChartTypeEnum;
import kd.macc.iba.formplugin.common.CustomEventProcessor;

/**
 * @desc: 图表切换事件处理器
 */
public class ChartSwitchEventProcessor implements CustomEventProcessor {

    private static final Log logger = LogFactory.getLog(ChartSwitchEventProcessor.class);

    /**
     * Entity that checkIsExists queries, matching rows on their "number" field.
     */
    private static final String DIAGRAMS_ENTITY_NAME = "iba_diagrams_data";

    @Override
    public boolean isSupport(CustomEventArgs args) {
        String eventName = args.getEventName();

        // Uses the same prefix that process strips, so every event accepted here reaches the enum
        // lookup.
        if (eventName.startsWith("switch.")) {
            return true;
        }
        return false;
    }

    @Override
    public void process(CustomEventArgs args, AbstractFormPlugin plugin) {
        String eventName = args.getEventName();
        String eventArgs = args.getEventArgs();
        logger.info("展示库切换事件处理，事件名称：" + eventName + "，参数：" + eventArgs);
        // 获取图表类型
        String chartType = eventName.replace("switch.", "");
        ChartTypeEnum chartTypeEnum = ChartTypeEnum.getByType(chartType);
        // When getByType returns null, the event is dropped and the client gets no reply; types
        // without a case below are dropped the same way.
        if (Objects.isNull(chartTypeEnum)) {
            return;
        }
        // 根据图表类型进行分析处理
        switch (chartTypeEnum) {
            case TABLE:
                this.switchChart(args, plugin, diagramPrepareDTO -> {
                    AnalysisSceneHelper.tableChartHandler(diagramPrepareDTO);
                    return null;
                });
                break;
            case LINE:
                this.switchChart(args, plugin, diagramPrepareDTO -> {
                    AnalysisSceneHelper.lineChartHandler(diagramPrepareDTO);
                    return null;
                });
                break;
            case BAR:
            // COMPLEX shares the bar handler with BAR.
            case COMPLEX:
                this.switchChart(args, plugin, diagramPrepareDTO -> {
                    AnalysisSceneHelper.barChartHandler(diagramPrepareDTO);
                    return null;
                });
                break;
            case PIE:
                this.switchChart(args, plugin, diagramPrepareDTO -> {
                    AnalysisSceneHelper.pieChartHandler(diagramPrepareDTO);
                    return null;
                });
                break;

        }
    }

    /**
     * Expects event args JSON with a "number" key naming the diagram row and an optional "types"
     * array. The handler works only on the DTO, and the reply is whatever the DTO's card map holds
     * after the handler has run.
     */
    private void switchChart(CustomEventArgs args, AbstractFormPlugin plugin,
                             Function<DiagramPrepareDTO, String> fn) {
        String eventArgs = args.getEventArgs();
        JSONObject eventArgsJson = JSON.parseObject(eventArgs);
        String number = eventArgsJson.getString("number");
        JSONArray types = eventArgsJson.getJSONArray("types");

        // Throws a localized KDBizException before any loading when no row has this number.
        checkIsExists(number);

        // 查询图表数据
        DynamicObject diagramsData = DiagramsHelper.getDiagramsData(number);
        DiagramPrepareDTO diagramPrepareDTO = buildDiagramsData(number, diagramsData);

        // 切换图表类型
        fn.apply(diagramPrepareDTO);

        // 将 types 数据放入 cardMap
        Map<String, JSONArray> cardMap = diagramPrepareDTO.getCardMap();
        // The same types array instance is put on every item of every card array, so all cards
        // share one object.
        if (Objects.nonNull(types)) {
            for (Map.Entry<String, JSONArray> entry : cardMap.entrySet()) {
                JSONArray value = entry.getValue();
                for (int i = 0; i < value.size(); i++) {
                    JSONObject item = value.getJSONObject(i);
                    item.put("types", types);
                }
            }
        }
        // Flattens all card arrays into one list in the HashMap's iteration order; for example,
        // cards with 2 and 3 items give a list of 5.
        List<Object> list = new ArrayList<>(1);
        cardMap.values().stream().forEach(jsonArray -> list.addAll(jsonArray));

        // Calls the client method named after the original event on the control identified by
        // args.getKey(), passing the list as the only argument.
        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[]{list});
    }

    private static void checkIsExists(String number) {
        boolean exists = QueryServiceHelper.exists(DIAGRAMS_ENTITY_NAME, new QFilter("number", "=", number).toArray());
        if (!exists) {
            throw new KDBizException(ResManager.loadKDString("当前数据不存在，无法切换图表。", "ChartSwitchEventProcessor_0", "macc-iba-formplugin", new Object[0]));
        }
    }

    /**
     * Each JSON field starts as an empty container and is replaced only when its stored tag text
     * is non-empty, so handlers never get null indexDatas, statisticObj or statisticsParam.
     */
    private static DiagramPrepareDTO buildDiagramsData(String number, DynamicObject diagramsData) {
        DiagramPrepareDTO diagramPrepareDTO = new DiagramPrepareDTO();
        diagramPrepareDTO.setNumber(number);
        diagramPrepareDTO.setSwitch(true);
        // 从图表数据中获取askIndexName
        diagramPrepareDTO.setAskIndexName(diagramsData.getString("indexname"));
        diagramPrepareDTO.setIndexId(diagramsData.getString("indexid"));
        diagramPrepareDTO.setIndexDatas(new ArrayList<>(1));
        String indexdatasTag = diagramsData.getString("indexdatas_tag");
        if (!StringUtils.isEmpty(indexdatasTag)) {
            JSONArray jsonArray = JSONArray.parseArray(indexdatasTag);
            // Raw cast: the elements are whatever fastjson parsed from the tag text, exposed as
            // maps.
            List<Map<String, Object>> indexDatas = (List) jsonArray.stream().collect(Collectors.toList());
            diagramPrepareDTO.setIndexDatas(indexDatas);
        }
        // 从图表数据中获取statisticObj
        diagramPrepareDTO.setStatisticObj(new JSONObject());
        String statisticobjTag = diagramsData.getString("statisticobj_tag");
        if (!StringUtils.isEmpty(statisticobjTag)) {
            JSONObject statistic = JSON.parseObject(statisticobjTag);
            diagramPrepareDTO.setStatisticObj(statistic);
        }
        // 从图表数据中获取statisticsParam
        diagramPrepareDTO.setStatisticsParam(new JSONObject());
        String indexParamTag = diagramsData.getString("indexparam_tag");
        if (!StringUtils.isEmpty(indexParamTag)) {
            JSONObject indexParam = JSON.parseObject(indexParamTag);
            diagramPrepareDTO.setStatisticsParam(indexParam);
        }
        // Fresh empty maps for the handler to fill; switchChart reads cardMap back after the
        // handler returns.
        Map<String, JSONArray> cardMap = new HashMap<>(1);
        diagramPrepareDTO.setCardMap(cardMap);
        Map<String, JSONObject> headMap = new HashMap<>(1);
        diagramPrepareDTO.setHeadMap(headMap);
        return diagramPrepareDTO;
    }
}
