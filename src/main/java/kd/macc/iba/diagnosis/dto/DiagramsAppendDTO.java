/*
 * Extra parameters of a display-library chart event: the display list number, chart type, index,
 * sort order and the chart types the user may switch to. DiagramsDimEventProcessor reads it.
 */
package kd.macc.iba.diagnosis.dto;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

/**
 * 展示库图形事件的附加参数：展示清单编号（id）、图形类型、指标、排序与可切换的图形类型
 */
public class DiagramsAppendDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private String indexId;
    private JSONArray sort;
    private JSONArray types;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public JSONArray getSort() {
        return sort;
    }

    public void setSort(JSONArray sort) {
        this.sort = sort;
    }

    public JSONArray getTypes() {
        return types;
    }

    public void setTypes(JSONArray types) {
        this.types = types;
    }
}
