/*
 * Writes an analysis system to a file that AnalysisSystemImportParser reads back: one JSON
 * document holding the system record (iba_anasystemsetting), its dimensions (iba_dimension), its
 * measures (iba_measure) and its analysis models (iba_analysismodel, without their data tables).
 * Each record is kept as its fields; a reference to another record (also the system, dimension
 * and measure fields when they hold a bare id) as {"$ref": entity, "number": its number}, so the import can find it again, entries as arrays of rows, dates as {"$date":
 * millis}.
 */
package kd.macc.iba.faf.export.sys;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AnalysisSystemExportBuilder {

    /** Format version of the file. */
    public static final String VERSION = "1";
    public static final String KEY_VERSION = "version";
    public static final String KEY_SYSTEM = "anasystem";
    public static final String KEY_DIMENSIONS = "dimensions";
    public static final String KEY_MEASURES = "measures";
    public static final String KEY_MODELS = "models";
    public static final String REF = "$ref";
    public static final String DATE = "$date";

    static final String SYSTEM_ENTITY = "iba_anasystemsetting";
    static final String DIMENSION_ENTITY = "iba_dimension";
    static final String MEASURE_ENTITY = "iba_measure";
    static final String MODEL_ENTITY = "iba_analysismodel";
    /** Fields of a model that describe its data tables, which the other side creates anew. */
    static final String[] MODEL_TABLE_FIELDS = {"tablenumberview", "tablenameview", "tablenumber_d"};

    /** Fields that refer to the records of the file, with the entity they refer to. */
    private static final Map<String, String> REFERENCE_FIELDS = new HashMap<>();

    static {
        REFERENCE_FIELDS.put("system", SYSTEM_ENTITY);
        REFERENCE_FIELDS.put("analysis_system", SYSTEM_ENTITY);
        REFERENCE_FIELDS.put("dimension", DIMENSION_ENTITY);
        REFERENCE_FIELDS.put("measure", MEASURE_ENTITY);
    }

    private final Object anaSystemPk;
    private DynamicObject anaSystem;

    public AnalysisSystemExportBuilder(Object anaSystemPk) {
        this.anaSystemPk = anaSystemPk;
    }

    private DynamicObject getAnaSystem() {
        if (anaSystem == null) {
            anaSystem = anaSystemPk == null ? null : BusinessDataServiceHelper.loadSingle(anaSystemPk, SYSTEM_ENTITY);
            if (anaSystem == null) {
                throw new KDBizException(ResManager.loadKDString("分析体系不存在，可能已被删除。", "AnalysisSystemExportBuilder_0",
                        "macc-iba-formplugin"));
            }
        }
        return anaSystem;
    }

    /**
     * The file name: the system's number and the export time, ".json".
     */
    public String getExportFileName() {
        return getAnaSystem().getString("number") + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".json";
    }

    /**
     * The file's content.
     */
    public String build() {
        DynamicObject system = getAnaSystem();
        JSONObject root = new JSONObject(true);
        root.put(KEY_VERSION, VERSION);
        root.put(KEY_SYSTEM, toJson(system, 0));
        root.put(KEY_DIMENSIONS, toJsonArray(DIMENSION_ENTITY, "system", system.getPkValue()));
        root.put(KEY_MEASURES, toJsonArray(MEASURE_ENTITY, "system", system.getPkValue()));
        JSONArray models = toJsonArray(MODEL_ENTITY, "analysis_system", system.getPkValue());
        for (int i = 0; i < models.size(); i++) {
            for (String field : MODEL_TABLE_FIELDS) {
                models.getJSONObject(i).remove(field);
            }
        }
        root.put(KEY_MODELS, models);
        return JSON.toJSONString(root, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    private JSONArray toJsonArray(String entity, String systemField, Object systemPk) {
        DynamicObject[] records = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(systemField, "=", systemPk)}, "id");
        JSONArray array = new JSONArray();
        for (DynamicObject record : records) {
            DynamicObject full = BusinessDataServiceHelper.loadSingle(record.getPkValue(), entity);
            array.add(toJson(full == null ? record : full, 0));
        }
        return array;
    }

    private JSONObject toJson(DynamicObject dy, int depth) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> entry : dy.getValues().entrySet()) {
            String key = entry.getKey();
            if ("id".equals(key) || key.endsWith("_id") || "pid".equals(key)) {
                continue;
            }
            Object value = entry.getValue();
            String refEntity = REFERENCE_FIELDS.get(key);
            if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
                value = BusinessDataServiceHelper.loadSingleFromCache(value, refEntity);
            }
            value = toJsonValue(value, depth);
            if (value != null) {
                json.put(key, value);
            }
        }
        return json;
    }

    private Object toJsonValue(Object value, int depth) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toJson(row, depth + 1));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            JSONObject json = new JSONObject(true);
            json.put(REF, ref.getDataEntityType() == null ? null : ref.getDataEntityType().getName());
            json.put("number", ref.containsProperty("number") ? ref.getString("number") : null);
            json.put("id", ref.getPkValue());
            return json;
        }
        if (value instanceof Date) {
            JSONObject json = new JSONObject();
            json.put(DATE, ((Date) value).getTime());
            return json;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String || value instanceof BigDecimal) {
            return value;
        }
        return value.toString();
    }
}
