// Stands in for the platform's EntityMetadataCache: entity types built from the metadata files (/metadata/<number>.json).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.RefProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The metadata file of a form or entity, or null when there is none. */
    public static JSONObject readMetadata(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        // Metadata here comes from JSON files under /metadata on the classpath, unlike the
        // platform, which loads form and entity metadata from its own metadata store.
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata " + number, e);
        }
    }

    /** The main entity type of an entity (or of a form's entity); untyped when it has no file. */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = build(number);
            TYPES.put(number, type);
        }
        return type;
    }

    /** Forgets the types of entities with no metadata file: the data loaded next declares them anew. */
    public static void clearTypesWithoutFile() {
        TYPES.keySet().removeIf(number -> EntityMetadataCache.class.getResource("/metadata/" + number + ".json") == null);
    }

    /** A copy of the type holding only the given properties (and the primary key). */
    public static DynamicObjectType getSubDataEntityType(String number, Collection<String> properties) {
        MainEntityType full = getDataEntityType(number);
        try {
            MainEntityType sub = (MainEntityType) full.clone();
            sub.getProperties().clear();
            for (IDataEntityProperty prop : full.getProperties()) {
                if ("id".equals(prop.getName()) || properties.contains(prop.getName())) {
                    DynamicProperty copy = (DynamicProperty) prop.clone();
                    copy.setParent(sub);
                    sub.getProperties().add(copy);
                }
            }
            return sub;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(String number) {
        JSONObject meta = readMetadata(number);
        if (meta != null) {
            String entity = meta.getString("entity");
            if (entity != null && !entity.equals(number)) {
                JSONObject entityMeta = readMetadata(entity);
                if (entityMeta != null) {
                    meta = entityMeta;
                }
            }
        }
        if (meta == null) {
            return new MainEntityType(number);
        }
        String entityNumber = meta.getString("entity") != null ? meta.getString("entity") : number;
        String kind = meta.getString("kind");
        boolean basedata = "basedata".equals(kind) || "treelist".equals(kind);
        MainEntityType type = basedata ? new BasedataEntityType(entityNumber) : new MainEntityType(entityNumber);
        if (meta.getString("name") != null) {
            type.setDisplayName(new LocaleString(meta.getString("name")));
        }
        if (!basedata && meta.getJSONObject("fields") == null && meta.getJSONObject("entries") == null) {
            // a file that declares no fields leaves the entity untyped
            return type;
        }
        fill(type, meta);
        if (basedata) {
            for (String key : new String[]{"number", "name"}) {
                if (type.getDeclaredProperty(key) == null) {
                    TextProp text = new TextProp();
                    text.setName(key);
                    type.addProperty(text);
                }
            }
        }
        return type;
    }

    private static void fill(EntityType type, JSONObject meta) {
        LongProp id = new LongProp();
        id.setName("id");
        type.addProperty(id);
        if (type instanceof EntryType) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            type.addProperty(seq);
        }
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                if (type.getDeclaredProperty(key) != null) {
                    continue;
                }
                Object spec = fields.get(key);
                JSONObject options = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                String fieldType = spec instanceof JSONObject ? options.getString("type") : String.valueOf(spec);
                type.addProperty(createField(key, fieldType, options));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntryType itemType = new EntryType(key);
                itemType.setParent(type);
                fill(itemType, entries.getJSONObject(key));
                type.addProperty(new EntryProp(key, itemType));
            }
        }
    }

    private static DynamicProperty createField(String key, String fieldType, JSONObject options) {
        FieldProp prop;
        String entity = options.getString("entity");
        switch (fieldType == null ? "text" : fieldType) {
            case "integer":
                prop = new IntegerProp();
                break;
            case "long":
                prop = new LongProp();
                break;
            case "decimal":
                prop = new DecimalProp();
                if (options.containsKey("scale")) {
                    ((DecimalProp) prop).setScale(options.getIntValue("scale"));
                }
                break;
            case "boolean":
                prop = new BooleanProp();
                break;
            case "date":
                prop = new DateProp();
                break;
            case "datetime":
                prop = new DateTimeProp();
                break;
            case "combo":
            case "mulcombo":
                ComboProp combo = "combo".equals(fieldType) ? new ComboProp() : new MulComboProp();
                JSONArray items = options.getJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        combo.getComboItems().add(new ValueMapItem(null, item.getString("value"),
                                new LocaleString(item.getString("caption"))));
                    }
                }
                prop = combo;
                break;
            case "basedata":
            case "ref":
            case "group":
                BasedataProp ref = "group".equals(fieldType) ? new GroupProp()
                        : "ref".equals(fieldType) ? new RefProp() : new BasedataProp();
                ref.setBaseEntityId(entity);
                prop = ref;
                break;
            case "mulbasedata":
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(entity);
                prop = mul;
                break;
            case "itemclasstype":
                prop = new ItemClassTypeProp();
                break;
            case "mltext":
                TextProp multiLang = new TextProp();
                multiLang.setMultiLang(true);
                prop = multiLang;
                break;
            default:
                prop = new TextProp();
                break;
        }
        prop.setName(key);
        String caption = options.getString("name") != null ? options.getString("name") : options.getString("caption");
        if (caption != null) {
            prop.setDisplayName(new LocaleString(caption));
        }
        prop.setMustInput(options.getBooleanValue("mustInput"));
        return prop;
    }
}
