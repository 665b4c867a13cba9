/*
 * Fills a company overall analysis card and a per-dimension chart from a JSON string passed in the
 * "params" custom parameter. afterBindData strips backslashes, reads the number of decimal places
 * from DiagnosisLocalCache (default 2) and parses the JSON. It then calls setCardInfo, which fills
 * the labels for organization, period, industry, score, rank and score change. Next it hides the
 * chart container and calls setCustomData only when a non-empty "dimension" array is present;
 * that method shows the container again and sends it the axis labels, current scores and optional
 * comparison scores. A parse or number format error is logged and can leave the card partly
 * filled.
 */
package kd.macc.iba.formplugin.diagnosis.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;

/**
 * 企业综合分析卡片及维度图表
 */
public class AgentOverallAnalysisPlugin extends AbstractFormPlugin {

    private static final Log  log = LogFactory.getLog(AgentOverallAnalysisPlugin.class);

    private static final String ORGNAZITION = "orgnazition";

    private static final String PERIOD = "period";

    private static final String INDUSTRY = "industry";

    private static final String RADARCHARTAP_FLAG = "radarchartap";

    private static final String POINT = "point";

    private static final String RANKPRE = "rankpre";

    private static final String RANKSUF = "ranksuf";

    private static final String INDUSTRYFLEX = "industryflex";

    private static final String POINTDOWN = "pointdown";

    private static final String POINTUP = "pointup";

    private static final String POINTYOY = "pointyoy";

    private static final String POINTBUG = "pointbug";

    private static final String BUGTIP = "bugtip";

    private static final String YEARORMONTH = "yearormonth";

    /**
     * Series colors and legends for the comparison data; both arrays are indexed the same way, 0
     * when the JSON has a month change key and 1 otherwise, so they must stay aligned.
     */
    private static final String[] COLORS = {"rgba(47,194,91,0.50)", "rgba(149,141,248,0.50)"};

    /**
     * Resolved once at class initialization rather than on each call.
     */
    private static final String[] LEGENDS = {ResManager.loadKDString("上期得分", "AgentOverallAnalysisPlugin_2", "macc-iba-formplugin", new Object[0]), ResManager.loadKDString("去年同期", "AgentOverallAnalysisPlugin_3", "macc-iba-formplugin", new Object[0])};

    private static final String CUSTOMCONTROLAP = "customcontrolap";

    @Override
    public void afterBindData(EventObject e) {
        // Missing or empty input logs an error and leaves the form as bound.
        String infoStr = (String)this.getView().getFormShowParameter().getCustomParam("params");
        if (StringUtils.isEmpty(infoStr)) {
            log.error("入参错误，企业综合数据为空");
            return;
        }
        log.info(String.format("企业综合数据数据：%s", new Object[] { infoStr }));
        // Every backslash is removed before parsing, including escape characters inside string
        // values.
        infoStr = infoStr.replace("\\", "");
        try {
            int decimal;
            // Decimal places come from the cached system parameter, with 2 as the fallback; a
            // cached value that is not an integer throws before anything is filled.
            Object decimalpoint = DiagnosisLocalCache.getObject("sysParamDecimalpoint");
            if (!Objects.isNull(decimalpoint)) {
                decimal = Integer.parseInt(decimalpoint.toString());
            } else {
                decimal = 2;
            }
            JSONObject jsonObject = JSON.parseObject(infoStr);
            setCardInfo(jsonObject, decimal);
            // The chart stays hidden when "dimension" is missing or empty; setCustomData makes it
            // visible again.
            this.getView().setVisible(Boolean.FALSE, new String[] { "customcontrolap" });
            if (!jsonObject.containsKey("dimension")) {
                return;
            }
            JSONArray dimensionArr = jsonObject.getJSONArray("dimension");
            if (dimensionArr.size() == 0) {
                return;
            }
            setCustomData(dimensionArr, jsonObject, decimal);
        } catch (Exception ex) {
            log.error(String.format("入参错误：%s，企业综合未能构建卡片：%s", new Object[] { infoStr, ex }));
        }
    }

    /**
     * Each control lookup here assumes the control exists on the form, and an unparsable score or
     * change value throws to the caller.
     */
    public void setCardInfo(JSONObject json, int decimal) {
        IFormView view = getView();
        Label orgLabel = (Label)view.getControl("orgnazition");
        orgLabel.setText(json.getString("orgnazition"));
        Label periodLabel = (Label)view.getControl("period");
        periodLabel.setText(json.getString("period"));
        Label industryLabel = (Label)view.getControl("industry");
        String industry = json.getString("industry");
        industryLabel.setText(json.getString("industry"));
        Label pointLabel = (Label)view.getControl("point");
        // The score defaults to "0" when the key is absent and is rounded half up, so 85.456 with
        // 2 places shows 85.46.
        String comWeightedScore = String.valueOf(json.getOrDefault("comWeightedScore", "0"));
        comWeightedScore = (new BigDecimal(comWeightedScore)).setScale(decimal, RoundingMode.HALF_UP).toPlainString();
        pointLabel.setText(comWeightedScore);
        // The values "1" and "2" each hide the industry rank block and show the pointbug tip with
        // a message about which input was missing. Any other value, or an absent one treated as
        // "0", hides the tip and goes on to show the rank.
        String isOnePointCalculation = Optional.<String>ofNullable(json.getString("isOnePointCalculation")).orElseGet(() -> "0");
        if ("1".equals(isOnePointCalculation)) {
            view.setVisible(Boolean.TRUE, new String[] { "pointbug" });
            view.setVisible(Boolean.FALSE, new String[] { "industryflex" });
            Label bugTipLabel = (Label)view.getControl("bugtip");
            bugTipLabel.setText(ResManager.loadKDString("由于行业排名数据缺失，得分仅考虑预算执行情况与监管目标达成情况。", "AgentOverallAnalysisPlugin_5", "macc-iba-formplugin", new Object[0]));
        } else if ("2".equals(isOnePointCalculation)) {
            view.setVisible(Boolean.FALSE, new String[] { "industryflex" });
            view.setVisible(Boolean.TRUE, new String[] { "pointbug" });
            Label bugTipLabel = (Label)view.getControl("bugtip");
            bugTipLabel.setText(ResManager.loadKDString("由于预算执行情况缺失，得分仅考虑行业排名与监管目标达成情况。", "AgentOverallAnalysisPlugin_6", "macc-iba-formplugin", new Object[0]));
        } else {
            view.setVisible(Boolean.FALSE, new String[] { "pointbug" });
            // The rank is a "position/total" string, and an empty rank hides the rank block.
            String rank = Optional.<String>ofNullable(json.getString("comWeightedScoreIndustryRank")).orElseGet(() -> "");
            if (StringUtils.isEmpty(rank)) {
                view.setVisible(Boolean.FALSE, new String[] { "industryflex" });
            } else {
                String[] rankArr = rank.split("/");
                Label rankpreLabel = (Label)view.getControl("rankpre");
                Label ranksufLabel = (Label)view.getControl("ranksuf");
                // The placeholders "-" and "/-" stay unless the split gives at least two parts, so
                // "3/20" shows 3 and /20, while "3" shows - and /-.
                rankpreLabel.setText("-");
                ranksufLabel.setText("/-");
                if (rankArr.length > 1) {
                    rankpreLabel.setText(rankArr[0]);
                    ranksufLabel.setText("/" + rankArr[1]);
                }
            }
        }
        // A missing industry applies after the branches above: the rank block is hidden and the
        // tip text is replaced, while pointbug visibility stays as those branches set it.
        if (StringUtils.isEmpty(industry)) {
            view.setVisible(Boolean.FALSE, new String[] { "industryflex" });
            Label bugTipLabel = (Label)view.getControl("bugtip");
            bugTipLabel.setText(ResManager.loadKDString("由于未维护公司所属行业，无法进行行业对标及监管对标分析。", "AgentOverallAnalysisPlugin_7", "macc-iba-formplugin", new Object[0]));
        }
        Label yearormonthLabel = (Label)view.getControl("yearormonth");
        String scoreChange = "";
        // The presence of the year change key picks the year-on-year label and value, otherwise
        // the month change is used; a present key with a null value counts as empty.
        if (json.containsKey("comWeightedScoreYearChange")) {
            yearormonthLabel.setText(ResManager.loadKDString("同比", "AgentOverallAnalysisPlugin_0", "macc-iba-formplugin", new Object[0]));
            scoreChange = Optional.<String>ofNullable(json.getString("comWeightedScoreYearChange")).orElseGet(() -> "");
        } else {
            yearormonthLabel.setText(ResManager.loadKDString("环比", "AgentOverallAnalysisPlugin_1", "macc-iba-formplugin", new Object[0]));
            scoreChange = Optional.<String>ofNullable(json.getString("comWeightedScoreMonthChange")).orElseGet(() -> "");
        }
        Label changeLabel = (Label)view.getControl("pointyoy");
        // With no change value, both arrows are hidden and "-" is shown.
        if (StringUtils.isEmpty(scoreChange)) {
            view.setVisible(Boolean.FALSE, new String[] { "pointup", "pointdown" });
            changeLabel.setText("-");
        } else {
            // The change is rounded and shown without its sign, and the arrow shows the direction.
            // A value that rounds to zero, such as 0.004 at 2 places, hides both arrows.
            BigDecimal scoreChangeNum = (new BigDecimal(scoreChange)).setScale(decimal, RoundingMode.HALF_UP);
            changeLabel.setText(scoreChangeNum.abs().toPlainString());
            if (scoreChangeNum.compareTo(BigDecimal.ZERO) == 0) {
                view.setVisible(Boolean.FALSE, new String[] { "pointup" });
                view.setVisible(Boolean.FALSE, new String[] { "pointdown" });
            } else {
                boolean compareZero = (scoreChangeNum.compareTo(BigDecimal.ZERO) > 0);
                view.setVisible(Boolean.valueOf(compareZero), new String[] { "pointup" });
                view.setVisible(Boolean.valueOf(!compareZero), new String[] { "pointdown" });
                // The same "fc" value goes to the visible arrow and to the change label, with one
                // color for a rise and another for a fall.
                Map<String, Object> map = new HashMap<>();
                map.put("fc", compareZero ? "#1BA854" : "#FB2323");
                getView().updateControlMetadata(compareZero ? "pointup" : "pointdown", map);
                getView().updateControlMetadata("pointyoy", map);
            }
        }
    }

    /**
     * Builds the chart payload from the dimension entries, each read as a map with label, value
     * and lastValue.
     */
    public void setCustomData(JSONArray dimension, JSONObject jsonObject, int decimal) {
        List<Map> dimensionList = dimension.toJavaList(Map.class);
        // A missing entry becomes an empty string.
        List<String> xAxis = dimensionList.stream().map(it -> Objects.toString(it.get("label"), "")).collect(Collectors.toList());
        List<String> series = dimensionList.stream().map(it -> Objects.toString(it.get("value"), "")).collect(Collectors.toList());
        // Empty values plot as "0", and the others are rounded to the configured number of places.
        series = series.stream().map(c -> StringUtils.isEmpty(c) ? "0" : (new BigDecimal(c)).setScale(decimal, RoundingMode.HALF_UP).toPlainString()).collect(Collectors.toList());
        List<String> lastData = dimensionList.stream().map(it -> Objects.toString(it.get("lastValue"), "")).collect(Collectors.toList());
        // Comparison data is kept only if at least one lastValue is non-empty, and its empty
        // entries then become "0"; if all are empty, the list is cleared and only the current
        // series is sent.
        boolean lastEmpty = lastData.stream().allMatch(e -> StringUtils.isEmpty(e));
        if (!lastEmpty) {
            lastData = lastData.stream().map(c -> StringUtils.isEmpty(c) ? "0" : (new BigDecimal(c)).setScale(decimal, RoundingMode.HALF_UP).toPlainString()).collect(Collectors.toList());
        } else {
            lastData.clear();
        }
        // Legends and colors are parallel lists: index 0 is the current period, and a second entry
        // is added only when comparison data exists.
        List<String> legends = new ArrayList<>(2);
        legends.add(ResManager.loadKDString("本期得分", "AgentOverallAnalysisPlugin_4", "macc-iba-formplugin", new Object[0]));
        List<String> colors = new ArrayList<>(2);
        colors.add("rgba(30,153,249,0.50)");
        if (!lastEmpty) {
            // A month change key selects the previous-period legend and color; without it, the
            // same-period-last-year pair is used.
            int index = jsonObject.containsKey("comWeightedScoreMonthChange") ? 0 : 1;
            String color = COLORS[index];
            String legend = LEGENDS[index];
            legends.add(legend);
            colors.add(color);
        }
        getView().setVisible(Boolean.TRUE, new String[] { "customcontrolap" });
        CustomControl customcontrol = (CustomControl)getView().getControl("customcontrolap");
        // Payload sent to the chart control; "type" is always "3" here.
        Map<String, Object> map = new HashMap<>(3);
        map.put("xAxis", xAxis);
        map.put("type", "3");
        map.put("series", series);
        map.put("lastData", lastData);
        map.put("legend", legends);
        map.put("colors", colors);
        customcontrol.setData(map);
    }
}
