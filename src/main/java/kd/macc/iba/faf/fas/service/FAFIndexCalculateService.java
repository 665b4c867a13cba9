/*
 * Calculates an index for every value type asked for: the current values, and the previous-period
 * or last-year values as the base of the comparisons, optionally with each referred index's values
 * as calculation steps. The result is cached as a data set whose id, columns and row count go back
 * to the index test report, the data services and FasIndexHelper.
 */
package kd.macc.iba.faf.fas.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.fas.FafIndexRollupPeriodHelper;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.iba.faf.fas.index.model.FAFIndex;

/**
 * 指标计算服务：算出指标各值类型的结果集，缓存后返回其缓存标识
 * <p>
 * 结果的列依次为：分组维度（列名为维度编码），各值类型（FAFComparisonEnum.getFieldName()），
 * 包含计算过程时再加上本指标及公式引用的各指标的本期值（列名 getIndexNumber()）和所需的基期值
 * （FAFComparisonMetaEnum 前缀加指标字段名）。同比、环比需要期间维度：期间维度不在分组维度中时
 * 自动加入；基期值取推移后期间的结果（卷算时同样按口径累计）。
 * </p>
 */
public class FAFIndexCalculateService {

    private static final Log logger = LogFactory.getLog(FAFIndexCalculateService.class);
    /**
     * Key passed to Algo.create when the result's data set builder is made.
     */
    private static final String ALGO_KEY = FAFIndexCalculateService.class.getName();
    /**
     * Scales a growth rate into a percentage.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

    /**
     * 计算并缓存结果集
     *
     * @param fasIndex 带计算参数的指标
     * @param scale    计算时除法保留的小数位数
     * @return rowMeta：结果的列；cacheId：缓存结果集的标识；rowCount：结果行数
     */
    public Map<String, Object> commit(FAFIndex fasIndex, int scale) {
        // The order of the comparisons fixes the order of the value columns, both in the header
        // and in every row.
        List<FAFComparisonEnum> comparisons = fasIndex.getComparisons();
        // A LinkedHashSet keeps each base kind once, in first-seen order, so a base asked for by
        // both a growth amount and a growth rate is computed only once; a comparison with no meta
        // needs no base.
        Set<FAFComparisonMetaEnum> metas = new LinkedHashSet<>();
        for (FAFComparisonEnum comparison : comparisons) {
            if (comparison.getMeta() != null) {
                metas.add(comparison.getMeta());
            }
        }
        // Copies the list so that adding the period here leaves the index's own grouping
        // unchanged.
        List<Dimension> groupDims = new ArrayList<>(fasIndex.getGroupDimensions());
        Dimension period = fasIndex.getPeriod();
        // The period is added only when some comparison needs a base; for example, grouping [org]
        // with a last-year comparison becomes [org, period], so every key then carries a period at
        // position 1.
        if (!metas.isEmpty() && period != null && !groupDims.contains(period)) {
            groupDims.add(period);
        }
        // This is -1 when there is no period, or when it is neither grouped nor needed; baseValue
        // then returns null for every row.
        int periodPos = period == null ? -1 : groupDims.indexOf(period);

        // 本期
        Map<String, Map<List<Object>, BigDecimal>> current = new LinkedHashMap<>();
        // A null period list means the current periods; current is filled with each index's values
        // by group key, keyed by index number, and the return value is this index's own values.
        Map<List<Object>, BigDecimal> values = fasIndex.evaluate(groupDims, null, scale, current);

        // 基期：本期各期间推移到上期、上年同期后重算，再按推移关系对回本期的行
        Map<FAFComparisonMetaEnum, Map<String, Map<List<Object>, BigDecimal>>> bases = new LinkedHashMap<>();
        Map<FAFComparisonMetaEnum, Map<Object, Long>> shifts = new LinkedHashMap<>();
        // A date-typed period gets no shift and no base, so bases stays empty and every comparison
        // that needs a base yields null.
        if (periodPos >= 0 && !FAFIndex.isDate(period)) {
            Collection<Object> periodValues = currentPeriods(fasIndex, period, values.keySet(), periodPos);
            String periodEntity = FAFIndex.sourceEntityNumber(period);
            for (FAFComparisonMetaEnum meta : metas) {
                // Maps each current period id to its base period id; a period for which the helper
                // finds no base is left out, so its rows get a null base.
                Map<Object, Long> shift = new HashMap<>();
                for (Object periodValue : periodValues) {
                    Long base = meta == FAFComparisonMetaEnum.PREVIOUS_PERIOD
                            ? FafIndexRollupPeriodHelper.getPreviousPeriodId(periodEntity, periodValue)
                            : FafIndexRollupPeriodHelper.getLastYearPeriodId(periodEntity, periodValue);
                    if (base != null) {
                        // The key goes through toLong so that the lookup in baseValue, which
                        // converts the same way, finds it.
                        shift.put(FAFIndex.toLong(periodValue), base);
                    }
                }
                shifts.put(meta, shift);
                Map<String, Map<List<Object>, BigDecimal>> baseProcess = new LinkedHashMap<>();
                // If no period has a base, no evaluation is run and baseProcess stays empty.
                if (!shift.isEmpty()) {
                    // Evaluates only at the base periods, each passed once, filling baseProcess by
                    // index number just as current is filled.
                    fasIndex.evaluate(groupDims, new ArrayList<>(new LinkedHashSet<>(shift.values())), scale, baseProcess);
                }
                // Stored even when it is empty, so baseValue finds no values and returns null.
                bases.put(meta, baseProcess);
            }
        } else if (!metas.isEmpty()) {
            logger.info("[faf]index {} has no period dimension to compare", fasIndex.getNumber());
        }

        Map<String, FAFIndex> allIndexMap = fasIndex.getAllIndexMap();
        List<Field> fields = new ArrayList<>();
        // The order here is dimensions, then comparisons, then process columns; the row loop below
        // must follow it exactly, or values land under the wrong columns.
        for (Dimension dimension : groupDims) {
            fields.add(new Field(dimension.getNumber(), dimensionType(dimension), dimension.getName()));
        }
        for (FAFComparisonEnum comparison : comparisons) {
            fields.add(new Field(comparison.getFieldName(), DataType.BigDecimalType,
                    FAFComparisonEnum.getCaption(fasIndex.getIndexName(), comparison.getFieldName())));
        }
        // For each index there is one column of current values, then one column per base kind, in
        // the order of metas.
        if (fasIndex.isIncludeProcess()) {
            for (FAFIndex index : allIndexMap.values()) {
                fields.add(new Field(index.getIndexNumber(), DataType.BigDecimalType, index.getIndexName()));
                for (FAFComparisonMetaEnum meta : metas) {
                    fields.add(new Field(meta.getFieldName(index.getIndexNumber()), DataType.BigDecimalType,
                            index.getIndexName() + meta.getDescription()));
                }
            }
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));

        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(rowMeta);
        int rowCount = 0;
        for (Map.Entry<List<Object>, BigDecimal> entry : values.entrySet()) {
            List<Object> key = entry.getKey();
            BigDecimal value = entry.getValue();
            // The key's values fill the leading dimension columns, and the rest follows the field
            // order.
            Object[] row = new Object[fields.size()];
            int i = 0;
            for (Object keyValue : key) {
                row[i++] = keyValue;
            }
            for (FAFComparisonEnum comparison : comparisons) {
                // A comparison with no meta passes a null base; compare then returns the current
                // value unchanged.
                BigDecimal base = comparison.getMeta() == null ? null
                        : baseValue(bases.get(comparison.getMeta()), shifts.get(comparison.getMeta()),
                        fasIndex.getIndexNumber(), key, periodPos);
                row[i++] = compare(comparison, value, base, scale);
            }
            if (fasIndex.isIncludeProcess()) {
                for (FAFIndex index : allIndexMap.values()) {
                    Map<List<Object>, BigDecimal> indexValues = current.get(index.getIndexNumber());
                    // An index with no value for this key leaves its cell null.
                    row[i++] = indexValues == null ? null : indexValues.get(key);
                    for (FAFComparisonMetaEnum meta : metas) {
                        row[i++] = baseValue(bases.get(meta), shifts.get(meta), index.getIndexNumber(), key, periodPos);
                    }
                }
            }
            builder.append(row);
            rowCount++;
        }
        DataSet dataSet = builder.build();
        CacheHint cacheHint = CacheHint.getDefault();
        // The cached rows expire one hour after caching, so callers must fetch them by cacheId
        // within that time.
        cacheHint.setTimeout(1L, TimeUnit.HOURS);
        CachedDataSet cachedDataSet = dataSet.cache(cacheHint);

        Map<String, Object> result = new HashMap<>(4);
        result.put("rowMeta", rowMeta);
        result.put("cacheId", cachedDataSet.getCacheId());
        // The count of appended rows, which equals the number of entries in values.
        result.put("rowCount", rowCount);
        return result;
    }

    /**
     * 本期的期间取值：指定了期间成员时为这些成员，否则为本期结果中出现的期间
     */
    private static Collection<Object> currentPeriods(FAFIndex fasIndex, Dimension period, Set<List<Object>> keys,
                                                     int periodPos) {
        // The selected members are looked up by the period dimension's primary key as a Long.
        Object[] selected = fasIndex.getParams().get(FAFIndex.toLong(period.getPkValue()));
        Set<Object> periods = new LinkedHashSet<>();
        // An empty selection counts as none, and the periods are then taken from the result keys,
        // each once.
        if (selected != null && selected.length > 0) {
            periods.addAll(Arrays.asList(selected));
        } else {
            for (List<Object> key : keys) {
                periods.add(key.get(periodPos));
            }
        }
        return periods;
    }

    private static BigDecimal baseValue(Map<String, Map<List<Object>, BigDecimal>> baseProcess, Map<Object, Long> shift,
                                        String indexField, List<Object> key, int periodPos) {
        // Returns null when no base was built for this kind, for instance with a date period, or
        // when the key has no period position.
        if (baseProcess == null || shift == null || periodPos < 0) {
            return null;
        }
        Map<List<Object>, BigDecimal> values = baseProcess.get(indexField);
        Long basePeriod = shift.get(FAFIndex.toLong(key.get(periodPos)));
        if (values == null || basePeriod == null) {
            return null;
        }
        // Works on a copy, because the key is also a map key of the current values; for example,
        // key [7, p] with shift {p→q} looks up [7, q].
        List<Object> baseKey = new ArrayList<>(key);
        baseKey.set(periodPos, basePeriod);
        return values.get(baseKey);
    }

    /**
     * 原值为本期值；增长额 = 本期 - 基期；增长率 = (本期 - 基期) / |基期| * 100，基期为空或 0 时为空
     */
    private static BigDecimal compare(FAFComparisonEnum comparison, BigDecimal value, BigDecimal base, int scale) {
        // An original-value comparison returns the current value as it is.
        if (comparison.getMeta() == null) {
            return value;
        }
        if (comparison.isRate()) {
            // A rate has no base to divide by when the base is missing or zero, so it is null.
            if (base == null || base.signum() == 0) {
                return null;
            }
            BigDecimal current = value == null ? BigDecimal.ZERO : value;
            // A missing current value counts as zero; for example, value 120 and base -80 at scale
            // 2 give (120+80)*100/80 = 250.00, since the absolute base keeps a rise above a
            // negative base positive.
            return current.subtract(base).multiply(HUNDRED).divide(base.abs(), scale, RoundingMode.HALF_UP);
        }
        // The result is null only when both values are missing; otherwise a missing side counts as
        // zero, so value 30 with no base gives 30.
        if (value == null && base == null) {
            return null;
        }
        return (value == null ? BigDecimal.ZERO : value).subtract(base == null ? BigDecimal.ZERO : base);
    }

    private static DataType dimensionType(Dimension dimension) {
        // Base-data dimensions hold ids, hence Long; this test comes before the date test.
        if (FAFIndex.isDataBase(dimension)) {
            return DataType.LongType;
        }
        if (FAFIndex.isDate(dimension)) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }
}
