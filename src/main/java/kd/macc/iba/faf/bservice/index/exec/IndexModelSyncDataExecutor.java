/*
 * Syncs the data of an index model: an elementary index aggregates its measure over its source
 * model's rows of the chosen orgs and periods (within the index's condition), split by the
 * dimensions the index model and the source model share; a composite index works out its formula
 * over its indexes' values, split by the dimensions they all share. Each index's rows of those
 * orgs and periods in the index model table are replaced with the results (value type C_00).
 * Progress and messages are kept in ExecuteCache under the request id.
 */
package kd.macc.iba.faf.bservice.index.exec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.ExcuteCacheInfo;
import kd.macc.iba.faf.bservice.ExecuteCache;
import kd.macc.iba.faf.bservice.index.CIndex;
import kd.macc.iba.faf.bservice.index.EIndex;
import kd.macc.iba.faf.bservice.index.Index;
import kd.macc.iba.faf.bservice.index.IndexModelSyncDataExecParams;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.iba.faf.fas.enums.IndexModelPeriodType;

/**
 * syncExecute does the whole sync on the calling thread before it returns; one RunContext per run
 * holds the memoized results, so an index used by several composites is queried once.
 */
public class IndexModelSyncDataExecutor {

    private static final Log logger = LogFactory.getLog(IndexModelSyncDataExecutor.class);

    /**
     * Columns of the index model table: the index record, the value type code and the rounded
     * value; write uses the first to find the rows it replaces.
     */
    public static final String F_INDEX_PK = "index_pk";
    public static final String F_INDEX_VALUETYPE = "index_valuetype";
    public static final String F_INDEX_VALUE = "index_value";

    private final IndexModelSyncDataExecParams params;

    private IndexModelSyncDataExecutor(IndexModelSyncDataExecParams params) {
        this.params = params;
    }

    public static IndexModelSyncDataExecutor create(IndexModelSyncDataExecParams params) {
        return new IndexModelSyncDataExecutor(params);
    }

    /**
     * Checks the parameters and runs the sync. A parameter problem is returned as its error code;
     * otherwise "success" is returned and the outcome of the run is in ExecuteCache.
     */
    public ErrorCode syncExecute() {
        // Checks run in this order and the first failing one is returned; nothing is read or
        // written and no cache entry is begun until all have passed.
        if (params.getPkvalue() == null) {
            return new ErrorCode("nomodel", ResManager.loadKDString("请先选择“分析模型”。", "IndexModelSyncDataExecutor_0", "macc-iba-formplugin"));
        }
        if (params.getOrgList().isEmpty()) {
            return new ErrorCode("noorg", ResManager.loadKDString("请选择“组织”。", "IndexModelSyncDataExecutor_1", "macc-iba-formplugin"));
        }
        // For a DATE period type both dates are required and the period list is ignored; for any
        // other type the period list must be non-empty.
        boolean byDate = IndexModelPeriodType.DATE.eq(params.getPeriodType());
        if (byDate && (params.getStartDate() == null || params.getEndDate() == null)) {
            return new ErrorCode("nodate", ResManager.loadKDString("请选择“日期范围”。", "IndexModelSyncDataExecutor_2", "macc-iba-formplugin"));
        }
        if (!byDate && params.getPeriodList().isEmpty()) {
            return new ErrorCode("noperiod", ResManager.loadKDString("请选择“期间”。", "IndexModelSyncDataExecutor_3", "macc-iba-formplugin"));
        }
        IndexModelBusinessDynamic model = IndexModelBusinessDynamic.create(params.getPkvalue());
        String table = model.getTableNumberView();
        if (StringUtils.isBlank(table)) {
            return new ErrorCode("tablenotcreated", ResManager.loadKDString("指标模型还未创建数据表，请先创建数据表。", "IndexModelSyncDataExecutor_4", "macc-iba-formplugin"));
        }
        // Failures inside the run are logged and stored in the cache entry as its error message,
        // so the caller still receives "success" and must read the outcome from the cache;
        // progress 100 and completion are set only when the run finishes.
        ExcuteCacheInfo info = ExecuteCache.begin(params.getRequestId());
        try {
            int count = run(model, table.trim(), info);
            info.setMessage(String.format(ResManager.loadKDString("执行完成，共同步数据%s条。", "IndexModelSyncDataExecutor_5", "macc-iba-formplugin"), count));
            info.setProgress(100);
            info.setComplete(true);
        } catch (Exception ex) {
            logger.error("faf.indexmodel.syncdata", ex);
            info.setErroMessage(FAFUtils.getExceptionTipMessage(ex));
        }
        return new ErrorCode("success", ResManager.loadKDString("已开始执行。", "IndexModelSyncDataExecutor_6", "macc-iba-formplugin"));
    }

    private int run(IndexModelBusinessDynamic model, String table, ExcuteCacheInfo info) {
        List<Object> indexPks = new ArrayList<>();
        for (Object pk : model.getIndexPkIds()) {
            indexPks.add(pk);
        }
        RunContext context = new RunContext(model.getDimensions(), model.getOrgField(), model.getPeriodField(), info);
        int total = 0;
        // Indexes are handled in the model's order; each is computed and then has its rows
        // replaced before the next index starts.
        for (int i = 0; i < indexPks.size(); i++) {
            Index index = BusinessDynamicFactory.createIndex(indexPks.get(i));
            Result result = compute(index, context);
            int count = write(index, result, context, table);
            total += count;
            info.appendRollMessage(String.format(ResManager.loadKDString("指标“%1$s”同步完成，数据%2$s条。", "IndexModelSyncDataExecutor_7", "macc-iba-formplugin"), index.getName(), count));
            // Progress stops at 99 inside the loop, e.g. three indexes give 33, 66, 99;
            // syncExecute sets 100 only after the loop ends.
            info.setProgress((i + 1) * 99 / indexPks.size());
        }
        return total;
    }

    /**
     * The values of an index split by the model dimensions it has, worked out once per run.
     */
    private Result compute(Index index, RunContext context) {
        // Results are memoized by the index pk as a string, so an index that is both in the model
        // and an argument of a composite is computed once per run.
        String key = String.valueOf(index.getPkValue());
        Result result = context.computed.get(key);
        if (result != null) {
            return result;
        }
        // computing holds the indexes being worked out down the current chain of arguments;
        // meeting one again, as in A using B and B using A, means a cycle and aborts the run.
        if (!context.computing.add(key)) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”的计算公式循环引用了自身。", "IndexModelSyncDataExecutor_8", "macc-iba-formplugin"), index.getName()));
        }
        // Any index that is not elementary is treated as composite.
        result = index instanceof EIndex ? computeElementary((EIndex) index, context) : computeComposite((CIndex) index, context);
        context.computing.remove(key);
        context.computed.put(key, result);
        return result;
    }

    /**
     * Aggregates the index's measure over its source model's rows of this run's orgs and periods.
     */
    private Result computeElementary(EIndex index, RunContext context) {
        Result result = new Result();
        IndexSourceModel source = index.getModel();
        String sourceEntity = source == null ? null : source.getEntitynumber();
        // A skipped index answers an empty result, which still goes through write: its existing
        // rows of this range are deleted and none are written.
        if (StringUtils.isBlank(sourceEntity)) {
            skip(context, String.format(ResManager.loadKDString("指标“%s”的来源模型还未创建数据表。", "IndexModelSyncDataExecutor_9", "macc-iba-formplugin"), index.getName()));
            return result;
        }
        // Only the index model's dimensions whose numbers the source model also has are kept, in
        // the index model's order; this order fixes the positions in every group key.
        for (Dimension dimension : context.dimensions) {
            if (source.getDimension(dimension.getNumber()) != null) {
                result.dimensions.add(dimension);
            }
        }
        Measure measure = index.getAggMeasure();
        String aggregate = FAFIndexAggregateEnum.getEnum(index.getAggregate()).name();
        // COUNT counts rows and needs no measure; any other aggregate without one is skipped.
        if (measure == null && !"COUNT".equals(aggregate)) {
            skip(context, String.format(ResManager.loadKDString("指标“%s”未设置聚合度量。", "IndexModelSyncDataExecutor_10", "macc-iba-formplugin"), index.getName()));
            return result;
        }
        // The filters name the index model's org and period field numbers and are applied to the
        // source entity, which must have fields of those same numbers.
        List<QFilter> sourceFilters = rangeFilters(context.orgField, context.periodField);
        QFilter condition = index.getCRCondition().getConditionQFilter();
        if (condition != null) {
            sourceFilters.add(condition);
        }
        List<String> selects = new ArrayList<>();
        for (Dimension dimension : result.dimensions) {
            selects.add(dimension.getNumber());
        }
        if (measure != null) {
            selects.add(measure.getNumber());
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(sourceEntity, String.join(",", selects),
                sourceFilters.toArray(new QFilter[0]));
        // Group keys are lists of member values in result.dimensions order, a base-data record
        // reduced to its pk; list equality makes rows with the same members share one Aggregator.
        Map<List<Object>, Aggregator> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>(result.dimensions.size());
            for (Dimension dimension : result.dimensions) {
                Object value = row.get(dimension.getNumber());
                key.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            BigDecimal value = null;
            if (measure != null) {
                Object raw = row.get(measure.getNumber());
                // The raw value goes through its string form into BigDecimal; a value that does
                // not parse throws and aborts the run.
                value = raw == null ? null : new BigDecimal(String.valueOf(raw));
            }
            groups.computeIfAbsent(key, k -> new Aggregator(aggregate)).add(value);
        }
        for (Map.Entry<List<Object>, Aggregator> group : groups.entrySet()) {
            result.values.put(group.getKey(), group.getValue().result());
        }
        return result;
    }

    /**
     * Works out the formula for every member combination of the dimensions all its indexes share;
     * each argument's values are first summed up to those dimensions.
     */
    private Result computeComposite(CIndex index, RunContext context) {
        Result result = new Result();
        // The composite's shared dimensions are intersected with the index model's, again in the
        // model's order, so a composite is never split finer than the model.
        Set<String> shared = new HashSet<>();
        for (Object pk : index.getDimensionPks()) {
            shared.add(String.valueOf(pk));
        }
        for (Dimension dimension : context.dimensions) {
            if (shared.contains(String.valueOf(dimension.getPkValue()))) {
                result.dimensions.add(dimension);
            }
        }
        Map<List<Object>, Map<String, BigDecimal>> argValues = new LinkedHashMap<>();
        // Arguments go through compute, so their results are memoized and cycles among them are
        // caught.
        for (Index arg : index.getArgIndexes()) {
            Result argResult = compute(arg, context);
            // For each result dimension, its position in the argument's keys, or -1 when the
            // argument's result lacks it, in which case that key slot becomes null.
            List<Integer> positions = new ArrayList<>();
            for (Dimension dimension : result.dimensions) {
                positions.add(argResult.dimensions.indexOf(dimension));
            }
            for (Map.Entry<List<Object>, BigDecimal> entry : argResult.values.entrySet()) {
                List<Object> key = new ArrayList<>(positions.size());
                for (Integer position : positions) {
                    key.add(position < 0 ? null : entry.getKey().get(position));
                }
                // Argument values are summed onto the shared keys under the argument's number, the
                // key the formula's value map uses: an argument split by org, period, product with
                // 10 and 5 on two products of one org and period gives 15 for that pair; null
                // values are left out.
                if (entry.getValue() != null) {
                    argValues.computeIfAbsent(key, k -> new HashMap<>()).merge(arg.getNumber(), entry.getValue(), BigDecimal::add);
                }
            }
        }
        String formula = index.getDynamic().getString("indexformula");
        for (Map.Entry<List<Object>, Map<String, BigDecimal>> entry : argValues.entrySet()) {
            // Each key is calculated from its own map of argument values; rounding to the index's
            // precision happens only in write.
            result.values.put(entry.getKey(), FAFFormulaCalculationDataHelper.calculate(formula, entry.getValue(), 10));
        }
        return result;
    }

    /**
     * Replaces the index's rows of this run's orgs and periods with its values; returns how many
     * rows were written.
     */
    private int write(Index index, Result result, RunContext context, String table) {
        // The delete covers every row of this index in the run's orgs and periods, whatever its
        // value type, while only C_00 rows are written back.
        List<QFilter> deleteFilters = rangeFilters(context.orgField, context.periodField);
        deleteFilters.add(new QFilter(F_INDEX_PK, "=", index.getPkValue()));
        DeleteServiceHelper.delete(table, deleteFilters.toArray(new QFilter[0]));

        List<DynamicObject> rows = new ArrayList<>(result.values.size());
        // getPrecision defaults to 2 when the precision is blank or not an integer.
        int scale = index.getPrecision();
        for (Map.Entry<List<Object>, BigDecimal> entry : result.values.entrySet()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(table);
            // Key position i belongs to the dimension at i in result.dimensions, the order
            // computeElementary and computeComposite built their keys in.
            for (int i = 0; i < result.dimensions.size(); i++) {
                Dimension dimension = result.dimensions.get(i);
                row.set(dimension.getNumber(), memberValue(dimension, entry.getKey().get(i), context.members));
            }
            row.set(F_INDEX_PK, index.getDynamic());
            row.set(F_INDEX_VALUETYPE, FAFComparisonEnum.C_00.getCode());
            BigDecimal value = entry.getValue();
            // HALF_UP at the index's scale: 2.345 at precision 2 is stored as 2.35; a null value
            // is stored as null.
            row.set(F_INDEX_VALUE, value == null ? null : value.setScale(scale, RoundingMode.HALF_UP));
            rows.add(row);
        }
        // An empty result does no save, but the delete above has already run.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        return rows.size();
    }

    /**
     * The org and period limits of this run, on the index model's org and period fields.
     */
    private List<QFilter> rangeFilters(Dimension orgField, Dimension periodField) {
        List<QFilter> filters = new ArrayList<>();
        // Every limit names the index model's field numbers, whichever entity the filters are
        // later used on.
        filters.add(new QFilter(orgField.getNumber(), "in", params.getOrgList()));
        if (IndexModelPeriodType.DATE.eq(params.getPeriodType())) {
            // Whole days: a start at 14:20 becomes 00:00 of that day, and the upper bound is 00:00
            // of the day after the end date, exclusive, so all of the end day is included.
            filters.add(new QFilter(periodField.getNumber(), ">=", dayStart(params.getStartDate(), 0)));
            filters.add(new QFilter(periodField.getNumber(), "<", dayStart(params.getEndDate(), 1)));
        } else {
            filters.add(new QFilter(periodField.getNumber(), "in", params.getPeriodList()));
        }
        return filters;
    }

    /**
     * An index left out of the run: a line of the rolling message and of the tip the page shows.
     */
    private static void skip(RunContext context, String message) {
        // Each skip adds a line to the rolling message and to the tip, lines in the tip joined by
        // CRLF.
        context.info.appendRollMessage(message);
        String tip = context.info.getTipMessage();
        context.info.setTipMessage(StringUtils.isBlank(tip) ? message : tip + "\r\n" + message);
    }

    /**
     * Truncates to midnight in the default time zone of Calendar.getInstance, then adds addDays,
     * so 1 gives the next midnight.
     */
    private static Date dayStart(Date date, int addDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, addDays);
        return calendar.getTime();
    }

    /**
     * A base-data member is stored as its record, anything else as the value itself; an empty
     * member takes the dimension's default value.
     */
    private static Object memberValue(Dimension dimension, Object value, Map<String, DynamicObject> members) {
        // Null and empty-string members take the dimension's default field value.
        if (value == null || "".equals(value)) {
            return dimension.getFieldDefaultValue();
        }
        String entity = dimension.getBaseEntityNumber();
        if (entity == null) {
            return value;
        }
        // Loaded members are cached per run by entity and value, misses too as null entries that
        // containsKey tells apart from keys never tried, so each member is loaded at most once.
        String cacheKey = entity + "#" + value;
        DynamicObject member = members.get(cacheKey);
        if (member == null && !members.containsKey(cacheKey)) {
            member = BusinessDataServiceHelper.loadSingleFromCache(value, entity);
            members.put(cacheKey, member);
        }
        // A value with no record found is written as the raw value.
        return member != null ? member : value;
    }

    /**
     * Values of an index by member key (members of its dimensions, in order).
     */
    private static class Result {
        /**
         * Each key in values holds one member per entry of dimensions, in the same order.
         */
        private final List<Dimension> dimensions = new ArrayList<>();
        private final Map<List<Object>, BigDecimal> values = new LinkedHashMap<>();
    }

    /**
     * What one run shares: the index model's dimensions, the results worked out so far and the
     * members loaded so far.
     */
    private static class RunContext {
        private final List<Dimension> dimensions;
        private final Dimension orgField;
        private final Dimension periodField;
        private final ExcuteCacheInfo info;
        /**
         * computed and computing are keyed by the index pk in string form; members by entity
         * number and member value.
         */
        private final Map<String, Result> computed = new HashMap<>();
        private final Set<String> computing = new HashSet<>();
        private final Map<String, DynamicObject> members = new HashMap<>();

        RunContext(List<Dimension> dimensions, Dimension orgField, Dimension periodField, ExcuteCacheInfo info) {
            this.dimensions = dimensions;
            this.orgField = orgField;
            this.periodField = periodField;
            this.info = info;
        }
    }

    /**
     * Sum, count, average, maximum, minimum or (LIST) the last of the values added.
     */
    private static class Aggregator {
        private final String kind;
        private BigDecimal sum;
        private BigDecimal max;
        private BigDecimal min;
        private BigDecimal last;
        /**
         * rows counts every add including null values; values counts only non-null ones and is the
         * divisor of the average.
         */
        private int rows;
        private int values;

        Aggregator(String kind) {
            this.kind = kind;
        }

        void add(BigDecimal value) {
            rows++;
            if (value == null) {
                return;
            }
            values++;
            last = value;
            sum = sum == null ? value : sum.add(value);
            max = max == null || value.compareTo(max) > 0 ? value : max;
            min = min == null || value.compareTo(min) < 0 ? value : min;
        }

        BigDecimal result() {
            switch (kind) {
                case "COUNT":
                    // COUNT gives the number of rows in the group, whether their measure was null
                    // or not.
                    return BigDecimal.valueOf(rows);
                case "AVG":
                case "AVERAGE":
                    // Average over non-null values at 10 decimal places, HALF_UP: 1 and 2 give
                    // 1.5000000000; null when there were none.
                    return values == 0 ? null : sum.divide(BigDecimal.valueOf(values), 10, RoundingMode.HALF_UP);
                case "MAX":
                    return max;
                case "MIN":
                    return min;
                case "LIST":
                    // The last non-null value in query order.
                    return last;
                default:
                    // Any other kind, sum included, answers the total, or zero when no value was
                    // non-null, while MAX and MIN answer null in that case.
                    return sum == null ? BigDecimal.ZERO : sum;
            }
        }
    }
}
