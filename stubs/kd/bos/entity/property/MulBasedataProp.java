// Stands in for the platform's MulBasedataProp: a multi-select basedata field, rows with "fbasedataid".
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.orm.ORM;

public class MulBasedataProp extends FieldProp {

    private String baseEntityId;
    private EntryType itemType;

    public MulBasedataProp() {
        setPropertyType(MulBasedataDynamicObjectCollection.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The row type: id, fbasedataid (the referenced object) and fbasedataid_id. */
    public EntryType getDynamicCollectionItemPropertyType() {
        if (itemType == null) {
            itemType = new EntryType(getName());
            LongProp id = new LongProp();
            id.setName("id");
            itemType.addProperty(id);
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setBaseEntityId(baseEntityId);
            itemType.addProperty(ref);
            LongProp refId = new LongProp();
            refId.setName("fbasedataid_id");
            itemType.addProperty(refId);
        }
        return itemType;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getDynamicCollectionItemPropertyType(), owner);
    }

    /** A collection is kept; keys or objects (an array or a collection) become rows. */
    @Override
    public Object convertValue(Object value, DynamicObject owner) {
        if (value instanceof MulBasedataDynamicObjectCollection) {
            return value;
        }
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(getDynamicCollectionItemPropertyType(), owner);
        Object[] items;
        if (value == null) {
            items = new Object[0];
        } else if (value instanceof Object[]) {
            items = (Object[]) value;
        } else if (value instanceof Collection) {
            items = ((Collection<?>) value).toArray();
        } else {
            items = new Object[]{value};
        }
        for (Object item : items) {
            if (item instanceof DynamicObject && value instanceof DynamicObjectCollection) {
                DynamicObject given = (DynamicObject) item;
                Object ref = given.containsProperty("fbasedataid") ? given.get("fbasedataid") : given;
                addRow(rows, ref);
            } else if (item != null && !ORM.isEmptyKey(item)) {
                addRow(rows, item);
            }
        }
        return rows;
    }

    private void addRow(DynamicObjectCollection rows, Object ref) {
        DynamicObject row = rows.addNew();
        DynamicObject target = ref instanceof DynamicObject ? (DynamicObject) ref : ORM.referenceOf(baseEntityId, ref);
        row.set("fbasedataid", target);
        // kept as the store keeps it (a text key such as an entity number stays text), as loaded rows do
        row.getValues().put("fbasedataid_id", target == null ? 0L : ORM.key(target.getPkValue()));
    }

    @Override
    public Object clone() {
        MulBasedataProp copy = (MulBasedataProp) super.clone();
        copy.itemType = null;
        return copy;
    }
}
