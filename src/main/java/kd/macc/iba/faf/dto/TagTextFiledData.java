/*
 * The payload a form hands to a value dialog and gets back from it: the keys of a shown-text field
 * (textnumber) and of its hidden value field (valuenumber), their text and value, the row they sit
 * on, free params, the caption and the operation status the dialog opens in. It travels as JSON
 * under "TagTextFiledData_json"; the dialog returns it (as the object or its JSON), or a list
 * picker returns its selected rows, and fillValue writes text and value back to the two fields.
 */
package kd.macc.iba.faf.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class TagTextFiledData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String textnumber;
    private String valuenumber;
    private String text;
    private String value;
    private String caption;
    private String status = OperationStatus.EDIT.name();
    private String entryName;
    private int rowIndex = -1;
    private Map<String, Object> params = new LinkedHashMap<>();

    public TagTextFiledData() {
    }

    public TagTextFiledData(String textnumber, String valuenumber) {
        this.textnumber = textnumber;
        this.valuenumber = valuenumber;
    }

    /**
     * Reads the current text and value of the two fields (on the current row of an entry field).
     */
    public TagTextFiledData pickValue(IDataModel model) {
        this.text = toText(model.getValue(textnumber));
        this.value = toText(model.getValue(valuenumber));
        return this;
    }

    /**
     * Reads the two fields on the current row of entryName and remembers that row for fillValue.
     */
    public TagTextFiledData pickValue(IDataModel model, String entryName) {
        this.entryName = entryName;
        this.rowIndex = model.getEntryCurrentRowIndex(entryName);
        if (rowIndex < 0) {
            return pickValue(model);
        }
        this.text = toText(model.getValue(textnumber, rowIndex));
        this.value = toText(model.getValue(valuenumber, rowIndex));
        return this;
    }

    /**
     * Writes text and value back to the two fields (on the row picked, else the current row).
     */
    public void fillValue(IDataModel model) {
        if (rowIndex >= 0) {
            model.setValue(textnumber, text, rowIndex);
            model.setValue(valuenumber, value, rowIndex);
        } else {
            model.setValue(textnumber, text);
            model.setValue(valuenumber, value);
        }
    }

    /**
     * The payload a dialog returned: the object itself, or parsed from its JSON (a Map or a
     * String); anything else (a list picker's rows) leaves this one to be filled by callBackValue.
     */
    public TagTextFiledData cast(Object returnData) {
        if (returnData instanceof TagTextFiledData) {
            return (TagTextFiledData) returnData;
        }
        if (returnData instanceof String) {
            String json = ((String) returnData).trim();
            if (json.startsWith("{")) {
                TagTextFiledData data = SerializationUtils.fromJsonString(json, TagTextFiledData.class);
                return data == null ? this : data;
            }
        } else if (returnData instanceof Map) {
            TagTextFiledData data = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(returnData),
                    TagTextFiledData.class);
            return data == null ? this : data;
        }
        return this;
    }

    /**
     * Takes over what a list picker returned: the selected rows' names as text and their ids,
     * comma separated, as value. A returned payload has already been taken over by cast.
     */
    public void callBackValue(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {
            StringBuilder texts = new StringBuilder();
            StringBuilder ids = new StringBuilder();
            for (ListSelectedRow row : (ListSelectedRowCollection) returnData) {
                if (ids.length() > 0) {
                    ids.append(',');
                    texts.append(',');
                }
                ids.append(row.getPrimaryKeyValue());
                texts.append(row.getName() != null ? row.getName() : (row.getNumber() != null ? row.getNumber() : String.valueOf(row.getPrimaryKeyValue())));
            }
            this.text = texts.toString();
            this.value = ids.toString();
        } else if (returnData instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) returnData;
            this.value = String.valueOf(dy.getPkValue());
            this.text = dy.containsProperty("name") ? dy.getString("name") : this.value;
        }
    }

    /**
     * The value parsed from JSON as clazz, null when there is none or it doesn't parse.
     */
    public <T> T getValueT(Class<T> clazz) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return SerializationUtils.fromJsonString(value, clazz);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String toText(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) obj).getPkValue());
        }
        return obj.toString();
    }

    public String getTextnumber() {
        return textnumber;
    }

    public void setTextnumber(String textnumber) {
        this.textnumber = textnumber;
    }

    public String getValuenumber() {
        return valuenumber;
    }

    public void setValuenumber(String valuenumber) {
        this.valuenumber = valuenumber;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new LinkedHashMap<>() : params;
    }
}
