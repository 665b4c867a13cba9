/*
 * Builds new records of an entity from rows of values: common properties (status, enable,
 * creator and times) and fixed properties put once are set on every record, then each row fills
 * the named fields and entries.
 */
package kd.macc.iba.faf.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FAFDynamicObjectTemplate extends FAFTemplate {

    private final String entityNumber;
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final List<DynamicObject> dynamicObjects = new ArrayList<>();

    private FAFDynamicObjectTemplate(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public static FAFDynamicObjectTemplate create(String entityNumber) {
        return new FAFDynamicObjectTemplate(entityNumber);
    }

    /**
     * Starts the fixed properties with the common ones of a new, audited, enabled record made by
     * the current user now.
     */
    public Props propsCommon() {
        Date now = new Date();
        Object userId = RequestContext.get() == null ? null : RequestContext.get().getCurrUserId();
        props.put("status", "C");
        props.put("enable", "1");
        props.put("creator", userId);
        props.put("modifier", userId);
        props.put("createtime", now);
        props.put("modifytime", now);
        return new Props();
    }

    /**
     * Names the fields the rows of values fill.
     */
    public FAFTemplate.Builder setFields(Object[] fields) {
        this.fields = fields == null ? new Object[0] : fields;
        return new FAFTemplate.Builder(this);
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects.toArray(new DynamicObject[0]);
    }

    @Override
    protected void addRecord(Object[] values) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        for (Map.Entry<String, Object> prop : props.entrySet()) {
            if (prop.getValue() != null) {
                dy.set(prop.getKey(), prop.getValue());
            }
        }
        for (int i = 0; i < fields.length && i < values.length; i++) {
            if (fields[i] instanceof Object[]) {
                fillEntry(dy, (Object[]) fields[i], values[i]);
            } else {
                setValue(dy, String.valueOf(fields[i]), values[i]);
            }
        }
        dynamicObjects.add(dy);
    }

    /**
     * entryFields: the entry's field names, then its key; rows: one Object[] per entry row.
     */
    private static void fillEntry(DynamicObject dy, Object[] entryFields, Object rows) {
        if (entryFields.length == 0 || !(rows instanceof Object[])) {
            return;
        }
        String entryKey = String.valueOf(entryFields[entryFields.length - 1]);
        DynamicObjectCollection entry = dy.getDynamicObjectCollection(entryKey);
        for (Object rowValues : (Object[]) rows) {
            if (!(rowValues instanceof Object[])) {
                continue;
            }
            Object[] cells = (Object[]) rowValues;
            DynamicObject row = entry.addNew();
            for (int i = 0; i < entryFields.length - 1 && i < cells.length; i++) {
                setValue(row, String.valueOf(entryFields[i]), cells[i]);
            }
        }
    }

    /**
     * A char becomes its text, the other values are set as they are.
     */
    private static void setValue(DynamicObject dy, String field, Object value) {
        dy.set(field, value instanceof Character ? String.valueOf(value) : value);
    }

    /**
     * The fixed properties every record gets.
     */
    public class Props {

        private Props() {
        }

        public Props put(String key, Object value) {
            props.put(key, value);
            return this;
        }

        public FAFDynamicObjectTemplate template() {
            return FAFDynamicObjectTemplate.this;
        }
    }
}
