/*
 * One property change, in a form that survives a JSON round trip (it is kept as the custom value
 * of a confirm box and replayed in confirmCallBack): the property name, the row, the old and the
 * new value. A base data value is kept as a map of its fields with its "id"; a multi base data
 * value as a list of such maps, one per row, with the referenced record under "fbasedataid".
 */
package kd.macc.iba.faf.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class ChangeDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int MAX_DEPTH = 2;

    private String propName;
    private int rowIndex;
    private int parentRowIndex;
    private Object oldValue;
    private Object newValue;

    public ChangeDataDTO() {
    }

    public ChangeDataDTO(PropertyChangedArgs e) {
        this(e.getProperty().getName(), e.getChangeSet());
    }

    /**
     * Takes the first change of the set (a single-field edit holds one).
     */
    public ChangeDataDTO(String propName, ChangeData[] changeSet) {
        this.propName = propName;
        if (changeSet != null && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            this.rowIndex = changeData.getRowIndex();
            this.parentRowIndex = changeData.getParentRowIndex();
            this.oldValue = toPlain(changeData.getOldValue(), 0);
            this.newValue = toPlain(changeData.getNewValue(), 0);
        }
    }

    private static Object toPlain(Object value, int depth) {
        if (value instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", dy.getPkValue());
            if (depth < MAX_DEPTH) {
                for (Map.Entry<String, Object> entry : dy.getValues().entrySet()) {
                    if (!"id".equals(entry.getKey())) {
                        map.put(entry.getKey(), toPlain(entry.getValue(), depth + 1));
                    }
                }
            }
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>(((DynamicObjectCollection) value).size());
            for (DynamicObject row : (DynamicObjectCollection) value) {
                list.add(toPlain(row, depth));
            }
            return list;
        }
        if (value != null && value.getClass().getName().startsWith("kd.bos.dataentity.entity.")) {
            return value.toString();
        }
        return value;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public void setParentRowIndex(int parentRowIndex) {
        this.parentRowIndex = parentRowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
