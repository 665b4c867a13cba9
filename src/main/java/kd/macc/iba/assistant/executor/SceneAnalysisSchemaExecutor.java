/*
 * Runs the scene-analysis schemes (iba_sceneanalysis) that are enabled for a bill's entity and
 * scene type, for the assistant's floating layer (IBAFloatLayerFormPlugin). For each light-analysis
 * data table of a scheme it turns the field mapping into equality filters on the bill's values and
 * adds the scheme's own filters; a missing scheme or bill is reported through the result code.
 */
package kd.macc.iba.assistant.executor;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.assistant.model.ResultCode;
import kd.macc.iba.assistant.model.mservice.ExecuteSchemaResult;
import kd.macc.iba.assistant.qing.filter.FilterItem;
import kd.macc.iba.scene.model.DataFilter;
import kd.macc.iba.scene.model.FieldMap;

/**
 * 场景分析方案执行：取单据所属实体的启用方案（iba_sceneanalysis：entitynumber、scenetype、enable、themeid、
 * datafilter_tag 为 DataFilter 列表的 JSON），把每个轻分析数据表的字段映射用单据的字段值代入为等于条件，
 * 与方案配置的过滤条件一起给出
 */
public class SceneAnalysisSchemaExecutor {

    private static final Log logger = LogFactory.getLog(SceneAnalysisSchemaExecutor.class);

    public static final String SCHEMA_ENTITY = "iba_sceneanalysis";

    private final String entityNumber;
    private final String billId;
    private final String sceneType;

    public SceneAnalysisSchemaExecutor(String entityNumber, String billId, String sceneType) {
        this.entityNumber = entityNumber;
        this.billId = billId;
        this.sceneType = sceneType;
    }

    /**
     * Returns early with NOSCHEMA when the entity is empty or no enabled scheme matches, and with
     * NODATA when the bill id is empty or the bill cannot be loaded; only after both checks pass
     * is each scheme turned into a result map, and the code becomes SUCCESS.
     */
    public ExecuteSchemaResult execSchemas() {
        ExecuteSchemaResult result = new ExecuteSchemaResult();
        if (StringUtils.isEmpty(entityNumber)) {
            result.setResult(ResultCode.NOSCHEMA);
            return result;
        }
        // Loads only the schemes for this entity and scene type whose enable flag is "1", sorted
        // by number so the result lists them in that order.
        DynamicObject[] schemas = BusinessDataServiceHelper.load(SCHEMA_ENTITY,
                "id,number,name,entitynumber,scenetype,enable,themeid,datafilter_tag",
                new QFilter[]{new QFilter("entitynumber", "=", entityNumber), new QFilter("enable", "=", "1"),
                        new QFilter("scenetype", "=", sceneType)}, "number");
        if (schemas.length == 0) {
            result.setResult(ResultCode.NOSCHEMA);
            return result;
        }
        // The scheme check comes first, so an entity with no schemes reports NOSCHEMA even when
        // the bill is missing.
        DynamicObject bill = StringUtils.isEmpty(billId) ? null : loadBill();
        if (bill == null) {
            result.setResult(ResultCode.NODATA);
            return result;
        }
        for (DynamicObject schema : schemas) {
            // A LinkedHashMap keeps the keys in insertion order for the caller.
            Map<String, Object> schemaResult = new LinkedHashMap<>(8);
            schemaResult.put("id", schema.getPkValue());
            schemaResult.put("number", schema.getString("number"));
            schemaResult.put("name", schema.getString("name"));
            schemaResult.put("themeId", schema.getString("themeid"));
            List<Map<String, Object>> tables = new ArrayList<>(4);
            String dataFilterTag = schema.getString("datafilter_tag");
            // A blank datafilter_tag gives an empty list, so the scheme is still returned, with no
            // data tables.
            List<DataFilter> dataFilters = StringUtils.isEmpty(dataFilterTag) ? new ArrayList<>(0)
                    : JSON.parseArray(dataFilterTag, DataFilter.class);
            for (DataFilter dataFilter : dataFilters) {
                tables.add(buildTable(dataFilter, bill));
            }
            schemaResult.put("dataFilters", tables);
            result.getSchemas().add(schemaResult);
        }
        result.setResult(ResultCode.SUCCESS);
        return result;
    }

    private DynamicObject loadBill() {
        // An id made only of digits, with an optional leading minus, becomes a Long primary key
        // ("123" gives 123L); any other id, such as "a1", is passed on as a String.
        Object pk = billId.matches("-?\\d+") ? Long.parseLong(billId) : billId;
        try {
            return BusinessDataServiceHelper.loadSingle(pk, entityNumber);
        } catch (Exception e) {
            logger.error("load bill failed: " + entityNumber + " " + billId, e);
            return null;
        }
    }

    /**
     * Each field mapping becomes a one-value "=" filter on the Qing field, using the bill's value.
     * The scheme's own filter items are appended after these mapped filters.
     */
    private Map<String, Object> buildTable(DataFilter dataFilter, DynamicObject bill) {
        List<FilterItem> items = new ArrayList<>(8);
        if (dataFilter.getFieldMap() != null) {
            for (FieldMap fieldMap : dataFilter.getFieldMap()) {
                FilterItem item = new FilterItem();
                item.setProperty(fieldMap.getQingField());
                item.setCompareType("=");
                List<Object> values = new ArrayList<>(1);
                // The value may be null when the bill field is blank or its path cannot be
                // followed; it is still added as the filter value.
                values.add(billValue(bill, fieldMap.getBillField()));
                item.setValues(values);
                items.add(item);
            }
        }
        if (dataFilter.getFilterItems() != null) {
            items.addAll(dataFilter.getFilterItems());
        }
        Map<String, Object> table = new LinkedHashMap<>(4);
        table.put("qingDataTable", dataFilter.getQingDataTable());
        table.put("qingDataTableName", dataFilter.getQingDataTableName());
        table.put("parentTableName", dataFilter.getParentTableName());
        table.put("filterItems", items);
        return table;
    }

    /**
     * 单据字段值，基础资料取主键；字段可为 a.b 形式
     */
    private static Object billValue(DynamicObject bill, String field) {
        // Follows a dotted path one property at a time. For "material.group", it reads material
        // from the bill and then group from that object; if group is a DynamicObject, its primary
        // key is returned.
        if (StringUtils.isEmpty(field)) {
            return null;
        }
        Object value = bill;
        for (String part : field.split("\\.")) {
            // The walk stops with null when an earlier step is not a DynamicObject, for example a
            // plain value or null.
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject current = (DynamicObject) value;
            // A property the object does not have yields null instead of an error.
            value = current.containsProperty(part) ? current.get(part) : null;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
