// Stands in for the platform's FormConfig: a form's metadata (contract 1) as read from /metadata/<number>.json.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FormConfig {
    private final String formId;
    private final JSONObject json;

    public FormConfig(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json == null ? new JSONObject() : json;
    }

    public boolean isDeclared() {
        return !json.isEmpty();
    }

    /** form | bill | basedata | list | treelist | report | entity; a form with no file is a plain form. */
    public String getKind() {
        String kind = json.getString("kind");
        return kind == null ? "form" : kind;
    }

    public String getEntityTypeId() {
        String entity = json.getString("entity");
        return entity == null ? formId : entity;
    }

    public String getBillFormId() {
        String billForm = json.getString("billForm");
        return billForm == null ? getEntityTypeId() : billForm;
    }

    public String getDataPlugin() {
        return json.getString("dataPlugin");
    }

    /** A list's main organisation field ("mainOrg"; null when not declared): its filter is the main-org filter. */
    public String getMainOrg() {
        return json.getString("mainOrg");
    }

    /** The class of what the form returns to its parent ("returns"), or null when it hands back plain values. */
    public String getReturnType() {
        return json.getString("returns");
    }

    /** A report's grid columns as its designer lays them out ("columns": key -> {type, caption, hyperlink}). */
    public JSONObject getColumns() {
        JSONObject columns = json.getJSONObject("columns");
        return columns == null ? new JSONObject() : columns;
    }

    /** Control key -> control class simple name, as the "controls" map declares. */
    public Map<String, String> getControls() {
        Map<String, String> controls = new LinkedHashMap<>();
        JSONObject map = json.getJSONObject("controls");
        if (map != null) {
            for (String key : map.keySet()) {
                controls.put(key, map.getString(key));
            }
        }
        return controls;
    }

    /** Field key -> field type of the head and of every entry, entries themselves as "entry". */
    public Map<String, String> getFieldTypes() {
        Map<String, String> types = new LinkedHashMap<>();
        collectFields(json, types);
        return types;
    }

    private static void collectFields(JSONObject node, Map<String, String> types) {
        JSONObject fields = node.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                Object type = fields.get(key);
                types.put(key, type instanceof JSONObject ? ((JSONObject) type).getString("type") : String.valueOf(type));
            }
        }
        JSONObject entries = node.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                types.put(key, "entry");
                collectFields(entries.getJSONObject(key), types);
            }
        }
    }

    /** Plug-in class names; a list takes its "listPlugins" after its "plugins". */
    public List<String> getPlugins(boolean list) {
        List<String> plugins = new ArrayList<>();
        addAll(plugins, json.getJSONArray("plugins"));
        if (list) {
            addAll(plugins, json.getJSONArray("listPlugins"));
        }
        return plugins;
    }

    /** The list plug-ins a bill or basedata declares for its list. */
    public List<String> getListPlugins() {
        List<String> plugins = new ArrayList<>();
        addAll(plugins, json.getJSONArray("listPlugins"));
        return plugins;
    }

    private static void addAll(List<String> target, JSONArray array) {
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                target.add(array.getString(i));
            }
        }
    }
}
