// Stands in for the platform's JSONUtils: JSON text to and from objects, through fastjson.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value);
        } catch (JSONException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }
}
