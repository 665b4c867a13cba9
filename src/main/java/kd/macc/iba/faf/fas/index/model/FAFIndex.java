/*
 * An analysis index as it takes part in a calculation: the index (a base index reads its source
 * model's data, a composite index is worked out from the indexes its formula refers to, which
 * become its children) together with this run's value types, dimension values, exclusions, matching
 * variables and roll-up scene. evaluate gives the index value of each group of dimension values;
 * the index calculation service, the data services and the diagnosis pages build on it.
 */
package kd.macc.iba.faf.fas.index.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.index.CIndex;
import kd.macc.iba.faf.bservice.index.EIndex;
import kd.macc.iba.faf.bservice.index.Index;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.iba.faf.fas.FAFIndexConstants;
import kd.macc.iba.faf.fas.FafIndexRollupPeriodHelper;
import kd.macc.iba.faf.fas.dto.FAFDateRange;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.iba.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.iba.faf.fas.enums.FAFSystemVariableEnum;

/**
 * 参与计算的分析指标
 * <p>
 * 包装一个指标（基础指标取自来源模型的数据，复合指标由公式引用的指标算出）和本次计算的参数：
 * 值类型、各维度的取值（params 的键即结果按其分组的维度，值为空数组表示不限）、排除的取值（notIn）、
 * 匹配变量与日期区间（matchs）、是否输出计算过程、卷算口径。复合指标引用的指标作为子节点共用这些参数。
 * </p>
 * <p>
 * evaluate 按分组维度算出每组的指标值；取值按指标的聚合方式汇总，卷算时每个期间的值是其口径内各期的汇总。
 * 结果中指标的字段名为 getIndexNumber()，即 "_index_" 加指标编码。
 * </p>
 */
public class FAFIndex implements Serializable {

    /**
     * Holds one index and the parameters of one calculation run, and works out index values from
     * them. The constructor builds the tree of formula references; the setters then push params,
     * notIn, matchs, custom filters and the roll-up scene down the tree, handing the same
     * instances to every child. evaluate runs depth-first: a base index queries its source model
     * with filters built from those parameters and aggregates rows per group key, while a
     * composite index evaluates its children and applies its formula to each key. Each node
     * records its own result in the shared process map.
     */
    private final Index index;
    private final List<FAFIndex> children = new ArrayList<>();

    /**
     * Starts as just C_00, the value type that setComparisonTypes also falls back to when given
     * nothing usable.
     */
    private List<FAFComparisonEnum> comparisons = new ArrayList<>(Collections.singletonList(FAFComparisonEnum.C_00));
    /**
     * Keyed by dimension pk. A key present here becomes a grouping dimension and, when its array
     * is non-empty, an "in" filter; an empty array groups without restricting.
     */
    private Map<Long, Object[]> params = new LinkedHashMap<>();
    private Map<Long, Object[]> notIn = new LinkedHashMap<>();
    /**
     * Each entry is read by dimensionid, comparetype and variable in buildFilters.
     */
    private List<Map<String, Object>> matchs = new ArrayList<>();
    private List<QFilter> customFilters = new ArrayList<>();
    private boolean includeProcess;
    /**
     * Blank or null means no roll-up; otherwise it is the scene passed to
     * FafIndexRollupPeriodHelper.rollupPeriodIds.
     */
    private String rollUpScene;

    public FAFIndex(Index index) {
        this(index, new HashSet<>());
    }

    /**
     * path holds the pks on the current chain only, because each pk is removed once its children
     * are built. A shared reference such as A to B and C, with both B and C referring to D, builds
     * D twice without error, whereas A referring to B which refers back to A throws on reaching A
     * again.
     */
    private FAFIndex(Index index, Set<String> path) {
        this.index = index;
        String pk = String.valueOf(index.getPkValue());
        if (!path.add(pk)) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”的公式循环引用了自身。",
                    "FAFIndex_0", "macc-iba-common"), index.getName()));
        }
        if (index instanceof CIndex) {
            for (Index arg : ((CIndex) index).getArgIndexes()) {
                children.add(new FAFIndex(arg, path));
            }
        }
        path.remove(pk);
    }

    public Index getIndex() {
        return index;
    }

    public Object getPkValue() {
        return index.getPkValue();
    }

    public String getNumber() {
        return index.getNumber();
    }

    /**
     * 指标在计算结果中的字段名
     */
    public String getIndexNumber() {
        return FAFIndexConstants.INDEX_FIELD_PREFIX + index.getNumber();
    }

    public String getIndexName() {
        return index.getName();
    }

    /**
     * 展示精度；未设置精度时取默认小数位数
     */
    public int getScale() {
        // A precision equal to EMPTY_PRECISION or below zero counts as unset.
        int precision = index.getPrecision();
        if (FAFIndexConstants.EMPTY_PRECISION.intValue() == precision || precision < 0) {
            return FAFIndexConstants.DEFAULT_SCALE;
        }
        return precision;
    }

    public boolean isComposite() {
        return index instanceof CIndex;
    }

    public List<FAFIndex> getChildren() {
        return children;
    }

    /**
     * 指标的维度（iba_dimension 记录）；复合指标为其引用指标共有的维度
     */
    public List<DynamicObject> getDimensions() {
        List<DynamicObject> list = new ArrayList<>();
        for (Dimension dimension : getDimensionList()) {
            list.add(dimension.getDynamic());
        }
        return list;
    }

    public List<Dimension> getDimensionList() {
        return index.getDimensions();
    }

    /**
     * 必要维度“组织”；复合指标引用的指标组织维度不同时为 null
     */
    public DynamicObject getDimensionOrg() {
        Dimension org = getOrg();
        return org == null ? null : org.getDynamic();
    }

    /**
     * 必要维度“期间”；复合指标引用的指标期间维度不同时为 null
     */
    public DynamicObject getDimensionPeriod() {
        Dimension period = getPeriod();
        return period == null ? null : period.getDynamic();
    }

    public boolean needPeriod() {
        return getPeriod() != null;
    }

    /**
     * For a composite, each child's org must be non-null and all of them equal. Children with org
     * X and X give X; X and Y, or any child without an org, give null. A composite with no
     * children also gives null.
     */
    public Dimension getOrg() {
        if (!isComposite()) {
            return index.getOrg();
        }
        Dimension org = null;
        for (FAFIndex child : children) {
            Dimension childOrg = child.getOrg();
            if (childOrg == null || (org != null && !org.equals(childOrg))) {
                return null;
            }
            org = childOrg;
        }
        return org;
    }

    /**
     * Resolved the same way as getOrg, so a composite only has a period when every referenced
     * index shares one.
     */
    public Dimension getPeriod() {
        if (!isComposite()) {
            return index.getPeriod();
        }
        Dimension period = null;
        for (FAFIndex child : children) {
            Dimension childPeriod = child.getPeriod();
            if (childPeriod == null || (period != null && !period.equals(childPeriod))) {
                return null;
            }
            period = childPeriod;
        }
        return period;
    }

    /**
     * 本指标及其公式直接、间接引用的全部指标，键为各自在结果中的字段名
     */
    public Map<String, FAFIndex> getAllIndexMap() {
        Map<String, FAFIndex> map = new LinkedHashMap<>();
        collect(map);
        return map;
    }

    /**
     * putIfAbsent walks parent before children, so an index reached along several branches keeps
     * its first entry.
     */
    private void collect(Map<String, FAFIndex> map) {
        map.putIfAbsent(getIndexNumber(), this);
        for (FAFIndex child : children) {
            child.collect(map);
        }
    }

    // ------------------------------------------------------------------ 计算参数

    public List<FAFComparisonEnum> getComparisons() {
        return comparisons;
    }

    /**
     * 值类型，逗号分隔的编码；未知编码忽略，全部无效时按原值
     */
    public void setComparisonTypes(String comparisonTypes) {
        // Codes that getEnum does not know are skipped and a repeated code is kept once, so
        // "a,a,unknown" keeps one entry for a. A blank or all-unknown string leaves only C_00.
        List<FAFComparisonEnum> list = new ArrayList<>();
        if (StringUtils.isNotBlank(comparisonTypes)) {
            for (String code : comparisonTypes.split(",")) {
                FAFComparisonEnum comparison = FAFComparisonEnum.getEnum(code);
                if (comparison != null && !list.contains(comparison)) {
                    list.add(comparison);
                }
            }
        }
        if (list.isEmpty()) {
            list.add(FAFComparisonEnum.C_00);
        }
        this.comparisons = list;
    }

    public Map<Long, Object[]> getParams() {
        return params;
    }

    public void setParams(Map<Long, Object[]> params) {
        // The same map object is handed to every child, so a later change made through getParams
        // is seen by the whole tree.
        this.params = params == null ? new LinkedHashMap<>() : params;
        children.forEach(child -> child.setParams(this.params));
    }

    public void setNotIn(Map<Long, Object[]> notIn) {
        this.notIn = notIn == null ? new LinkedHashMap<>() : notIn;
        children.forEach(child -> child.setNotIn(this.notIn));
    }

    public void setMatchs(List<Map<String, Object>> matchs) {
        this.matchs = matchs == null ? new ArrayList<>() : matchs;
        children.forEach(child -> child.setMatchs(this.matchs));
    }

    public void setCustomFilters(List<QFilter> customFilters) {
        this.customFilters = customFilters == null ? new ArrayList<>() : customFilters;
        children.forEach(child -> child.setCustomFilters(this.customFilters));
    }

    public boolean isIncludeProcess() {
        return includeProcess;
    }

    public void setIncludeProcess(boolean includeProcess) {
        this.includeProcess = includeProcess;
    }

    /**
     * 卷算口径编码，null 为不卷算
     */
    public void setRollUpScene(String rollUpScene) {
        this.rollUpScene = rollUpScene;
        children.forEach(child -> child.setRollUpScene(rollUpScene));
    }

    /**
     * 结果按其分组的维度：params 中属于本指标的维度，按 params 的顺序
     */
    public List<Dimension> getGroupDimensions() {
        // Order follows the keys of params, not the index's own dimension list. Keys that are not
        // dimensions of this index are dropped, and pks are compared as strings so Long and other
        // key types still match.
        List<Dimension> dimensions = getDimensionList();
        List<Dimension> result = new ArrayList<>();
        for (Long pk : params.keySet()) {
            for (Dimension dimension : dimensions) {
                if (Objects.equals(String.valueOf(pk), String.valueOf(dimension.getPkValue())) && !result.contains(dimension)) {
                    result.add(dimension);
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ 计算

    /**
     * 按分组维度算出各组的指标值，并把本指标及引用指标的结果记入 process（键为各自的字段名）
     *
     * @param groupDims     分组维度，结果的键依次为这些维度的取值
     * @param periodValues  期间维度改用的取值（取基期时为推移后的期间），null 时按 params
     * @param scale         除法保留的小数位数
     * @param process       各指标的结果
     */
    public Map<List<Object>, BigDecimal> evaluate(List<Dimension> groupDims, Collection<Object> periodValues, int scale,
                                                  Map<String, Map<List<Object>, BigDecimal>> process) {
        // Children are evaluated first inside evaluateComposite, so their entries reach process
        // before the parent's own entry is put.
        Map<List<Object>, BigDecimal> result;
        if (isComposite()) {
            result = evaluateComposite(groupDims, periodValues, scale, process);
        } else {
            result = evaluateElementary(groupDims, periodValues, scale);
        }
        process.put(getIndexNumber(), result);
        return result;
    }

    private Map<List<Object>, BigDecimal> evaluateComposite(List<Dimension> groupDims, Collection<Object> periodValues,
                                                            int scale, Map<String, Map<List<Object>, BigDecimal>> process) {
        String formula = index.getDynamic().getString("indexformula");
        // Keyed by child number (not the "_index_" field name), since those are the variable names
        // the formula is evaluated with.
        Map<String, Map<List<Object>, BigDecimal>> argValues = new LinkedHashMap<>();
        // The union of all children's keys: a key that a child lacks still gets a result, with
        // that child's variable set to null.
        Set<List<Object>> keys = new LinkedHashSet<>();
        for (FAFIndex child : children) {
            Map<List<Object>, BigDecimal> values = child.evaluate(groupDims, periodValues, scale, process);
            argValues.put(child.getNumber(), values);
            keys.addAll(values.keySet());
        }
        Map<List<Object>, BigDecimal> result = new LinkedHashMap<>();
        for (List<Object> key : keys) {
            Map<String, BigDecimal> vars = new HashMap<>(argValues.size());
            for (Map.Entry<String, Map<List<Object>, BigDecimal>> entry : argValues.entrySet()) {
                vars.put(entry.getKey(), entry.getValue().get(key));
            }
            result.put(key, FAFFormulaCalculationDataHelper.calculate(formula, vars, scale));
        }
        return result;
    }

    private Map<List<Object>, BigDecimal> evaluateElementary(List<Dimension> groupDims, Collection<Object> periodValues,
                                                             int scale) {
        EIndex eIndex = (EIndex) index;
        IndexSourceModel model = eIndex.getModel();
        if (model == null || StringUtils.isBlank(model.getEntitynumber())) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”的来源模型未创建数据表。",
                    "FAFIndex_1", "macc-iba-common"), index.getName()));
        }
        String entity = model.getEntitynumber();
        Dimension period = index.getPeriod();
        // Roll-up only applies when a scene is set, the index has a period, and that period's
        // members come from the analysis period entity.
        boolean rollUp = StringUtils.isNotBlank(rollUpScene) && period != null
                && FafIndexRollupPeriodHelper.ANALYSIS_PERIOD.equals(sourceEntityNumber(period));

        // 期间的目标取值：卷算时每个目标期间汇总其口径内的各期
        Collection<Object> periodTargets = periodValues;
        // Without explicit periodValues, the period targets come from params. A missing or empty
        // array leaves them null, which means no period filter and no roll-up.
        if (periodTargets == null && period != null) {
            Object[] values = params.get(toLong(period.getPkValue()));
            periodTargets = values == null || values.length == 0 ? null : Arrays.asList(values);
        }
        Map<Long, Set<Long>> rollUpSources = new LinkedHashMap<>();
        // Maps each target period id to the ids it summarises. For example, a target 10 whose
        // scene yields {1, 2, 3} gets the entry 10 -> {1, 2, 3}.
        if (rollUp && periodTargets != null) {
            for (Object target : periodTargets) {
                Long targetId = toLong(target);
                rollUpSources.put(targetId, FafIndexRollupPeriodHelper.rollupPeriodIds(rollUpScene, targetId));
            }
        }

        List<QFilter> filters = buildFilters(eIndex, period, periodTargets, rollUpSources);

        FAFIndexAggregateEnum aggregate = FAFIndexAggregateEnum.getEnum(eIndex.getDynamic().getString("aggregate"));
        String aggregateObject = eIndex.getDynamic().getString("aggregateobject");
        String formula = null;
        List<String> valueFields = new ArrayList<>();
        // The aggregate decides which columns are read: LIST reads qingindexnumberv, COUNT reads
        // none, object "B" reads every field referenced by the aggregate formula, and anything
        // else reads the aggmeasure number.
        if (aggregate == FAFIndexAggregateEnum.LIST) {
            String field = eIndex.getDynamic().getString("qingindexnumberv");
            if (StringUtils.isNotBlank(field)) {
                valueFields.add(field);
            }
        } else if (aggregate != FAFIndexAggregateEnum.COUNT) {
            if ("B".equals(aggregateObject)) {
                formula = parseAggregateFormula(eIndex.getDynamic().getString("aggregateformula_tag"));
                valueFields.addAll(FAFFormulaCalculationDataHelper.getReferences(formula));
            } else {
                DynamicObject measure = eIndex.getDynamic().getDynamicObject("aggmeasure");
                if (measure == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”未设置聚合度量。",
                            "FAFIndex_2", "macc-iba-common"), index.getName()));
                }
                valueFields.add(measure.getString("number"));
            }
        }

        Set<String> selectFields = new LinkedHashSet<>();
        for (Dimension dimension : groupDims) {
            selectFields.add(dimension.getNumber());
        }
        selectFields.addAll(valueFields);
        // A query needs at least one field, so id is selected when there is no grouping and
        // nothing to read, as with COUNT and no group dimensions.
        if (selectFields.isEmpty()) {
            selectFields.add("id");
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, String.join(",", selectFields),
                filters.toArray(new QFilter[0]));

        // Roll-up regrouping needs the period as part of the key; when the period is not a
        // grouping dimension, periodPos is -1 and rows are grouped as read.
        int periodPos = period == null ? -1 : groupDims.indexOf(period);
        Map<List<Object>, Aggregator> aggregators = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>(groupDims.size());
            for (Dimension dimension : groupDims) {
                key.add(dimensionValue(dimension, row.get(dimension.getNumber())));
            }
            BigDecimal value = rowValue(row, aggregate, formula, valueFields, scale);
            // A row's period is swapped for each target whose source set contains it, so one row
            // can count toward several targets. With 10 -> {1, 2, 3}, a row in period 2 is added
            // under the key with 10 in the period slot.
            if (rollUp && periodPos >= 0 && !rollUpSources.isEmpty()) {
                Long source = toLong(key.get(periodPos));
                for (Map.Entry<Long, Set<Long>> entry : rollUpSources.entrySet()) {
                    if (entry.getValue().contains(source)) {
                        List<Object> targetKey = new ArrayList<>(key);
                        targetKey.set(periodPos, entry.getKey());
                        aggregators.computeIfAbsent(targetKey, k -> new Aggregator()).add(value);
                    }
                }
            } else {
                aggregators.computeIfAbsent(key, k -> new Aggregator()).add(value);
            }
        }
        Map<List<Object>, BigDecimal> result = new LinkedHashMap<>();
        for (Map.Entry<List<Object>, Aggregator> entry : aggregators.entrySet()) {
            result.put(entry.getKey(), entry.getValue().result(aggregate, scale));
        }
        return result;
    }

    private List<QFilter> buildFilters(EIndex eIndex, Dimension period, Collection<Object> periodTargets,
                                       Map<Long, Set<Long>> rollUpSources) {
        List<QFilter> filters = new ArrayList<>();
        Map<String, Dimension> dimensions = new HashMap<>();
        for (Dimension dimension : getDimensionList()) {
            dimensions.put(String.valueOf(dimension.getPkValue()), dimension);
        }
        // Params for dimensions outside this index are skipped, which lets a composite share one
        // params map across children with different dimensions. The period is skipped here because
        // it gets its own filter below.
        for (Map.Entry<Long, Object[]> entry : params.entrySet()) {
            Dimension dimension = dimensions.get(String.valueOf(entry.getKey()));
            if (dimension == null || dimension.equals(period) || entry.getValue() == null || entry.getValue().length == 0) {
                continue;
            }
            filters.add(new QFilter(dimension.getNumber(), "in", memberValues(dimension, entry.getValue())));
        }
        if (period != null && periodTargets != null) {
            Set<Object> periodIds = new LinkedHashSet<>();
            // With roll-up, the query must fetch every source period of every target rather than
            // the targets themselves.
            if (!rollUpSources.isEmpty()) {
                rollUpSources.values().forEach(periodIds::addAll);
            } else {
                periodIds.addAll(memberValues(period, periodTargets.toArray()));
            }
            filters.add(new QFilter(period.getNumber(), "in", new ArrayList<>(periodIds)));
        }
        for (Map.Entry<Long, Object[]> entry : notIn.entrySet()) {
            Dimension dimension = dimensions.get(String.valueOf(entry.getKey()));
            if (dimension != null && entry.getValue() != null && entry.getValue().length > 0) {
                filters.add(new QFilter(dimension.getNumber(), "not in", memberValues(dimension, entry.getValue())));
            }
        }
        for (Map<String, Object> match : matchs) {
            Dimension dimension = dimensions.get(String.valueOf(match.get("dimensionid")));
            if (dimension == null) {
                continue;
            }
            Object compareType = match.get("comparetype");
            Object[] variable = toArray(match.get("variable"));
            // Each variable key must name a system variable, and all their values are unioned into
            // one "in" filter. Compare types other than the two handled here add no filter.
            if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType)) {
                List<Object> values = new ArrayList<>();
                for (Object key : variable) {
                    FAFSystemVariableEnum systemVariable = FAFSystemVariableEnum.getEnum(String.valueOf(key));
                    if (systemVariable == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("匹配变量“%s”不存在。",
                                "FAFIndex_3", "macc-iba-common"), key));
                    }
                    values.addAll(systemVariable.getValues());
                }
                filters.add(new QFilter(dimension.getNumber(), "in", values));
            } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(compareType) && variable.length > 0) {
                // 区间可能已按逗号拆成起止两段，合回存储串再解析
                StringBuilder range = new StringBuilder();
                for (Object part : variable) {
                    range.append(range.length() > 0 ? "," : "").append(part == null ? "" : String.valueOf(part));
                }
                filters.add(FAFUtils.timeSection(dimension.getNumber(), FAFDateRange.parse(range.toString())));
            }
        }
        // The index's own condition and then the caller's custom filters are added after the
        // parameter filters, all passed together to one query.
        QFilter condition = eIndex.getCRCondition().getConditionQFilter();
        if (condition != null) {
            filters.add(condition);
        }
        filters.addAll(customFilters);
        return filters;
    }

    /**
     * The tag may be JSON, in which case expression is preferred and formula is the fallback, or a
     * plain expression, which is returned trimmed; blank gives null.
     */
    private static String parseAggregateFormula(String formulaTag) {
        if (StringUtils.isBlank(formulaTag)) {
            return null;
        }
        String text = formulaTag.trim();
        if (text.startsWith("{")) {
            JSONObject json = JSON.parseObject(text);
            String expression = json.getString("expression");
            return expression != null ? expression : json.getString("formula");
        }
        return text;
    }

    private static BigDecimal rowValue(DynamicObject row, FAFIndexAggregateEnum aggregate, String formula,
                                       List<String> valueFields, int scale) {
        // Each row counts as 1 for COUNT, so Aggregator's count becomes the number of rows in the
        // group.
        if (aggregate == FAFIndexAggregateEnum.COUNT) {
            return BigDecimal.ONE;
        }
        if (formula != null) {
            Map<String, BigDecimal> vars = new HashMap<>(valueFields.size());
            for (String field : valueFields) {
                vars.put(field, toDecimal(row.get(field)));
            }
            return FAFFormulaCalculationDataHelper.calculate(formula, vars, scale);
        }
        // With no value field, such as LIST without qingindexnumberv, the row value is null and
        // the Aggregator ignores it.
        return valueFields.isEmpty() ? null : toDecimal(row.get(valueFields.get(0)));
    }

    /**
     * 一组行的汇总：合计、计数、平均、最大、最小；空值不参与
     */
    private static class Aggregator {
        private BigDecimal sum = BigDecimal.ZERO;
        private BigDecimal max;
        private BigDecimal min;
        private int count;

        void add(BigDecimal value) {
            // Null values leave count, sum, max and min unchanged, so a group made only of nulls
            // has a count of zero.
            if (value == null) {
                return;
            }
            count++;
            sum = sum.add(value);
            max = max == null || value.compareTo(max) > 0 ? value : max;
            min = min == null || value.compareTo(min) < 0 ? value : min;
        }

        BigDecimal result(FAFIndexAggregateEnum aggregate, int scale) {
            switch (aggregate) {
                case COUNT:
                    return BigDecimal.valueOf(count);
                case AVG:
                    // The scale only affects AVG, for example 3 and 4 at scale 2 give 3.50. MAX
                    // and MIN are null when no value was added.
                    return count == 0 ? null : sum.divide(BigDecimal.valueOf(count), scale, RoundingMode.HALF_UP);
                case MAX:
                    return max;
                case MIN:
                    return min;
                default:
                    // Covers SUM, LIST and any other aggregate: the plain sum, or null when
                    // nothing non-null was added rather than zero.
                    return count == 0 ? null : sum;
            }
        }
    }

    // ------------------------------------------------------------------ 取值转换

    /**
     * 成员取值转为模型字段的存储值：成员来自业务实体的维度为主键（long），其他为文本
     */
    private static List<Object> memberValues(Dimension dimension, Object[] values) {
        List<Object> list = new ArrayList<>(values.length);
        boolean database = isDataBase(dimension);
        for (Object value : values) {
            // Null and blank members are dropped. For a database dimension, values that do not
            // parse as long are dropped too, so {"12", " ", null, "x"} gives [12].
            if (value == null || StringUtils.isBlank(String.valueOf(value))) {
                continue;
            }
            if (database) {
                Long id = toLong(value);
                if (id != null) {
                    list.add(id);
                }
            } else {
                list.add(String.valueOf(value));
            }
        }
        return list;
    }

    /**
     * 行中维度取值：业务实体类维度取主键，其他取原值；空值取维度字段的默认值
     */
    public static Object dimensionValue(Dimension dimension, Object value) {
        if (isDataBase(dimension)) {
            Long id = toLong(value);
            // A missing or unparsable member becomes 0, so such rows group together under key
            // value 0.
            return id == null ? Long.valueOf(0L) : id;
        }
        // For other dimensions, a null value is replaced by the dimension's field default value.
        return value == null ? dimension.getFieldDefaultValue() : value;
    }

    public static boolean isDataBase(Dimension dimension) {
        FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimension.getDynamic().getString("dimensiontype"));
        return type != null && type.isDataBaseType();
    }

    public static boolean isDate(Dimension dimension) {
        return FAFDimensionTypeEnum.DATE.eqScene(dimension.getDynamic().getString("dimensiontype"));
    }

    /**
     * 维度成员来源实体的编码（如 bd_period），没有来源时为 null
     */
    public static String sourceEntityNumber(Dimension dimension) {
        DynamicObject source = dimension.getDynamic().getDynamicObject("dimensionsource");
        return source == null ? null : source.getString("number");
    }

    /**
     * Lets a match variable be stored as an array, a collection or a single value; null gives an
     * empty array.
     */
    static Object[] toArray(Object value) {
        if (value instanceof Object[]) {
            return (Object[]) value;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).toArray();
        }
        return value == null ? new Object[0] : new Object[]{value};
    }

    public static Long toLong(Object value) {
        // A DynamicObject is reduced to its pk first, so a referenced record and its id convert
        // alike.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            // longValue truncates fractions, so 3.9 becomes 3.
            return ((Number) value).longValue();
        }
        if (value == null) {
            return null;
        }
        try {
            // Strings are trimmed before parsing; text that is not a long gives null instead of
            // throwing.
            return Long.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through toString keeps the printed decimal of a double, so 0.1 becomes exactly
            // 0.1 rather than its binary expansion.
            return new BigDecimal(value.toString());
        }
        // Blank text and text that does not parse give null, which the Aggregator then ignores.
        if (value == null || StringUtils.isBlank(String.valueOf(value))) {
            return null;
        }
        try {
            return new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
