/*
 * Adds columns to an entry grid of a form at run time: each column is a field layout (shown to
 * the client and registered as a control of the view) and a property of the entry (added to a
 * copy of the form's entity type), so the added columns are edited and saved like designed ones.
 */
package kd.macc.iba.faf.bservice.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;

public class DynamicEntryApBuilder {

    private final IFormView view;
    private final String entryKey;
    /** key -> layout of the added column */
    private final Map<String, EntryFieldAp> aps = new LinkedHashMap<>();
    /** key -> entry property of the added column */
    private final Map<String, DynamicProperty> props = new LinkedHashMap<>();

    public DynamicEntryApBuilder(IFormView view, String entryKey) {
        this.view = view;
        this.entryKey = entryKey;
    }

    /**
     * Adds a combo column with the given choices.
     */
    public EntryFieldAp addComboField(String key, LocaleString caption, List<ComboItem> items) {
        ComboField field = new ComboField();
        field.setKey(key);
        field.setName(caption);
        field.setItems(items);
        List<ValueMapItem> valueItems = new ArrayList<>(items.size());
        for (ComboItem item : items) {
            valueItems.add(new ValueMapItem("", item.getValue(), item.getCaption()));
        }
        ComboProp property = new ComboProp();
        property.setName(key);
        property.setDisplayName(caption);
        property.setComboItems(valueItems);
        return add(key, caption, field, property);
    }

    /**
     * Adds a text column.
     */
    public EntryFieldAp addTextField(String key, LocaleString caption) {
        TextField field = new TextField();
        field.setKey(key);
        field.setName(caption);
        TextProp property = new TextProp();
        property.setName(key);
        property.setDisplayName(caption);
        return add(key, caption, field, property);
    }

    /**
     * Adds a column that refers to a row of the given basedata entity.
     */
    public EntryFieldAp addBasedataField(String key, LocaleString caption, String baseEntityId) {
        BasedataField field = new BasedataField();
        field.setKey(key);
        field.setName(caption);
        field.setBaseEntityId(baseEntityId);
        BasedataProp property = new BasedataProp();
        property.setName(key);
        property.setDisplayName(caption);
        property.setBaseEntityId(baseEntityId);
        return add(key, caption, field, property);
    }

    /**
     * Adds the column of a dimension.
     */
    public EntryFieldAp addField(DimensionDynamicField dynamicField) {
        return add(dynamicField.getKey(), dynamicField.getCaption(), dynamicField.createField(), dynamicField.createProperty());
    }

    private EntryFieldAp add(String key, LocaleString caption, kd.bos.metadata.entity.commonfield.Field field,
            DynamicProperty property) {
        EntryFieldAp ap = new EntryFieldAp();
        ap.setKey(key);
        ap.setName(caption);
        ap.setWidth(new LocaleString("150px"));
        ap.setFireUpdEvt(true);
        ap.setField(field);
        aps.put(key, ap);
        props.put(key, property);
        return ap;
    }

    /**
     * Sends the added columns to the entry grid and registers their editors with the view.
     */
    public void initialize() {
        if (aps.isEmpty()) {
            return;
        }
        List<Map<String, Object>> columns = new ArrayList<>(aps.size());
        List<Control> controls = new ArrayList<>(aps.size());
        for (EntryFieldAp ap : aps.values()) {
            columns.add(ap.createControl());
            controls.add(ap.buildRuntimeControl());
        }
        Map<String, Object> grid = new HashMap<>();
        grid.put("columns", columns);
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.preInvokeControlMethod(entryKey, "createGridColumns", grid);
        view.createControlIndex(controls);
    }

    /**
     * Gives the form a copy of its entity type whose entry has the added properties.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType original = e.getOriginalEntityType();
        try {
            MainEntityType newType = (MainEntityType) original.clone();
            DynamicObjectType entryType = newType.getEntryItemType(entryKey);
            if (entryType == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”没有分录“%2$s”。",
                        "DynamicEntryApBuilder_0", "macc-iba-formplugin"), original.getName(), entryKey));
            }
            for (DynamicProperty property : props.values()) {
                if (entryType.getProperty(property.getName()) == null) {
                    entryType.registerProperty(property);
                }
            }
            newType.createPropIndexsNoCache();
            e.setNewEntityType(newType);
        } catch (CloneNotSupportedException ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Fills the combo editors of the added combo columns with their choices.
     */
    public void afterCreateNewData() {
        for (Map.Entry<String, EntryFieldAp> entry : aps.entrySet()) {
            if (!(entry.getValue().getField() instanceof ComboField)) {
                continue;
            }
            Control control = view.getControl(entry.getKey());
            if (control instanceof ComboEdit) {
                List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
                for (ComboItem item : ((ComboField) entry.getValue().getField()).getItems()) {
                    items.add(new kd.bos.form.field.ComboItem(item.getCaption(), item.getValue()));
                }
                ((ComboEdit) control).setComboItems(items);
            }
        }
    }

    /**
     * The added columns as data set columns (all text: combo values and member numbers).
     */
    public RowMeta getRowMeta() {
        kd.bos.algo.Field[] fields = new kd.bos.algo.Field[props.size()];
        int i = 0;
        for (DynamicProperty property : props.values()) {
            fields[i++] = new kd.bos.algo.Field(property.getName(), DataType.StringType);
        }
        return new RowMeta(fields);
    }
}
