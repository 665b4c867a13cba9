/*
 * Adds read-only text fields to a form at load time, one for each entry of a JSON map passed as
 * the custom param "otherdimension". loadCustomControlMetas parses the map with getOtherDimInfo
 * and builds a panel with createDynamicPanel. It then sends that panel's items as the items of the
 * "contentpanel" container. An absent or empty param adds nothing.
 */
package kd.macc.iba.rsa;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.util.StringUtils;

/**
 * 风险事件新增的其他维度动态创建多文本
 **/
public class RiskOtherDimensionPlugin extends AbstractFormPlugin {

    private static final String KEY_AUTOTEXT = "key_autotext";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        FormShowParameter fsp = (FormShowParameter) e.getSource();
        Map<String, String> otherDimInfo = this.getOtherDimInfo(fsp);
        if (otherDimInfo.isEmpty()) {
            return;
        }
        FlexPanelAp headAp = createDynamicPanel(otherDimInfo);

        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "contentpanel");
        // Only the built panel's items are sent; the "headAp" panel itself is not added.
        mapHead.put("items", headAp.createControl().get("items"));
        // 表头
        e.getItems().add(mapHead);

    }

    private Map<String, String> getOtherDimInfo(FormShowParameter formShowParameter) {
        String paramStr = (String) formShowParameter.getCustomParam("otherdimension");
        if (StringUtils.isEmpty(paramStr)) {
            return new HashMap<>(0);
        }
        // Map values are treated as strings, since each becomes a field's empty tip.
        return SerializationUtils.fromJsonString(paramStr, Map.class);
    }

    private FlexPanelAp createDynamicPanel(Map<String, String> otherDimInfo) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("headAp");

        // i keeps keys unique: entries become key_autotext0, key_autotext1 and so on, in the map's
        // iteration order.
        int i = 0;
        // 其他维度的值显示在风险事件单的页面上
        for (Map.Entry<String, String> entry : otherDimInfo.entrySet()) {
            FieldAp fieldAp = new FieldAp();
            fieldAp.setWidth(new LocaleString("35%"));
            fieldAp.setId(KEY_AUTOTEXT + i);
            fieldAp.setKey(KEY_AUTOTEXT + i);
            // The entry key becomes the caption. The value is shown only through the locked empty
            // tip, since the text field is given no value.
            fieldAp.setName(new LocaleString(entry.getKey()));
            fieldAp.setBackColor("#FFFFFF");
            // 不可修改
            fieldAp.setLock("new,edit,view,submit,audit");
            fieldAp.setFireUpdEvt(true);

            TextField textField = new TextField();
            textField.setId(KEY_AUTOTEXT + i);
            textField.setKey(KEY_AUTOTEXT + i);
            textField.setLockedEmptyTip(new LocaleString(entry.getValue()));

            fieldAp.setField(textField);
            headPanelAp.getItems().add(fieldAp);
            i++;
        }

        return headPanelAp;
    }

}
