// Stands in for the external industry-data (DaaS) service: serves the records of the JSON file named by the system property "daas.data.file".
package daas;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The data file is one JSON object: each key is a service path (for example "stock_list", "ind_index",
 * "report_data") and holds an array of records. A query returns the records of a path whose fields equal
 * every non-null filter value (a collection value matches any of its elements), one page at a time, as
 * {"code": "0", "total": n, "data": [...]}. An unknown path answers code "404" with no data.
 */
public class DaasClient {

    public static final String DATA_FILE_PROPERTY = "daas.data.file";

    private DaasClient() {
    }

    public static JSONObject query(String path, Map<String, Object> filters, int pageNo, int pageSize) {
        JSONObject all = load();
        JSONObject result = new JSONObject();
        JSONArray data = new JSONArray();
        JSONArray records = all.getJSONArray(path);
        if (records == null) {
            result.put("code", "404");
            result.put("msg", "unknown path: " + path);
            result.put("total", 0);
            result.put("data", data);
            return result;
        }
        JSONArray matched = new JSONArray();
        for (int i = 0; i < records.size(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (matches(record, filters)) {
                matched.add(record);
            }
        }
        int from = Math.max(pageNo, 0) * Math.max(pageSize, 1);
        int to = pageSize <= 0 ? matched.size() : Math.min(matched.size(), from + pageSize);
        for (int i = from; i < to; i++) {
            data.add(matched.get(i));
        }
        result.put("code", "0");
        result.put("total", matched.size());
        result.put("data", data);
        return result;
    }

    private static boolean matches(JSONObject record, Map<String, Object> filters) {
        if (filters == null) {
            return true;
        }
        for (Map.Entry<String, Object> filter : filters.entrySet()) {
            Object expected = filter.getValue();
            if (expected == null) {
                continue;
            }
            String actual = record.getString(filter.getKey());
            if (expected instanceof Collection) {
                boolean any = false;
                for (Object one : (Collection<?>) expected) {
                    if (String.valueOf(one).equals(actual)) {
                        any = true;
                        break;
                    }
                }
                if (!any) {
                    return false;
                }
            } else if (!String.valueOf(expected).equals(actual)) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject load() {
        String file = System.getProperty(DATA_FILE_PROPERTY);
        if (file == null || file.isEmpty()) {
            throw new IllegalStateException("DaaS data file not set: -D" + DATA_FILE_PROPERTY + "=<file>");
        }
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("DaaS data file unreadable: " + file, e);
        }
    }
}
