/*
 * Value dialog (iba_mulcombodialog) of an enumeration dimension: the dimension's items arrive
 * Base64-serialized under the param "items" and fill a multiple-choice combo, with the values
 * already chosen (comma separated) ticked; OK returns the ticked values comma separated as value
 * and their captions as text.
 */
package kd.macc.iba.dialog;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.macc.iba.faf.dto.TagTextFiledData;

public class MulComboDialogPlugin extends SetValueAbstractDialogPlugin {

    private static final String F_COMBOVALUE = "combovalue";
    private static final String PARAM_ITEMS = "items";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Items keep the order of the deserialized list, since getItems returns a LinkedHashMap.
        List<ComboItem> comboItems = new ArrayList<>();
        for (Map.Entry<String, String> item : getItems().entrySet()) {
            comboItems.add(new ComboItem(new LocaleString(item.getValue()), item.getKey()));
        }
        ComboEdit comboEdit = this.getControl(F_COMBOVALUE);
        comboEdit.setComboItems(comboItems);
        String value = this.getTagTextFiledData().getValue();
        if (StringUtils.isNotBlank(value)) {
            // The combo value is set with a leading and a trailing comma, e.g. a stored A,B
            // becomes ,A,B, so that both items are ticked; btnOk drops the empty pieces this adds.
            this.getModel().setValue(F_COMBOVALUE, "," + value + ",");
        }
    }

    /**
     * 枚举项：值 -> 名称
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getItems() {
        Map<String, String> items = new LinkedHashMap<>();
        Object itemsText = this.getTagTextFiledData().getParams().get(PARAM_ITEMS);
        // A missing or blank param gives an empty map. The combo then has no items, and btnOk uses
        // the raw values as captions.
        if (itemsText == null || StringUtils.isBlank(itemsText.toString())) {
            return items;
        }
        List<ValueMapItem> valueMapItems = (List<ValueMapItem>) SerializationUtils.deSerializeFromBase64(itemsText.toString());
        for (ValueMapItem item : valueMapItems) {
            // A null name falls back to the value as caption; a repeated value keeps its first
            // position but takes the later caption.
            items.put(item.getValue(), item.getName() == null ? item.getValue() : item.getName().toString());
        }
        return items;
    }

    @Override
    protected void btnOk() {
        Object selected = this.getModel().getValue(F_COMBOVALUE);
        // getItems deserializes the param again on each call; nothing is cached.
        Map<String, String> items = getItems();
        List<String> values = new ArrayList<>();
        List<String> captions = new ArrayList<>();
        if (selected != null) {
            // For example, ,A,B, splits into an empty string, A and B, and the empty one is
            // skipped.
            for (String value : selected.toString().split(",")) {
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                    captions.add(items.getOrDefault(value.trim(), value.trim()));
                }
            }
        }
        // With nothing ticked the tip is shown and the dialog stays open.
        if (values.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择值。", "MulComboDialogPlugin_0", "macc-iba-formplugin"));
            return;
        }
        TagTextFiledData data = this.getTagTextFiledData();
        // The value is joined without outer commas, the same form afterCreateNewData reads back.
        // Only the caption text is cut by trimText to 255 characters.
        data.setValue(String.join(",", values));
        data.setText(trimText(String.join(",", captions)));
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
