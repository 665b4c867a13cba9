/*
 * Fetches data into an analysis model. Each enabled sync scheme of the model (iba_syncdataschema:
 * analysismodel, enable "1", the source entity in sourceentity and, in fieldentry, which source
 * field (sourcefield) fills which model field (modelfield, a dimension or measure number)) is
 * read for the chosen orgs and periods (or dates); its rows replace the fetched rows of those
 * orgs and periods in the model's detail table, and the summary table is rebuilt from the detail
 * rows of those orgs and periods (supplemented rows included), one row per dimension combination
 * with the measures summed. The run is recorded as a sync task (iba_taskmanagement) whose id is
 * the request id; its state is kept in the FAF cache under "IBA|" + request id ("summarySuccess",
 * "success:<note>" or "error:<message>") for the fetch page to poll.
 */
package kd.macc.iba.faf.datasync;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.faf.cache.DistributeCache;
import kd.macc.iba.faf.cache.IDataCacheModule;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.dto.DataExtractingDTO;
import kd.macc.iba.faf.enums.DataStatusEnum;
import kd.macc.iba.faf.enums.FAFCollectStatusEnum;
import kd.macc.iba.faf.enums.TimeTypeEnum;
import kd.macc.iba.faf.management.enums.TaskStatusEnum;
import kd.macc.iba.faf.management.enums.TaskTypeEnum;

public class SyncDataExecutor {

    private static final Log logger = LogFactory.getLog(SyncDataExecutor.class);

    public static final String SCHEME_ENTITY = "iba_syncdataschema";
    public static final String TASK_ENTITY = "iba_taskmanagement";
    public static final String CACHE_PREFIX = "IBA|";

    /**
     * The model's id or record, handed to ModelBusinessDynamic.create; null or 0 is turned away by
     * sync.
     */
    private final Object modelPk;
    private final DataExtractingDTO dto;
    /**
     * The id of this run's task as text; set by sync only after the task is saved, so it stays
     * null when sync returns a check code.
     */
    private String requestId;

    public SyncDataExecutor(Object modelPk, DataExtractingDTO dto) {
        this.modelPk = modelPk;
        this.dto = dto;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Checks the request and runs the fetch. "success" when it ran (its outcome is in the cache),
     * "TO_CONFIRM_YesNo" when another fetch of the model is still open and the request is not
     * forced, any other code with the reason it cannot run.
     */
    public ErrorCode sync() {
        ModelBusinessDynamic model;
        try {
            // Both a null key and one whose text is "0" count as no model chosen.
            if (modelPk == null || "0".equals(String.valueOf(modelPk))) {
                return new ErrorCode("nomodel", ResManager.loadKDString("请先录入“分析模型”。", "SyncDataExecutor_0", "macc-iba-formplugin"));
            }
            model = ModelBusinessDynamic.create(modelPk);
            model.validToUse();
        } catch (RuntimeException ex) {
            return new ErrorCode("invalid", ex.getMessage());
        }
        ErrorCode invalid = validate(model);
        if (invalid != null) {
            return invalid;
        }
        if (!dto.isForce() && hasOpenTask(model)) {
            return new ErrorCode("TO_CONFIRM_YesNo", ResManager.loadKDString("该分析模型有正在执行的取数任务，是否继续执行？",
                    "SyncDataExecutor_1", "macc-iba-formplugin"));
        }
        // The task is saved as PROCESSING before the run, so it exists for hasOpenTask of another
        // request and its id can key the cache entry and the detail rows.
        DynamicObject task = createTask(model);
        requestId = String.valueOf(task.getPkValue());
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
        try {
            int count;
            // The deletes and saves of run share this transaction; marking rollback on any
            // throwable undoes them together, so a failing scheme leaves the model's old rows in
            // place.
            try (TXHandle tx = TX.required("faf.datasync")) {
                try {
                    count = run(model);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
            // run returns -1 when no scheme is enabled: the cache then gets a success note instead
            // of summarySuccess, and fetchcount is put back to 0 below, so the task never records
            // -1.
            task.set("fetchcount", count);
            task.set("execstatus", TaskStatusEnum.SUCCESS.getCode());
            cache.put(CACHE_PREFIX + requestId, count < 0 ? "success:" + ResManager.loadKDString("分析模型没有启用的同步方案。",
                    "SyncDataExecutor_2", "macc-iba-formplugin") : "summarySuccess");
            if (count < 0) {
                task.set("fetchcount", 0);
            }
        } catch (RuntimeException ex) {
            // Only runtime exceptions are caught here; the task takes FAILED with the message, and
            // the cache gets "error:" followed by the same message.
            logger.error("faf.datasync", ex);
            task.set("execstatus", TaskStatusEnum.FAILED.getCode());
            task.set("message", ex.getMessage());
            cache.put(CACHE_PREFIX + requestId, "error:" + ex.getMessage());
        }
        // Reached on success and on a caught failure alike; this save also writes the number and
        // name set after the first save in createTask.
        task.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task});
        return new ErrorCode("success", ResManager.loadKDString("已开始执行。", "SyncDataExecutor_3", "macc-iba-formplugin"));
    }

    private ErrorCode validate(ModelBusinessDynamic model) {
        // Checks run in order and the first failing one is returned: orgs, then the date range or
        // periods, then the model's org dimension.
        if (dto.getOrgIds() == null || dto.getOrgIds().isEmpty()) {
            return new ErrorCode("noorg", ResManager.loadKDString("请选择“组织”。", "SyncDataExecutor_4", "macc-iba-formplugin"));
        }
        // Periods are required only for the PERIOD time type; a time type that is neither DATE nor
        // PERIOD needs neither dates nor periods.
        if (isByDate()) {
            // Fetching by date needs both ends of the range.
            if (dto.getStartDate() == null || dto.getEndDate() == null) {
                return new ErrorCode("nodate", ResManager.loadKDString("请选择“日期范围”。", "SyncDataExecutor_5", "macc-iba-formplugin"));
            }
        } else if (TimeTypeEnum.PERIOD.getCode().equals(dto.getTimeType())
                && (dto.getPeriodIds() == null || dto.getPeriodIds().isEmpty())) {
            return new ErrorCode("noperiod", ResManager.loadKDString("请选择“期间”。", "SyncDataExecutor_6", "macc-iba-formplugin"));
        }
        if (model.getOrgDimension() == null) {
            return new ErrorCode("noorgdim", ResManager.loadKDString("分析模型没有组织维度。", "SyncDataExecutor_7", "macc-iba-formplugin"));
        }
        return null;
    }

    private boolean isByDate() {
        return TimeTypeEnum.DATE.getCode().equals(dto.getTimeType());
    }

    private boolean hasOpenTask(ModelBusinessDynamic model) {
        QFilter filter = new QFilter("analysis_model", "=", model.getPkValue())
                .and(new QFilter("tasktype", "=", TaskTypeEnum.SYNC.getCode()))
                .and(new QFilter("execstatus", "in", new String[]{TaskStatusEnum.TODO.getCode(), TaskStatusEnum.PROCESSING.getCode()}));
        return QueryServiceHelper.exists(TASK_ENTITY, new QFilter[]{filter});
    }

    private DynamicObject createTask(ModelBusinessDynamic model) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
        task.set("tasktype", TaskTypeEnum.SYNC.getCode());
        task.set("exectype", dto.getTaskExecType());
        task.set("execstatus", TaskStatusEnum.PROCESSING.getCode());
        task.set("analysis_system", model.getAnaSystemId());
        task.set("analysis_model", model.getPkValue());
        // The whole request is stored as JSON in taskparam.
        task.set("taskparam", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(dto));
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("starttime", new Date());
        task.set("fetchcount", 0);
        // Saved first so the task has a primary key; the number and name below use it, e.g. id
        // 1234 gives number "SYNC-1234", and they reach the database only with the save at the end
        // of sync.
        SaveServiceHelper.save(new DynamicObject[]{task});
        task.set("number", "SYNC-" + task.getPkValue());
        task.set("name", String.format(ResManager.loadKDString("“%s”取数", "SyncDataExecutor_8", "macc-iba-formplugin"), model.getName()));
        return task;
    }

    /**
     * Fetches every scheme's rows and rebuilds the summary; the number of rows fetched, -1 when the
     * model has no enabled scheme.
     */
    private int run(ModelBusinessDynamic model) {
        // Only schemes with enable "1" are loaded, together with their field mapping rows.
        DynamicObject[] schemes = BusinessDataServiceHelper.load(SCHEME_ENTITY, "id,sourceentity,fieldentry.modelfield,fieldentry.sourcefield",
                new QFilter[]{new QFilter("analysismodel", "=", model.getPkValue()), new QFilter("enable", "=", "1")});
        if (schemes.length == 0) {
            // Returning before any delete leaves the model's detail and summary rows untouched
            // when no scheme is enabled.
            return -1;
        }
        String orgNumber = model.getOrgNumber();
        Dimension period = model.getPeriodDimension();
        String periodNumber = period == null ? null : period.getNumber();
        String detailTable = model.getTableNumber_d();
        // Declares the detail table's columns, so the values saved take their types.
        model.getDetailEntityType();

        // The same org and period range limits the delete below, the summary read and the summary
        // delete.
        List<QFilter> rangeFilters = rangeFilters(orgNumber, periodNumber);
        List<QFilter> deleteFilters = new ArrayList<>(rangeFilters);
        // Only fetched rows are removed: those with importbatch null, empty or one space, which is
        // the value fetch writes; rows with any other batch stay and still count in the summary.
        deleteFilters.add(new QFilter("importbatch", "is null", null).or(new QFilter("importbatch", "=", "")).or(new QFilter("importbatch", "=", " ")));
        DeleteServiceHelper.delete(detailTable, deleteFilters.toArray(new QFilter[0]));

        Set<String> modelFields = model.getAllFields(false);
        int count = 0;
        for (DynamicObject scheme : schemes) {
            // The count adds up the rows saved by every scheme.
            count += fetch(scheme, modelFields, orgNumber, periodNumber, detailTable);
        }
        // Run once after all schemes, so the summary covers every scheme's rows plus the kept
        // rows.
        summarize(model, rangeFilters);
        return count;
    }

    private List<QFilter> rangeFilters(String orgNumber, String periodNumber) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter(orgNumber, "in", dto.getOrgIds()));
        if (periodNumber != null) {
            if (isByDate()) {
                // By date the start is inclusive and the end exclusive, so a value equal to the
                // end date falls outside.
                filters.add(new QFilter(periodNumber, ">=", dto.getStartDate()));
                filters.add(new QFilter(periodNumber, "<", dto.getEndDate()));
            } else if (dto.getPeriodIds() != null && !dto.getPeriodIds().isEmpty()) {
                // By period with no periods given there is no period limit, so every period of the
                // orgs is in range.
                filters.add(new QFilter(periodNumber, "in", dto.getPeriodIds()));
            }
        }
        return filters;
    }

    /**
     * Reads one scheme's source rows of the orgs and periods and writes them as detail rows.
     */
    private int fetch(DynamicObject scheme, Set<String> modelFields, String orgNumber,
            String periodNumber, String detailTable) {
        String sourceEntity = scheme.getString("sourceentity");
        Map<String, String> fieldMap = new LinkedHashMap<>();
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("fieldentry");
        if (rows != null) {
            for (DynamicObject row : rows) {
                String modelField = row.getString("modelfield");
                String sourceField = row.getString("sourcefield");
                // A mapping row counts only if its model field is one of the model's fields and
                // its source field is not blank; a later row for the same model field replaces the
                // earlier one's source field.
                if (modelFields.contains(modelField) && StringUtils.isNotBlank(sourceField)) {
                    fieldMap.put(modelField, sourceField.trim());
                }
            }
        }
        // The exception rolls back the whole run, including schemes already fetched and the delete
        // of old rows.
        if (StringUtils.isBlank(sourceEntity) || !fieldMap.containsKey(orgNumber)) {
            throw new IllegalStateException(String.format(ResManager.loadKDString("同步方案（%s）没有设置来源单据或组织字段。",
                    "SyncDataExecutor_9", "macc-iba-formplugin"), scheme.getPkValue()));
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter(fieldMap.get(orgNumber), "in", dto.getOrgIds()));
        // The source is limited by period only when the scheme maps the period dimension;
        // otherwise it reads the orgs' rows of every period.
        if (periodNumber != null && fieldMap.containsKey(periodNumber)) {
            String sourcePeriod = fieldMap.get(periodNumber);
            if (isByDate()) {
                filters.add(new QFilter(sourcePeriod, ">=", dto.getStartDate()));
                filters.add(new QFilter(sourcePeriod, "<", dto.getEndDate()));
            } else if (dto.getPeriodIds() != null && !dto.getPeriodIds().isEmpty()) {
                filters.add(new QFilter(sourcePeriod, "in", dto.getPeriodIds()));
            }
        }
        // A set, so a source field mapped to two model fields, or one named id, is selected once.
        Set<String> select = new LinkedHashSet<>();
        select.add("id");
        select.addAll(fieldMap.values());
        DynamicObjectCollection sourceRows = QueryServiceHelper.query(sourceEntity, String.join(",", select),
                filters.toArray(new QFilter[0]));
        List<DynamicObject> details = new ArrayList<>(sourceRows.size());
        long statusSource = Long.parseLong(DataStatusEnum.SOURCE.getCode());
        for (DynamicObject source : sourceRows) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(detailTable);
            for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                // Each mapped model field takes the source value of its source field; model fields
                // with no mapping are left as the new record has them.
                detail.set(entry.getKey(), source.get(entry.getValue()));
            }
            detail.set("sourceformid", sourceEntity);
            detail.set("sourcebillid", source.get("id"));
            // The task id ties each fetched row to this run.
            detail.set("subexeclogid", Long.valueOf(requestId));
            detail.set("collectstatus", FAFCollectStatusEnum.DETAIL.getLongCode());
            detail.set("datastatus", statusSource);
            // A single space marks the row as fetched, so the next run's delete removes it.
            detail.set("importbatch", " ");
            details.add(detail);
        }
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
        return details.size();
    }

    /**
     * Rebuilds the summary rows of the orgs and periods from their detail rows.
     */
    private void summarize(ModelBusinessDynamic model, List<QFilter> rangeFilters) {
        String summaryTable = model.getTableNumber();
        // Declares the summary table's columns, so the values saved take their types.
        model.getMainEntityType();
        List<String> dimensions = new ArrayList<>();
        for (Dimension dimension : model.getDimensions()) {
            dimensions.add(dimension.getNumber());
        }
        List<String> measures = new ArrayList<>();
        for (Measure measure : model.getMeasures()) {
            measures.add(measure.getNumber());
        }
        Set<String> select = new LinkedHashSet<>(dimensions);
        select.addAll(measures);
        DynamicObjectCollection details = QueryServiceHelper.query(model.getTableNumber_d(), String.join(",", select),
                rangeFilters.toArray(new QFilter[0]));
        // Grouped by the list of dimension values; lists compare element by element, so rows equal
        // in every dimension, nulls included, share one sum array, and groups keep first-seen
        // order.
        Map<List<Object>, BigDecimal[]> groups = new LinkedHashMap<>();
        for (DynamicObject detail : details) {
            List<Object> key = new ArrayList<>(dimensions.size());
            for (String dimension : dimensions) {
                key.add(detail.get(dimension));
            }
            BigDecimal[] sums = groups.get(key);
            if (sums == null) {
                sums = new BigDecimal[measures.size()];
                groups.put(key, sums);
            }
            for (int i = 0; i < measures.size(); i++) {
                Object value = detail.get(measures.get(i));
                if (value != null) {
                    // A value that is not a BigDecimal goes through its text, so Long 5 becomes 5;
                    // non-numeric text would throw and roll the run back.
                    BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
                    // Nulls are skipped: values 10, null and 2.5 in one group sum to 12.5, and a
                    // measure null in every row of a group stays null.
                    sums[i] = sums[i] == null ? number : sums[i].add(number);
                }
            }
        }
        // The summary delete comes after reading the details and inside the run's transaction;
        // when no detail row is in range, the range is left with no summary rows.
        DeleteServiceHelper.delete(summaryTable, rangeFilters.toArray(new QFilter[0]));
        List<DynamicObject> summaries = new ArrayList<>(groups.size());
        long statusSource = Long.parseLong(DataStatusEnum.SOURCE.getCode());
        for (Map.Entry<List<Object>, BigDecimal[]> group : groups.entrySet()) {
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(summaryTable);
            for (int i = 0; i < dimensions.size(); i++) {
                summary.set(dimensions.get(i), group.getKey().get(i));
            }
            for (int i = 0; i < measures.size(); i++) {
                // A measure with no value in its group is written as zero.
                summary.set(measures.get(i), group.getValue()[i] == null ? BigDecimal.ZERO : group.getValue()[i]);
            }
            // COLLECT marks these as summary rows, the status the drill-down puts first in each
            // group.
            summary.set("collectstatus", FAFCollectStatusEnum.COLLECT.getLongCode());
            summary.set("datastatus", statusSource);
            summaries.add(summary);
        }
        if (!summaries.isEmpty()) {
            SaveServiceHelper.save(summaries.toArray(new DynamicObject[0]));
        }
    }
}
