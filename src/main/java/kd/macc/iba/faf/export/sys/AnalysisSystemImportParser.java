/*
 * Reads a file written by AnalysisSystemExportBuilder and saves its analysis system as a new one
 * (or what it holds into a system already saved): the system, then its dimensions and measures,
 * then its analysis models, each pointing at the new records. A reference to a record of the file
 * is resolved to the new record of the same number; any other reference to the record of that
 * entity and number here. A new system whose number already exists is refused.
 */
package kd.macc.iba.faf.export.sys;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each instance holds one parsed file, and executeSave writes it in a fixed order: the system
 * first, then its dimensions, then its measures, then its models. That order lets a reference in a
 * later record resolve to a record this import has just created. If anything fails, the failure is
 * returned in the result rather than thrown.
 */
public class AnalysisSystemImportParser {

    private static final Log logger = LogFactory.getLog(AnalysisSystemImportParser.class);

    private final JSONObject content;
    /** entity -> number -> record created by this import. */
    private final Map<String, Map<String, DynamicObject>> created = new HashMap<>();

    private AnalysisSystemImportParser(JSONObject content) {
        this.content = content;
    }

    /**
     * Reads the uploaded file at that URL.
     */
    public static AnalysisSystemImportParser create(String url) {
        // The stream is closed by try-with-resources. A missing file shows up as a null stream and
        // gets its own message.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            if (in == null) {
                throw new KDBizException(ResManager.loadKDString("导入文件不存在。", "AnalysisSystemImportParser_0", "macc-iba-formplugin"));
            }
            return parse(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException | UncheckedIOException ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("读取导入文件失败：%s", "AnalysisSystemImportParser_1",
                    "macc-iba-formplugin"), ex.getMessage()));
        }
    }

    /**
     * Parses the file's content.
     */
    public static AnalysisSystemImportParser parse(String text) {
        JSONObject json;
        try {
            // Unparseable text, a null parse result and JSON without the "anasystem" key all end
            // in the same format message, so any text that parses and has that key is accepted
            // here.
            json = JSON.parseObject(text);
        } catch (RuntimeException ex) {
            json = null;
        }
        if (json == null || !json.containsKey(AnalysisSystemExportBuilder.KEY_SYSTEM)) {
            throw new KDBizException(ResManager.loadKDString("导入文件格式错误，请使用“体系导出”生成的文件。", "AnalysisSystemImportParser_2",
                    "macc-iba-formplugin"));
        }
        return new AnalysisSystemImportParser(json);
    }

    /**
     * Saves the system and what it holds; the result says what failed.
     */
    public OperationResult executeSave() {
        return executeSave(null);
    }

    /**
     * Saves what the file's system holds into that saved system instead (null: the file's system as a new one).
     */
    public OperationResult executeSave(DynamicObject into) {
        OperationResult result = new OperationResult();
        // Every save below runs in one transaction. On any RuntimeException it is marked for
        // rollback, so a half-written system is never kept, and close in finally ends it on both
        // paths.
        TXHandle tx = TX.required();
        try {
            JSONObject systemJson = content.getJSONObject(AnalysisSystemExportBuilder.KEY_SYSTEM);
            String number = systemJson.getString("number");
            DynamicObject system = into;
            if (system != null) {
                // The target system is registered under the file's system number. Each "$ref" to
                // that number in the dimensions, measures and models then resolves to the target.
                // For example, {"$ref":"iba_anasystemsetting","number":"S01"} becomes the target,
                // whatever the target's own number is.
                created.computeIfAbsent(AnalysisSystemExportBuilder.SYSTEM_ENTITY, k -> new HashMap<>()).put(number, system);
            } else if (QueryServiceHelper.exists(AnalysisSystemExportBuilder.SYSTEM_ENTITY,
                    new QFilter[]{new QFilter("number", "=", number)})) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码为“%s”的分析体系已存在。", "AnalysisSystemImportParser_3",
                        "macc-iba-formplugin"), number));
            } else {
                system = create(AnalysisSystemExportBuilder.SYSTEM_ENTITY, systemJson);
                // create has just put the new system into the created map under its number, so the
                // record is read back from that map to be saved.
                save(AnalysisSystemExportBuilder.SYSTEM_ENTITY, new ArrayList<>(created.get(AnalysisSystemExportBuilder.SYSTEM_ENTITY).values()));
            }
            // The primary keys are reported in save order: the system, then dimensions, measures
            // and models.
            List<Object> pks = new ArrayList<>();
            pks.add(system.getPkValue());
            // Dimensions and measures must be saved before the models, because a model's
            // references to them are resolved from the created map when the model is built.
            pks.addAll(saveAll(AnalysisSystemExportBuilder.DIMENSION_ENTITY, AnalysisSystemExportBuilder.KEY_DIMENSIONS));
            pks.addAll(saveAll(AnalysisSystemExportBuilder.MEASURE_ENTITY, AnalysisSystemExportBuilder.KEY_MEASURES));
            pks.addAll(saveAll(AnalysisSystemExportBuilder.MODEL_ENTITY, AnalysisSystemExportBuilder.KEY_MODELS));
            result.setSuccess(true);
            result.setSuccessPkIds(pks);
        } catch (RuntimeException ex) {
            tx.markRollback();
            logger.error("analysis system import", ex);
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
            result.addErrorInfo(ex.getMessage());
        } finally {
            tx.close();
        }
        return result;
    }

    private List<Object> saveAll(String entity, String key) {
        // A missing array yields an empty list and no save call. Within one array, a record can
        // refer only to records built before it, because each is registered after it is filled.
        JSONArray array = content.getJSONArray(key);
        List<DynamicObject> records = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                records.add(create(entity, array.getJSONObject(i)));
            }
        }
        return save(entity, records);
    }

    private List<Object> save(String entity, List<DynamicObject> records) {
        List<Object> pks = new ArrayList<>(records.size());
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            for (DynamicObject record : records) {
                // The primary keys are read after SaveServiceHelper.save, so they are the values
                // the saved records hold.
                pks.add(record.getPkValue());
            }
        }
        return pks;
    }

    private DynamicObject create(String entity, JSONObject json) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        // Filling happens before registration, so a record's reference to its own number is
        // resolved by a database lookup and not to itself.
        fill(record, json);
        String number = json.getString("number");
        if (number != null) {
            // A record without a number is saved but cannot be the target of a reference in the
            // file.
            created.computeIfAbsent(entity, k -> new HashMap<>()).put(number, record);
        }
        return record;
    }

    private void fill(DynamicObject record, JSONObject json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONArray) {
                // A JSON array stands for an entry. The record's current rows are cleared, and one
                // new row is filled, recursively, for each element.
                DynamicObjectCollection rows = record.getDynamicObjectCollection(entry.getKey());
                rows.clear();
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.size(); i++) {
                    fill(rows.addNew(), array.getJSONObject(i));
                }
            } else {
                record.set(entry.getKey(), toValue(value));
            }
        }
    }

    private Object toValue(Object value) {
        if (!(value instanceof JSONObject)) {
            // Plain JSON values (strings, numbers, booleans) are set unchanged.
            return value;
        }
        JSONObject json = (JSONObject) value;
        // {"$date": millis} becomes a Date again.
        if (json.containsKey(AnalysisSystemExportBuilder.DATE)) {
            return new Date(json.getLongValue(AnalysisSystemExportBuilder.DATE));
        }
        if (json.containsKey(AnalysisSystemExportBuilder.REF)) {
            String entity = json.getString(AnalysisSystemExportBuilder.REF);
            String number = json.getString("number");
            Map<String, DynamicObject> ofEntity = created.get(entity);
            // A reference is resolved in this order: a record created by this import with that
            // entity and number; then an existing record found by number; then the "id" stored in
            // the file. A reference with no entity name gives null.
            if (ofEntity != null && number != null && ofEntity.containsKey(number)) {
                return ofEntity.get(number);
            }
            if (entity == null) {
                return null;
            }
            if (number != null) {
                DynamicObject found = BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("number", "=", number)});
                if (found != null) {
                    return found;
                }
            }
            Object id = json.get("id");
            // The id comes from the exporting side, so it only matches when that record exists
            // here with the same primary key.
            return id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
        }
        // Any other object is stored as its JSON text.
        return json.toJSONString();
    }
}
