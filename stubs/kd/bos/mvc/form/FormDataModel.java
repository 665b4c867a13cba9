// Stands in for the platform's form data model: head values and entry rows of one DynamicObject of the form's main entity, firing property changes to its listeners.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel extends AbstractFormDataModel {
    private final String entityId;
    private MainEntityType entityType;
    private DynamicObject dataEntity;
    private boolean dataLoaded;
    private int initLevel;
    private boolean dataChanged;
    private String lastEntryKey;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();

    public FormDataModel(String entityId) {
        this.entityId = entityId;
    }

    /** The entity type a plug-in gave in getEntityType, used for new data instead of the metadata's. */
    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public void createNewData() {
        beginInit();
        try {
            dataEntity = entityType == null ? BusinessDataServiceHelper.newDynamicObject(entityId) : new DynamicObject(entityType);
            // header fields declared with a "default" in the metadata start with it
            com.alibaba.fastjson.JSONObject meta = entityId == null ? null : kd.bos.entity.EntityMetadataCache.readMetadata(entityId);
            com.alibaba.fastjson.JSONObject fields = meta == null ? null : meta.getJSONObject("fields");
            if (fields != null) {
                for (String field : fields.keySet()) {
                    Object spec = fields.get(field);
                    if (spec instanceof com.alibaba.fastjson.JSONObject && ((com.alibaba.fastjson.JSONObject) spec).containsKey("default")) {
                        dataEntity.set(field, ((com.alibaba.fastjson.JSONObject) spec).get("default"));
                    }
                }
            }
            currentRows.clear();
            dataLoaded = true;
            dataChanged = false;
        } finally {
            endInit();
        }
    }

    /** Loads the stored row of the main entity; an unknown pk leaves new data. */
    @Override
    public void load(Object pk) {
        DynamicObject loaded = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entityId);
        if (loaded == null) {
            createNewData();
            return;
        }
        dataEntity = loaded;
        currentRows.clear();
        dataLoaded = true;
        dataChanged = false;
    }

    /** Puts a given data entity in place (a runner or a list row). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.dataLoaded = dataEntity != null;
        currentRows.clear();
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored in this stub and the same object is returned either way, whereas
        // the platform's flag says whether the entry rows are to be included in the data entity.
        return getDataEntity();
    }

    @Override
    public MainEntityType getDataEntityType() {
        DynamicObjectType type = getDataEntity().getDataEntityType();
        if (type instanceof MainEntityType) {
            return (MainEntityType) type;
        }
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        DynamicObjectType type = getDataEntity().getDataEntityType();
        if (type instanceof EntityType) {
            return ((EntityType) type).findProperty(key);
        }
        return type == null ? null : type.getProperty(key);
    }

    /**
     * The entry holding a field, or null for a head field: from the entity type, else from the
     * rows already holding it; an unknown field given with a row index goes to the entry last used.
     */
    private String entryOf(String key, boolean rowGiven) {
        DynamicObjectType type = getDataEntity().getDataEntityType();
        if (type instanceof MainEntityType) {
            if (type.getProperties().get(key) != null) {
                return null;
            }
            for (Map.Entry<String, EntityType> entity : ((MainEntityType) type).getAllEntities().entrySet()) {
                if (entity.getValue() != type && (entity.getValue().getProperties().get(key) != null
                        || key.endsWith("_id") && type.getProperties().get(key.substring(0, key.length() - 3)) == null
                        && entity.getValue().getProperties().get(key.substring(0, key.length() - 3)) != null)) {
                    // an entry field, or the pk of an entry's basedata field ("<field>_id")
                    return entity.getKey();
                }
            }
        }
        if (getDataEntity().containsProperty(key)) {
            return null;
        }
        for (Map.Entry<String, Object> value : getDataEntity().getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                    if (row.containsProperty(key)) {
                        return value.getKey();
                    }
                }
            }
        }
        return rowGiven ? lastEntryKey : null;
    }

    /** The entry that holds the given entry, or null when it hangs on the head. */
    private String parentEntryOf(String entryKey) {
        DynamicObjectType type = getDataEntity().getDataEntityType();
        if (type instanceof MainEntityType) {
            EntityType entry = ((MainEntityType) type).getAllEntities().get(entryKey);
            if (entry != null && entry.getParent() != null && entry.getParent() != type
                    && !entry.getParent().getName().equals(type.getName())) {
                return entry.getParent().getName();
            }
        }
        return null;
    }

    private DynamicObjectCollection rows(String entryKey, int parentRowIndex) {
        lastEntryKey = entryKey;
        String parentKey = parentEntryOf(entryKey);
        if (parentKey == null) {
            return getDataEntity().getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parentRows = rows(parentKey, -1);
        lastEntryKey = entryKey;
        int parentRow = parentRowIndex >= 0 ? parentRowIndex : getEntryCurrentRowIndex(parentKey);
        if (parentRow < 0 || parentRow >= parentRows.size()) {
            return new DynamicObjectCollection(getDataEntity().getDataEntityType().getEntryItemType(entryKey), null);
        }
        return parentRows.get(parentRow).getDynamicObjectCollection(entryKey);
    }

    private DynamicObject row(String key, int rowIndex, int parentRowIndex) {
        String entryKey = entryOf(key, rowIndex >= 0);
        if (entryKey == null) {
            return getDataEntity();
        }
        DynamicObjectCollection rows = rows(entryKey, parentRowIndex);
        int index = rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entryKey);
        if (index < 0 || index >= rows.size()) {
            throw new IndexOutOfBoundsException("Row " + index + " of entry " + entryKey + " (" + rows.size() + " rows)");
        }
        return rows.get(index);
    }

    @Override
    public Object getValue(String key) {
        String entryKey = entryOf(key, false);
        if (entryKey == null) {
            return getDataEntity().get(key);
        }
        DynamicObjectCollection rows = rows(entryKey, -1);
        int index = getEntryCurrentRowIndex(entryKey);
        return index >= 0 && index < rows.size() ? rows.get(index).get(key) : null;
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return row(key, rowIndex, -1).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        setValue(key, value, rowIndex, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        String entryKey = entryOf(key, rowIndex >= 0);
        DynamicObject target = row(key, rowIndex, parentRowIndex);
        int index = entryKey == null ? -1 : (rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entryKey));
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newValue = target.get(key);
        if (initLevel > 0 || sameValue(oldValue, newValue)) {
            // setting the value a field already holds changes nothing
            return;
        }
        dataChanged = true;
        IDataEntityProperty property = getProperty(key);
        if (property == null) {
            property = new DynamicProperty(key, Object.class);
        }
        ChangeData change = new ChangeData(index, parentRowIndex, target, oldValue, newValue);
        firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[]{change}));
    }

    private static boolean sameValue(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return java.util.Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        if (oldValue == null || "".equals(oldValue) || oldValue instanceof DynamicObjectCollection) {
            return oldValue == null && newValue == null;
        }
        return oldValue.equals(newValue);
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.beforePropertyChanged(args);
        }
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey, -1).size();
    }

    /** Adds an empty row at index (at the end for -1) without events; returns its index. */
    private int addRow(String entryKey, int index) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int at;
        if (index < 0 || index >= rows.size()) {
            rows.addNew();
            at = rows.size() - 1;
        } else {
            rows.add(index, new DynamicObject(rows.getDynamicObjectType()));
            at = index;
        }
        currentRows.put(entryKey, at);
        dataChanged = true;
        return at;
    }

    /** Tells the listeners which rows were added to an entry. */
    private void fireAfterAddRow(String entryKey, int[] indexes) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
        }
        IDataEntityProperty entryProp = getProperty(entryKey);
        if (entryProp == null) {
            entryProp = new DynamicProperty(entryKey, DynamicObjectCollection.class);
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp, added);
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.afterAddRow(args);
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        int index = addRow(entryKey, -1);
        fireAfterAddRow(entryKey, new int[]{index});
        return index;
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        int index = addRow(entryKey, Math.max(0, rowIndex));
        fireAfterAddRow(entryKey, new int[]{index});
        return index;
    }

    /** Inserts count new rows after rowIndex (at the end when the entry is shorter). */
    @Override
    public int[] appendEntryRow(String entryKey, int rowIndex, int count) {
        int size = getEntryRowCount(entryKey);
        int start = Math.min(rowIndex + 1, size);
        int[] indexes = new int[Math.max(0, count)];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = addRow(entryKey, start + i);
        }
        fireAfterAddRow(entryKey, indexes);
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] indexes = new int[Math.max(0, count)];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = addRow(entryKey, -1);
        }
        fireAfterAddRow(entryKey, indexes);
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        int[] indexes = new int[Math.max(0, valueSetter.getCount())];
        DynamicObjectCollection rows = rows(entryKey, -1);
        List<String> fields = valueSetter.getFields();
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = addRow(entryKey, -1);
            DynamicObject row = rows.get(indexes[i]);
            for (int f = 0; f < fields.size(); f++) {
                row.set(fields.get(f), valueSetter.getValue(f, i));
            }
        }
        fireAfterAddRow(entryKey, indexes);
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        // No listener hears of the removal in this stub; the platform's model tells its change
        // listeners before and after a row is deleted (beforeDeleteRow, afterDeleteRow).
        DynamicObjectCollection rows = rows(entryKey, -1);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            dataChanged = true;
            int current = getEntryCurrentRowIndex(entryKey);
            if (current >= rows.size()) {
                currentRows.put(entryKey, rows.size() - 1);
            }
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        for (int i = rows.size() - 1; i >= 0; i--) {
            rows.remove(i);
        }
        currentRows.put(entryKey, -1);
        dataChanged = true;
    }

    @Override
    public void moveEntryRowDown(String entryKey, int rowIndex) {
        swap(entryKey, rowIndex, rowIndex + 1);
    }

    private void swap(String entryKey, int from, int to) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        if (from < 0 || to < 0 || from >= rows.size() || to >= rows.size()) {
            return;
        }
        DynamicObject row = rows.remove(from);
        rows.add(to, row);
        currentRows.put(entryKey, to);
        dataChanged = true;
    }

    /** The focused row of the entry: the last one set or created, else 0 when it has rows, else -1. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer index = currentRows.get(entryKey);
        if (index != null) {
            return index;
        }
        return rows(entryKey, -1).isEmpty() ? -1 : 0;
    }

    /** A user's click on a field's cell of a row: that row becomes the current row of the field's entry. */
    public void focusRow(String key, int rowIndex) {
        String entryKey = entryOf(key, true);
        if (entryKey != null) {
            currentRows.put(entryKey, rowIndex);
        }
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
