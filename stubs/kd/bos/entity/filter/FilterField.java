// Stands in for the platform's FilterField: a field a filter row may name ("org" or "org.name"), with its property and caption.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {

    private final String fieldName;
    private final IDataEntityProperty fieldProp;
    /** The basedata field the name goes through ("org" for "org.name"), or null. */
    private final IDataEntityProperty refProp;

    public FilterField(String fieldName, IDataEntityProperty fieldProp, IDataEntityProperty refProp) {
        this.fieldName = fieldName;
        this.fieldProp = fieldProp;
        this.refProp = refProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public IDataEntityProperty getRefProp() {
        return refProp;
    }

    public String getCaption() {
        String own = fieldProp == null || fieldProp.getDisplayName() == null ? null : fieldProp.getDisplayName().getLocaleValue();
        if (own == null || own.isEmpty()) {
            own = fieldName;
        }
        if (refProp != null && refProp.getDisplayName() != null && refProp.getDisplayName().getLocaleValue() != null) {
            return refProp.getDisplayName().getLocaleValue() + "." + own;
        }
        return own;
    }
}
