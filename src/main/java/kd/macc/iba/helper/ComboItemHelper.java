/*
 * Combo items built from base data records: the record's name as caption and its id as value,
 * in the order given.
 */
package kd.macc.iba.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class ComboItemHelper {

    private ComboItemHelper() {
    }

    /**
     * 由基础资料创建下拉项：名称为显示文本，主键为值
     */
    public static List<ComboItem> createComboItemList(Collection<DynamicObject> dynamicObjects) {
        List<ComboItem> items = new ArrayList<>(dynamicObjects == null ? 0 : dynamicObjects.size());
        if (dynamicObjects == null) {
            return items;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), String.valueOf(dynamicObject.getPkValue())));
        }
        return items;
    }
}
