/*
 * The query a data service (iba_dataservice) stands for: its source ("0" analysis model, "1"
 * fasindex, "2" index model), the model or index, the entity to read, the chosen fields with their
 * display names and changed types, grouping and aggregates, sorting and the filter. The edit form
 * builds it from the page, the list from the saved record; it travels Base64-serialized to the
 * preview report (iba_dataservicepreview), which runs it through DataServiceQueryHelper.
 */
package kd.macc.iba.dataservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.enums.DataServiceTypeEnum;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;

public class DataServiceQueryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dataServiceId;
    private Long modelOrIndexId;
    /**
     * Set only for source "1" when the fasindex is of category "0" and has a model; otherwise
     * null.
     */
    private Long fasModelId;
    private Long systemId;
    private String dataSource;
    private String entityNumber;
    /**
     * Entry_field rows in order, skipping those with a blank field number. This list is the
     * query's columns when there is no grouping.
     */
    private List<String> fieldNumberList = new ArrayList<>();
    /**
     * Field number -> header: the display name, or the field name when the display name is blank.
     */
    private Map<String, String> fieldNameMap = new LinkedHashMap<>();
    /**
     * Holds only the fields whose chosen data type differs from their original type.
     */
    private Map<String, DataServiceTypeEnum> changeFieldTypeMap = new LinkedHashMap<>();
    private final List<String> groupByFieldList = new ArrayList<>();
    private final Map<String, String> aggregateMap = new LinkedHashMap<>();
    /**
     * Group and aggregate fields together, in entry_group order. When it is non-empty, it replaces
     * fieldNumberList as the set of fields used for fieldEntityIdSet.
     */
    private final List<String> groupAndAggregateFieldList = new ArrayList<>();
    private final List<String> orderByList = new ArrayList<>();
    private QFilter qFilter;
    /**
     * The distinct parts before the first dot of dotted field keys, such as "org" from "org.name",
     * in first-seen order.
     */
    private Set<String> fieldEntityIdSet = new LinkedHashSet<>();
    private Map<String, Object> mixParams;

    /**
     * 校验数据服务选择的模型表是否存在：来源"1"选了指标即可，"0"、"2"需模型的表视图
     */
    public static boolean validateModelTable(DynamicObject dataService, IFormView view) {
        String dataSource = dataService.getString("datasource");
        String tableNumberView = "";
        // modelField picks the F7 field that matches the source, so the check reads the model,
        // index or index model that was actually chosen.
        DynamicObject model = dataService.getDynamicObject(modelField(dataSource));
        if (model == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择“模型/指标”。", "FAFDataServiceEdit_32", "macc-iba-formplugin"));
            return false;
        }
        if ("0".equals(dataSource)) {
            tableNumberView = BusinessDynamicObjectFactory.createDataSyncModel(model.getPkValue()).getModeldesigner().getTableNumberView();
        } else if ("1".equals(dataSource)) {
            return true;
        } else if ("2".equals(dataSource)) {
            tableNumberView = model.getString("tablenumberview");
        }
        // Any source other than "0", "1" or "2" leaves tableNumberView empty and fails here with
        // the same tip.
        if (StringUtils.isBlank(tableNumberView)) {
            view.showTipNotification(ResManager.loadKDString("数据服务的分析模型/指标模型不存在。", "FAFDataServiceEdit_36", "macc-iba-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 由保存的数据服务构建查询对象，与编辑界面的构建规则一致
     */
    public static DataServiceQueryDTO buildDataServiceQueryDTO(DynamicObject dataService) {
        DataServiceQueryDTO dto = new DataServiceQueryDTO();
        dto.setDataServiceId(dataService.getLong("id"));
        String dataSource = dataService.getString("datasource");
        dto.setDataSource(dataSource);
        DynamicObject model = dataService.getDynamicObject(modelField(dataSource));
        String entityNumber = "";
        // With no model chosen, entityNumber stays "" and systemId stays null, and the filter step
        // below is skipped.
        if (model != null) {
            dto.setModelOrIndexId(model.getLong("id"));
            if ("0".equals(dataSource)) {
                kd.macc.iba.faf.datasync.exec.data.DataSyncModel syncModel = BusinessDynamicObjectFactory.createDataSyncModel(model.getPkValue());
                entityNumber = syncModel.getModeldesigner().getTableNumberView();
                dto.setSystemId(syncModel.getSystemId());
            } else if ("1".equals(dataSource)) {
                DynamicObject fasIndex = BusinessDataServiceHelper.loadSingleFromCache(model.getPkValue(), "iba_fasindex");
                // Only a category "0" fasindex with a model reads from that model's table view.
                // Any other fasindex leaves entityNumber "" but still sets the system.
                if ("0".equals(fasIndex.getString("category")) && fasIndex.getDynamicObject("model") != null) {
                    long modelId = fasIndex.getLong("model.id");
                    entityNumber = BusinessDynamicObjectFactory.createDataSyncModel(modelId).getModeldesigner().getTableNumberView();
                    dto.setFasModelId(modelId);
                }
                dto.setSystemId(fasIndex.getLong("system.id"));
            } else if ("2".equals(dataSource)) {
                entityNumber = model.getString("tablenumberview");
                dto.setSystemId(model.getLong("system.id"));
            }
        }
        dto.setEntityNumber(entityNumber);
        for (DynamicObject row : dataService.getDynamicObjectCollection("entry_field")) {
            String fieldNumber = row.getString("fieldnumber");
            if (StringUtils.isBlank(fieldNumber)) {
                continue;
            }
            dto.fieldNumberList.add(fieldNumber);
            // The header falls back to the field name when the display name is blank.
            dto.fieldNameMap.put(fieldNumber, StringUtils.isBlank(row.getString("displayname")) ? row.getString("fieldname") : row.getString("displayname"));
            String dataType = row.getString("datatype");
            // A null datatype adds nothing. An unchanged type is left out, so only real type
            // changes reach the query.
            if (dataType != null && !dataType.equals(row.getString("originaldatatype"))) {
                dto.changeFieldTypeMap.put(fieldNumber, DataServiceTypeEnum.getEnumByCode(dataType));
            }
        }
        for (DynamicObject row : dataService.getDynamicObjectCollection("entry_group")) {
            String groupField = row.getString("groupfield");
            if (StringUtils.isNotBlank(groupField)) {
                // Effect "0" groups and effect "1" aggregates. A row with any other effect is
                // still added to the combined list below, though it is neither grouped nor
                // aggregated.
                if ("0".equals(row.getString("effect"))) {
                    dto.addGroupByField(groupField);
                } else if ("1".equals(row.getString("effect"))) {
                    dto.addAggregate(groupField, row.getString("aggregatetype"));
                }
                dto.addGroupAndAggregateFieldList(groupField);
            }
        }
        for (DynamicObject row : dataService.getDynamicObjectCollection("entry_sort")) {
            // Sort rows go through addSort, which drops blank fields and keeps the row order.
            dto.addSort(row.getString("sortfield"), row.getString("sort"));
        }
        String filterJson = dataService.getString("filtercondition_tag");
        // A filter is built only for sources "0" and "2", and only when a saved condition and a
        // table view both exist. Source "1" never gets a qFilter.
        if (("0".equals(dataSource) || "2".equals(dataSource)) && StringUtils.isNotBlank(filterJson) && StringUtils.isNotBlank(entityNumber)) {
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber),
                    SerializationUtils.fromJsonString(filterJson, FilterCondition.class));
            builder.buildFilter(false);
            dto.setqFilter(builder.getQFilter());
        }
        // For example, fields ["org.name","amount"] with no group rows give {"org"}. Group rows
        // ["dept.name","org.name","amount"] give {"dept","org"}.
        List<String> entityFields = dto.groupAndAggregateFieldList.isEmpty() ? dto.fieldNumberList : dto.groupAndAggregateFieldList;
        dto.setFieldEntityIdSet(entityFields.stream().filter(x -> x.contains(".")).map(x -> x.substring(0, x.indexOf(".")))
                .collect(Collectors.toCollection(LinkedHashSet::new)));
        return dto;
    }

    private static String modelField(String dataSource) {
        // Any value other than "1" or "2", null included, falls back to analysismodel.
        return "1".equals(dataSource) ? "fasindex" : ("2".equals(dataSource) ? "indexmodel" : "analysismodel");
    }

    public void addGroupByField(String field) {
        groupByFieldList.add(field);
    }

    public void addAggregate(String field, String aggregateType) {
        aggregateMap.put(field, aggregateType);
    }

    public void addGroupAndAggregateFieldList(String field) {
        groupAndAggregateFieldList.add(field);
    }

    /**
     * 排序行按顺序加入，空字段跳过；"desc" 为降序，其余为升序
     */
    public void addSort(String field, String sort) {
        if (StringUtils.isNotBlank(field)) {
            // For example, ("amount","DESC") gives "amount desc", while a null or any other sort
            // gives "amount asc".
            orderByList.add(field + ("desc".equalsIgnoreCase(sort) ? " desc" : " asc"));
        }
    }

    /**
     * 排序串，如 "org.name asc,amount desc"；没有排序时为 null
     */
    public String getOrderBys() {
        // The clauses are joined in the order they were added, so the first sort row is the
        // primary sort key.
        return orderByList.isEmpty() ? null : String.join(",", orderByList);
    }

    public List<String> getGroupByFieldList() {
        return groupByFieldList;
    }

    public Map<String, String> getAggregateMap() {
        return aggregateMap;
    }

    public List<String> getGroupAndAggregateFieldList() {
        return groupAndAggregateFieldList;
    }

    public void setDataServiceId(Long dataServiceId) {
        this.dataServiceId = dataServiceId;
    }

    public Long getModelOrIndexId() {
        return modelOrIndexId;
    }

    public void setModelOrIndexId(Long modelOrIndexId) {
        this.modelOrIndexId = modelOrIndexId;
    }

    public void setFasModelId(Long fasModelId) {
        this.fasModelId = fasModelId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getFieldNumberList() {
        return fieldNumberList;
    }

    public void setFieldNumberList(List<String> fieldNumberList) {
        this.fieldNumberList = fieldNumberList;
    }

    public Map<String, String> getFieldNameMap() {
        return fieldNameMap;
    }

    public void setFieldNameMap(Map<String, String> fieldNameMap) {
        this.fieldNameMap = fieldNameMap;
    }

    public Map<String, DataServiceTypeEnum> getChangeFieldTypeMap() {
        return changeFieldTypeMap;
    }

    public void setChangeFieldTypeMap(Map<String, DataServiceTypeEnum> changeFieldTypeMap) {
        this.changeFieldTypeMap = changeFieldTypeMap;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public Set<String> getFieldEntityIdSet() {
        return fieldEntityIdSet;
    }

    public void setFieldEntityIdSet(Set<String> fieldEntityIdSet) {
        this.fieldEntityIdSet = fieldEntityIdSet;
    }

    public Map<String, Object> getMixParams() {
        return mixParams;
    }

    public void setMixParams(Map<String, Object> mixParams) {
        this.mixParams = mixParams;
    }
}
