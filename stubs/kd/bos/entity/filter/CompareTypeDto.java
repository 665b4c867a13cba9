// Stands in for the platform's CompareTypeDto: one compare type a filter column offers (id, name and how its value is entered).
package kd.bos.entity.filter;

import java.io.Serializable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;

/**
 * Builds dtos from CompareTypeEnum entries. listFor picks a list by the property's kind (basedata
 * or combo, numeric, date, else text) and always ends it with the two null checks. of keeps only
 * the id, name, needValue and multiSelect, so visible is stored here but never read.
 */
public class CompareTypeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private LocaleString name;
    private boolean needValue;
    private boolean multiSelect;
    private boolean visible = true;

    /** How the value is entered (valueType to numberOnly) is the platform grid's concern; the stand-in keeps none of it. */
    public CompareTypeDto(String id, LocaleString name, boolean needValue, String valueType, int minValueCount,
            int maxValueCount, boolean multiSelect, boolean baseDataOnly, boolean dateOnly, boolean numberOnly) {
        this.id = id;
        this.name = name;
        this.needValue = needValue;
        this.multiSelect = multiSelect;
    }

    /** The dto of a compare type, with its name and whether it takes values. */
    public static CompareTypeDto of(CompareTypeEnum type) {
        return new CompareTypeDto(type.getId(), new LocaleString(type.getName()), type.isNeedValue(), "", 0,
                type.isMultiValue() ? Integer.MAX_VALUE : 1, type.isMultiValue(), false, type.isDateRange(), false);
    }

    /** The compare types a filter column of the property offers (text ones when the property is unknown). */
    public static List<CompareTypeDto> listFor(IDataEntityProperty prop) {
        List<CompareTypeEnum> types = new ArrayList<>();
        Class<?> type = prop == null ? null : prop.getPropertyType();
        if (prop instanceof BasedataProp || prop instanceof ComboProp) {
            addAll(types, CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.IN, CompareTypeEnum.NOTIN);
        } else if (type != null && (Number.class.isAssignableFrom(type) || type == BigDecimal.class || type.isPrimitive())) {
            addAll(types, CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.GREATER,
                    CompareTypeEnum.GREATEROREQUAL, CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL);
        } else if (type != null && Date.class.isAssignableFrom(type)) {
            addAll(types, CompareTypeEnum.EQUAL, CompareTypeEnum.GREATER, CompareTypeEnum.GREATEROREQUAL,
                    CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL, CompareTypeEnum.TODAY, CompareTypeEnum.YESTERDAY,
                    CompareTypeEnum.THISWEEK, CompareTypeEnum.THISMONTH, CompareTypeEnum.LASTMONTH,
                    CompareTypeEnum.LASTTHREEMONTH, CompareTypeEnum.THISYEAR, CompareTypeEnum.LASTYEAR);
        } else {
            addAll(types, CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.LIKE, CompareTypeEnum.NOTLIKE,
                    CompareTypeEnum.STARTWITH, CompareTypeEnum.ENDWITH);
        }
        addAll(types, CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL);
        List<CompareTypeDto> list = new ArrayList<>();
        for (CompareTypeEnum each : types) {
            list.add(of(each));
        }
        return list;
    }

    private static void addAll(List<CompareTypeEnum> list, CompareTypeEnum... types) {
        for (CompareTypeEnum each : types) {
            list.add(each);
        }
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isNeedValue() {
        return needValue;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return id + ":" + (name == null ? "" : name.getLocaleValue());
    }
}
