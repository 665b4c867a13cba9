/*
 * Parameters of a display-library chart event as the page sends them: the extra parameters and the
 * dimension filters the user chose. DiagramsDimEventProcessor parses it.
 */
package kd.macc.iba.diagnosis.dto;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

/**
 * 展示库图形事件参数：附加参数与用户选择的维度筛选
 */
public class DiagramsEventDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private DiagramsAppendDTO append;
    private JSONArray filters;

    public DiagramsAppendDTO getAppend() {
        return append;
    }

    public void setAppend(DiagramsAppendDTO append) {
        this.append = append;
    }

    public JSONArray getFilters() {
        return filters;
    }

    public void setFilters(JSONArray filters) {
        this.filters = filters;
    }
}
