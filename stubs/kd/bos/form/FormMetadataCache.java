// Stands in for the platform's FormMetadataCache: reads and keeps each form's metadata file from the classpath.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, id -> new FormConfig(id, read(id)));
    }

    private static JSONObject read(String formId) {
        try (InputStream in = FormMetadataCache.class.getResourceAsStream("/metadata/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the metadata of " + formId, e);
        }
    }
}
