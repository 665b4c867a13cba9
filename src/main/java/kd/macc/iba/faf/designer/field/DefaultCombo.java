/*
 * The default value of a combo or multi-combo field, with the field's options (stored value ->
 * caption, in their order). A multi-combo value holds its values comma separated (",A,B,").
 */
package kd.macc.iba.faf.designer.field;

import java.util.LinkedHashMap;

import kd.macc.iba.faf.enums.MultiFuncFieldSelectEnum;

public class DefaultCombo extends DefaultField {

    private static final long serialVersionUID = 1L;

    private String value;
    private LinkedHashMap<String, String> comboEnumMap = new LinkedHashMap<>();

    public DefaultCombo() {
        super(MultiFuncFieldSelectEnum.COMBO);
    }

    public DefaultCombo(String value, LinkedHashMap<String, String> comboEnumMap) {
        super(value != null && value.contains(",") ? MultiFuncFieldSelectEnum.MULCOMBO : MultiFuncFieldSelectEnum.COMBO);
        this.value = value;
        setComboEnumMap(comboEnumMap);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LinkedHashMap<String, String> getComboEnumMap() {
        return comboEnumMap;
    }

    public void setComboEnumMap(LinkedHashMap<String, String> comboEnumMap) {
        this.comboEnumMap = comboEnumMap == null ? new LinkedHashMap<>() : comboEnumMap;
    }
}
