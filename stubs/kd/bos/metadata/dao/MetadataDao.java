// Stands in for the platform's MetadataDao: reads form and entity metadata from the metadata files (/metadata/<number>.json on the classpath).
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    /** "category:number" -> id, and id -> "category:number"; ids are handed out on first use. */
    private static final Map<String, Long> IDS = new ConcurrentHashMap<>();
    private static final Map<Long, String> NUMBERS = new ConcurrentHashMap<>();

    private MetadataDao() {
    }

    /** The id of a form or entity number (a form and its entity of the same number have different ids). */
    public static synchronized Long getIdByNumber(String number, MetaCategory category) {
        String key = category.name() + ":" + number;
        Long id = IDS.get(key);
        if (id == null) {
            id = (long) (IDS.size() + 1);
            IDS.put(key, id);
            NUMBERS.put(id, key);
        }
        return id;
    }

    public static String getNumberById(Object id) {
        String key = NUMBERS.get(Long.valueOf(String.valueOf(id)));
        return key == null ? null : key.substring(key.indexOf(':') + 1);
    }

    /**
     * The metadata of that id: a FormMetadata (entity from "entity", default its number) or an
     * EntityMetadata. A number with no metadata file reads as metadata named by its number.
     */
    public static AbstractMetadata readRuntimeMeta(Object id, MetaCategory category) {
        String number = getNumberById(id);
        if (number == null) {
            return null;
        }
        JSONObject file = readFile(number);
        String name = file == null || file.getString("name") == null ? number : file.getString("name");
        AbstractMetadata meta;
        if (category == MetaCategory.Form) {
            FormMetadata form = new FormMetadata();
            String entity = file == null || file.getString("entity") == null ? number : file.getString("entity");
            form.setEntityId(getIdByNumber(entity, MetaCategory.Entity));
            form.setKind(file == null ? "form" : file.getString("kind"));
            meta = form;
        } else {
            meta = new EntityMetadata();
        }
        meta.setId(Long.valueOf(String.valueOf(id)));
        meta.setKey(number);
        meta.setName(new LocaleString(name));
        return meta;
    }

    /** The metadata file of a number, or null when there is none. */
    private static JSONObject readFile(String number) {
        try (InputStream in = MetadataDao.class.getResourceAsStream("/metadata/" + number + ".json")) {
            return in == null ? null : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
