/*
 * Runs a risk scan in the background: for each calculation unit it trial-calculates the indexes of
 * the check item for the organisation and period, converts the values into each entry row's unit,
 * and makes a risk warning for every value that falls in the row's risk-level range, then writes an
 * execution log. The progress and final statistics go through the app cache to the risk check form
 * that started it.
 */
package kd.macc.iba.rsa.task;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.iba.entity.DimensionColumn;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.iba.helper.DimensionValueHelper;
import kd.macc.iba.rsa.enums.AgentRiskNumericalUnitEnum;
import kd.macc.iba.rsa.enums.IndexSourceEnum;
import kd.macc.iba.rsa.enums.RiskEventStatusEnum;
import kd.macc.iba.rsa.enums.RiskNumericalUnitEnum;
import kd.macc.iba.rsa.external.FasindexHelper;
import kd.macc.iba.rsa.helper.RiskCheckHelper;
import kd.macc.iba.rsa.model.RiskCalculateDTO;
import kd.macc.iba.rsa.model.RiskCheckStatisticsDTO;

/**
 * 风险扫描的后台计算。每个计算单元（检查项、组织、执行时间类型）按检查项的组织与期间维度试算指标值，
 * 按分录行的数值单位换算后与该行的风险等级值范围 [start, end) 比较，落在范围内即生成风险预警
 * （iba_riskevent，按风险扫描时每个风险单一张），再记一张执行日志（iba_exelog）。进度经应用缓存 "IBA"
 * 交给扫描界面：总数、成功数、失败数、整体异常和结束时的统计 JSON，键均以任务 key 结尾。
 */
public class RSALazyCalculateTask implements Runnable {

    private static final Log logger = LogFactory.getLog(RSALazyCalculateTask.class);

    /**
     * Each cache key is one of these prefixes followed by the task key, so concurrent scans keep
     * their progress apart.
     */
    public static final String CACHE_SUCCESS = "prefix_iba_cache";
    public static final String CACHE_FAIL = "prefix_iba_cache_fail";
    public static final String CACHE_ERROR = "prefix_iba_cache_error";
    public static final String CACHE_TOTAL = "prefix_iba_riskitem_count";
    public static final String CACHE_STATISTICS = "prefix_iba_statistics_cache";

    private static final String ENTITY_RISKITEM = "iba_riskitem";
    private static final String ENTITY_RISKEVENT = "iba_riskevent";
    private static final String ENTITY_EXELOG = "iba_exelog";
    private static final String ENTITY_FASINDEX = "iba_fasindex";
    /** 基础值类型：原值、同比增长率、同比增长额、环比增长率、环比增长额；其他值类型为衍生指标分录id */
    private static final List<String> BASE_VALUE_TYPES = Arrays.asList("00", "01", "02", "03", "04");
    /**
     * Shared by every task in the JVM; bill numbers of both risk warnings and execution logs take
     * their last four digits from it.
     */
    private static final AtomicInteger BILLNO_SEQ = new AtomicInteger();

    private final String taskKey;
    private final List<RiskCalculateDTO> calculateDTOs;
    private final int threadCount;
    /**
     * Workers share the cache and counters; the statistics object serialises its own updates in
     * its synchronized record method.
     */
    private final IAppCache cache = AppCache.get("IBA");
    private final AtomicInteger successCount = new AtomicInteger();
    private final AtomicInteger failCount = new AtomicInteger();
    private final RiskCheckStatisticsDTO statistics = new RiskCheckStatisticsDTO();

    /**
     * @param taskKey 扫描界面生成的任务key
     * @param calculateDTOs 计算单元
     * @param threadCount 并行计算的线程数，小于 2 时逐个计算
     */
    public RSALazyCalculateTask(String taskKey, List<RiskCalculateDTO> calculateDTOs, int threadCount) {
        this.taskKey = taskKey;
        // A null list counts as empty, so run publishes a total of 0 and an empty statistics JSON.
        this.calculateDTOs = calculateDTOs == null ? Collections.emptyList() : calculateDTOs;
        this.threadCount = threadCount;
    }

    @Override
    public void run() {
        // The total and zeroed counters are written before any unit runs, so the form sees
        // progress from 0 of the total.
        cache.put(CACHE_TOTAL + taskKey, calculateDTOs.size());
        cache.put(CACHE_SUCCESS + taskKey, 0);
        cache.put(CACHE_FAIL + taskKey, 0);
        try {
            // The units run on this thread when fewer than two threads are asked for or there are
            // fewer than two units; for example, 4 threads with one unit run serially.
            if (threadCount < 2 || calculateDTOs.size() < 2) {
                for (RiskCalculateDTO dto : calculateDTOs) {
                    calculate(dto);
                }
            } else {
                // All units are submitted at once; beyond threadCount they wait in the pool's
                // queue.
                ExecutorService pool = ThreadPools.newFixedThreadPool("RSALazyCalculateTask", threadCount);
                try {
                    List<Future<?>> futures = new ArrayList<>(calculateDTOs.size());
                    for (RiskCalculateDTO dto : calculateDTOs) {
                        futures.add(pool.submit(() -> calculate(dto)));
                    }
                    // The waits go in submission order. An exception that escapes calculate comes
                    // out here wrapped and jumps to the catch, so the statistics JSON is not
                    // written and the error key is written instead.
                    for (Future<?> future : futures) {
                        future.get();
                    }
                } finally {
                    // After shutdown the pool takes no new tasks but still runs those already
                    // submitted; run does not wait for them once a get has thrown.
                    pool.shutdown();
                }
            }
            // The statistics are written only after every unit has finished, so this key marks the
            // normal end of the scan.
            cache.put(CACHE_STATISTICS + taskKey, JSON.toJSONString(statistics));
        } catch (Exception e) {
            logger.error("[DATA-RSA] RSALazyCalculateTask " + taskKey + " failed", e);
            // When an exception has no message, its class name goes into the text instead.
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            cache.put(CACHE_ERROR + taskKey, String.format(
                    ResManager.loadKDString("风险扫描执行异常：%s", "RSALazyCalculateTask_0", "macc-iba-common"), message));
        }
    }

    /**
     * 计算一个单元，结果计入统计与进度；单元内的异常只记为失败
     */
    private void calculate(RiskCalculateDTO dto) {
        // The item is loaded outside the try, so an exception from the load escapes to run. A null
        // result is handled inside the try and counts as a failed unit.
        DynamicObject riskItem = BusinessDataServiceHelper.loadSingle(dto.getRiskItemId(), ENTITY_RISKITEM);
        List<Long> eventIds = new ArrayList<>(4);
        boolean success;
        String errorMessage = null;
        try {
            if (riskItem == null) {
                throw new KDBizException(ResManager.loadKDString("风险检查项不存在。", "RSALazyCalculateTask_1", "macc-iba-common"));
            }
            // Event ids are added only when checkRiskItem returns, so a failure anywhere in it
            // leaves the list empty.
            eventIds.addAll(checkRiskItem(riskItem, dto));
            success = true;
        } catch (Exception e) {
            logger.error("[DATA-RSA] risk item " + dto.getRiskItemId() + " org " + dto.getOrgId() + " failed", e);
            errorMessage = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            success = false;
        }
        // A log is saved for both success and failure, but only when the item exists.
        Long exeLogId = riskItem == null ? null : saveExeLog(riskItem, dto, eventIds, success, errorMessage);
        statistics.record(dto, success, eventIds, exeLogId);
        // The lock makes the increment and the cache write one step. Otherwise a slower thread
        // could write a smaller count after a larger one.
        synchronized (this) {
            if (success) {
                cache.put(CACHE_SUCCESS + taskKey, successCount.incrementAndGet());
            } else {
                cache.put(CACHE_FAIL + taskKey, failCount.incrementAndGet());
            }
        }
    }

    /**
     * 试算检查项各分录行的指标值并与风险等级值范围比较，返回生成的风险预警id
     */
    private List<Long> checkRiskItem(DynamicObject riskItem, RiskCalculateDTO dto) {
        // The period dimension is chosen by the unit's time type. A missing organisation or period
        // dimension fails the whole unit.
        DynamicObject orgDimension = RiskCheckHelper.findOrgDimension(riskItem);
        DynamicObject periodDimension = RiskCheckHelper.findPeriodDimension(riskItem, dto.getTimeType());
        if (orgDimension == null || periodDimension == null) {
            throw new KDBizException(ResManager.loadKDString("风险检查项缺少组织或期间维度。", "RSALazyCalculateTask_2", "macc-iba-common"));
        }
        // These base filters map each dimension id to its member ids. Every entry row starts from
        // them.
        Map<Long, Object[]> dimFilters = new LinkedHashMap<>(4);
        dimFilters.put(orgDimension.getLong("id"), new Object[]{dto.getOrgId()});
        dimFilters.put(periodDimension.getLong("id"), new Object[]{dto.getPeriodId()});
        List<DynamicObject> otherDimensions = RiskCheckHelper.loadDimensions(riskItem, "otherdimension");

        // With an AI index, each entry row has its own index and chart unit. Otherwise every row
        // uses the item's single index and unit fields.
        boolean fromAgent = IndexSourceEnum.getByCode(riskItem.getString("indexsource")) == IndexSourceEnum.AGENT_INDEX;
        String valueType = riskItem.getString("valuetype");
        // An empty value type falls back to the original-value code.
        if (valueType == null || valueType.isEmpty()) {
            valueType = FAFComparisonEnum.C_00.getCode();
        }
        // 衍生指标的分录行已指向衍生出的指标，取其原值
        String comparisonType = BASE_VALUE_TYPES.contains(valueType) ? valueType : FAFComparisonEnum.C_00.getCode();
        FAFComparisonEnum comparison = FAFComparisonEnum.getEnum(comparisonType);

        // Rows with the same index, comparison and condition text share one query. The key holds
        // the raw condition text because the row filters are built from it over the same base
        // filters.
        Map<String, Map<String, BigDecimal>> indexValueCache = new HashMap<>(4);
        List<DynamicObject> events = new ArrayList<>(4);
        // Any row without an index aborts the unit before anything is saved, because the events
        // are saved only after all rows are done.
        for (DynamicObject entry : riskItem.getDynamicObjectCollection("entryentity")) {
            DynamicObject index = fromAgent ? entry.getDynamicObject("index_fasindex") : riskItem.getDynamicObject("fasindex");
            if (index == null) {
                throw new KDBizException(ResManager.loadKDString("风险检查项未关联指标。", "RSALazyCalculateTask_3", "macc-iba-common"));
            }
            // The full iba_fasindex object is fetched by primary key, and the query receives that
            // object.
            DynamicObject fullIndex = BusinessDataServiceHelper.loadSingleFromCache(index.getPkValue(), ENTITY_FASINDEX);
            String condition = entry.getString("conditionjson_tag");
            Map<Long, Object[]> rowFilters = applyCondition(dimFilters, condition);
            Map<String, BigDecimal> indexValues = indexValueCache.computeIfAbsent(
                    fullIndex.getPkValue() + "|" + comparisonType + "|" + condition,
                    key -> FasindexHelper.queryIndexValue(fullIndex, comparisonType, rowFilters, otherDimensions));
            // Without an AI index, the row's own unit is used, or the item's numericalunit when
            // the row has none.
            String unitCode = fromAgent ? entry.getString("index_chartunit") : unitOf(riskItem, entry);
            // Each key of the result is an other-dimension value JSON. It becomes the event's
            // otherdimensionvalue_tag, and each key whose value is in range gives events.
            for (Map.Entry<String, BigDecimal> indexValue : indexValues.entrySet()) {
                BigDecimal value = convert(indexValue.getValue(), comparison, unitCode, fromAgent);
                if (!inRange(value, entry.getBigDecimal("start"), entry.getBigDecimal("end"))) {
                    continue;
                }
                // A scan by check item has no risks, so a single null makes one event with no
                // risk. With 3 risks and 2 values in range the unit makes 6 events.
                List<Long> riskIds = dto.getRiskIds().isEmpty() ? Collections.singletonList(null) : dto.getRiskIds();
                for (Long riskId : riskIds) {
                    events.add(buildEvent(riskItem, entry, fullIndex, dto, riskId, value, unitCode, fromAgent,
                            indexValue.getKey(), otherDimensions));
                }
            }
        }
        List<Long> eventIds = new ArrayList<>(events.size());
        if (!events.isEmpty()) {
            // All events of the unit are saved in one call, and their primary keys are read only
            // after it.
            SaveServiceHelper.save(events.toArray(new DynamicObject[0]));
            for (DynamicObject event : events) {
                eventIds.add(Long.valueOf(event.getPkValue().toString()));
            }
        }
        return eventIds;
    }

    /**
     * 分录行的触发条件（指标条件编辑返回的 JSON 数组，每项 dim 维度id、cp 比较方式、vid 逗号分隔的成员id）中，
     * "等于" 条件加入维度取值；组织、期间维度不被条件覆盖。
     */
    private static Map<Long, Object[]> applyCondition(Map<Long, Object[]> dimFilters, String condition) {
        // Each row gets its own copy, so one row's condition never leaks into the base filters or
        // into another row.
        Map<Long, Object[]> rowFilters = new LinkedHashMap<>(dimFilters);
        if (condition == null || condition.trim().isEmpty()) {
            return rowFilters;
        }
        JSONArray conditions = JSON.parseArray(condition);
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject item = conditions.getJSONObject(i);
            Long dimensionId = item.getLong("dim");
            String valueIds = item.getString("vid");
            // Conditions are skipped when they lack a dimension or member ids, do not use
            // "equals", or name a dimension already present. So organisation, period and the first
            // condition on a dimension win.
            if (dimensionId == null || rowFilters.containsKey(dimensionId) || valueIds == null
                    || !FAFParamsCompareEnum.COMPARE_IN_0.eq(item.getString("cp"))) {
                continue;
            }
            List<Object> values = new ArrayList<>(4);
            // Ids are trimmed and kept as strings, and blank ones are dropped; " 11, ,12" gives
            // "11" and "12".
            for (String valueId : valueIds.split(",")) {
                if (!valueId.trim().isEmpty()) {
                    values.add(valueId.trim());
                }
            }
            // When all ids are blank, the dimension gets no filter.
            if (!values.isEmpty()) {
                rowFilters.put(dimensionId, values.toArray());
            }
        }
        return rowFilters;
    }

    private static String unitOf(DynamicObject riskItem, DynamicObject entry) {
        String unit = entry.getString("unit");
        return unit == null || unit.isEmpty() ? riskItem.getString("numericalunit") : unit;
    }

    /**
     * 把指标值换算到分录行的单位。增长率列是百分数，先还原成比率再换算。
     */
    private static BigDecimal convert(BigDecimal value, FAFComparisonEnum comparison, String unitCode, boolean fromAgent) {
        // Rate values are divided by 100 at scale 10 with half-up rounding, so 12.5 becomes
        // 0.1250000000. A null comparison or an unknown unit code leaves that step or the unit
        // conversion out.
        BigDecimal base = comparison != null && comparison.isRate()
                ? value.divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP) : value;
        if (fromAgent) {
            AgentRiskNumericalUnitEnum unit = AgentRiskNumericalUnitEnum.getEnum(unitCode);
            return unit == null ? base : unit.convert(base);
        }
        RiskNumericalUnitEnum unit = RiskNumericalUnitEnum.getEnum(unitCode);
        return unit == null ? base : unit.convert(base);
    }

    /**
     * 值是否落在 [start, end)。空的下限不限；上限为空或不大于下限（未填的金额字段为 0）时不限。
     */
    private static boolean inRange(BigDecimal value, BigDecimal start, BigDecimal end) {
        // A null value never matches. With start 0 and end 0, as unfilled amount fields give, any
        // value of at least 0 matches; with start 10 and end 20, 15 matches and 20 does not.
        if (value == null) {
            return false;
        }
        return (start == null || value.compareTo(start) >= 0) && (!hasUpperBound(start, end) || value.compareTo(end) < 0);
    }

    private static boolean hasUpperBound(BigDecimal start, BigDecimal end) {
        // An end counts as an upper bound only when it is above the start, or when there is no
        // start.
        return end != null && (start == null || end.compareTo(start) > 0);
    }

    private static String rangeText(BigDecimal start, BigDecimal end) {
        // Trailing zeros are stripped and an absent bound is shown as infinity, so start 10.00
        // with end 0 gives "[10, +∞)".
        return "[" + (start == null ? "-∞" : start.stripTrailingZeros().toPlainString()) + ", "
                + (hasUpperBound(start, end) ? end.stripTrailingZeros().toPlainString() : "+∞") + ")";
    }

    private DynamicObject buildEvent(DynamicObject riskItem, DynamicObject entry, DynamicObject index,
            RiskCalculateDTO dto, Long riskId, BigDecimal value, String unitCode, boolean fromAgent,
            String otherDimensionValue, List<DynamicObject> otherDimensions) {
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject(ENTITY_RISKEVENT);
        // One timestamp serves the bill number, check time and create time, so they agree.
        Date now = new Date();
        String range = rangeText(entry.getBigDecimal("start"), entry.getBigDecimal("end"));
        event.set("billno", nextBillNo(now));
        event.set("name", riskItem.getString("name"));
        event.set("org", BusinessDataServiceHelper.loadSingleFromCache(dto.getOrgId(), "bos_org"));
        // The time type code is also the entity number under which the period is loaded.
        event.set("period", BusinessDataServiceHelper.loadSingleFromCache(dto.getPeriodId(), dto.getTimeType()));
        event.set("timetype", dto.getTimeType());
        event.set("riskitem", riskItem);
        event.set("risk", riskId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(riskId, "iba_risk"));
        event.set("risklevel", entry.getDynamicObject("risklevel"));
        event.set("fasindex", index);
        event.set("agentindex", fromAgent ? riskItem.getDynamicObject("agentindex") : null);
        event.set("value", value);
        event.set("rang", range);
        // An AI-index event keeps "0" in the unit fields and puts its chart unit in agentunit; an
        // ordinary event does the reverse.
        event.set("numericalunit", fromAgent ? "0" : unitCode);
        event.set("otherdimensionvalue_tag", otherDimensionValue);
        event.set("otherdimensionvalue", otherDimensionText(otherDimensionValue, otherDimensions));
        event.set("conditionjson_tag", entry.getString("conditionjson_tag"));
        event.set("influence", entry.get("influence"));
        event.set("status", RiskEventStatusEnum.UNPROCESSED.getCode());
        event.set("sendstatus", "0");
        event.set("upper", "1");
        event.set("checktime", now);
        event.set("creator", RequestContext.get().getCurrUserId());
        event.set("createtime", now);
        DynamicObjectCollection eventEntries = event.getDynamicObjectCollection("entryentity");
        DynamicObject eventEntry = new DynamicObject(eventEntries.getDynamicObjectType());
        eventEntry.set("value", value);
        eventEntry.set("rang", range);
        // The shown value drops trailing zeros, so 0.1250000000 shows as "0.125".
        eventEntry.set("displayvalue", value.stripTrailingZeros().toPlainString());
        eventEntry.set("displayrang", range);
        eventEntry.set("otherdimension_tag", otherDimensionTag(otherDimensionValue));
        eventEntry.set("unit", fromAgent ? "0" : unitCode);
        eventEntry.set("agentunit", fromAgent ? unitCode : "0");
        eventEntry.set("agentindex", fromAgent ? riskItem.getDynamicObject("agentindex") : null);
        eventEntries.add(eventEntry);
        return event;
    }

    private static String otherDimensionText(String otherDimensionValue, List<DynamicObject> otherDimensions) {
        // The values JSON is keyed by dimension number. Pairs of name and value follow the order
        // of the item's other dimensions and are joined with "；". Null text gives an empty result.
        JSONObject values = JSON.parseObject(otherDimensionValue);
        StringBuilder text = new StringBuilder();
        for (DynamicObject dimension : otherDimensions) {
            String number = dimension.getString("number");
            if (values != null && values.containsKey(number)) {
                if (text.length() > 0) {
                    text.append("；");
                }
                text.append(dimension.getString("name")).append("：").append(values.get(number));
            }
        }
        return text.toString();
    }

    /**
     * 预警分录的其他维度：维度名称 -> 成员显示文本的 JSON，供其他统计维度界面显示
     */
    private static String otherDimensionTag(String otherDimensionValue) {
        // Insertion order keeps the column order; a later column with the same name overwrites an
        // earlier one.
        Map<String, String> tag = new LinkedHashMap<>(4);
        for (DimensionColumn column : DimensionValueHelper.processInEdit(otherDimensionValue, false)) {
            tag.put(column.getName(), column.getValue());
        }
        return JSON.toJSONString(tag);
    }

    private static String nextBillNo(Date now) {
        // The number is the second-resolution time plus the sequence modulo 10000, padded to four
        // digits. After 9999 the suffix goes back to 0000, and a new formatter is built on each
        // call.
        return "RSA-" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + "-"
                + String.format("%04d", BILLNO_SEQ.incrementAndGet() % 10000);
    }

    /**
     * 记录执行日志：组织、期间、检查项、指标、执行结果和生成的风险预警
     */
    private Long saveExeLog(DynamicObject riskItem, RiskCalculateDTO dto, List<Long> eventIds, boolean success,
            String errorMessage) {
        // Any failure while saving is logged and turned into null, so a unit still counts toward
        // success or failure with no log id.
        try {
            DynamicObject exeLog = BusinessDataServiceHelper.newDynamicObject(ENTITY_EXELOG);
            Date now = new Date();
            exeLog.set("billno", nextBillNo(now));
            exeLog.set("org", BusinessDataServiceHelper.loadSingleFromCache(dto.getOrgId(), "bos_org"));
            exeLog.set("period", BusinessDataServiceHelper.loadSingleFromCache(dto.getPeriodId(), dto.getTimeType()));
            exeLog.set("timetype", dto.getTimeType());
            exeLog.set("riskitem", riskItem);
            // The log always takes the item's own fasindex and agentindex fields, whatever the
            // index source.
            exeLog.set("fasindex", riskItem.getDynamicObject("fasindex"));
            exeLog.set("agentindex", riskItem.getDynamicObject("agentindex"));
            exeLog.set("executestatus", success ? "1" : "0");
            exeLog.set("errormessage", errorMessage);
            exeLog.set("executor", RequestContext.get().getCurrUserId());
            exeLog.set("executetime", now);
            DynamicObjectCollection entries = exeLog.getDynamicObjectCollection("entryentity");
            // There is one entry row per saved risk warning, so a failed unit's log has no rows.
            for (Long eventId : eventIds) {
                DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
                entry.set("eventid", eventId);
                entries.add(entry);
            }
            SaveServiceHelper.save(new DynamicObject[]{exeLog});
            return Long.valueOf(exeLog.getPkValue().toString());
        } catch (Exception e) {
            logger.error("[DATA-RSA] save exe log of risk item " + dto.getRiskItemId() + " failed", e);
            return null;
        }
    }
}
