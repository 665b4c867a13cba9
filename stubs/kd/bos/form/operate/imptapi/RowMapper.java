// Stands in for the platform's RowMapper: one imported row as read from the file (JSON), with the row it belongs under.
package kd.bos.form.operate.imptapi;

import com.alibaba.fastjson.JSONObject;

public class RowMapper {
    private final JSONObject sourceObj;
    private final RowMapper parent;

    public RowMapper(JSONObject sourceObj, RowMapper parent) {
        this.sourceObj = sourceObj == null ? new JSONObject() : sourceObj;
        this.parent = parent;
    }

    public JSONObject getSourceObj() {
        return sourceObj;
    }

    public RowMapper getParent() {
        return parent;
    }
}
