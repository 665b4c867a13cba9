/*
 * Modal dialog for choosing several values from a multi-select combo and returning them to the
 * calling form. openBy serializes the preselected value and the item list into custom parameters.
 * afterCreateNewData decodes them, fills and preselects the combo, and stores a value-to-name map
 * both in a field and in the page cache. Clicking btnok sends the raw value and a shortened
 * display text back through the close callback that openBy registered.
 */
package kd.macc.iba.fas;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 下拉编辑窗口插件
 */
public class FAFInputComboFormPlugin extends AbstractFormPlugin {

    /**
     * 编辑窗口ID
     */
    private static final String FORMID = "iba_fasdialogcombo";
    /**
     * 字段
     */
    private static final String FIELD_COMBO = "combofield";

    /**
     * 限制最大显示的下拉项个数
     */
    private int limit = 5;

    /**
     * 缓存下拉项
     */
    private Map<String, String> itemsMap;

    /**
     * 打开下拉编辑窗口
     *
     * @param plugin   触发插件
     * @param caption  标题
     * @param params   参数{seleted:已选，items:下拉项}
     * @param actionId 回调
     */
    public static void openBy(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORMID);
        fsp.setCaption(caption);
        fsp.setCustomParam("fieldtitle", caption);
        // The params map travels as a Base64 string, so its contents must be serializable;
        // afterCreateNewData expects the key "items" to hold a List of ValueMapItem and "seleted"
        // to hold a String.
        fsp.setCustomParam("params", SerializationUtils.serializeToBase64(params));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // actionId is the key the caller sees in its closed callback when the dialog returns data.
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a click listener, so click reacts to no other control.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        MulComboEdit comboEdit = this.getControl(FIELD_COMBO);
        String title = (String) this.getView().getFormShowParameter().getCustomParam("fieldtitle");
        if (title != null) {
            // 标题随着执行时修改
            comboEdit.setCaption(new LocaleString(title));
        }
        try {
            String params = (String) this.getView().getFormShowParameter().getCustomParam("params");
            if (StringUtils.isNotEmpty(params)) {
                // Any failure while decoding or casting the parameters is caught and shown as a
                // tip, leaving the combo without items.
                Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(params);
                List<ValueMapItem> items = (List<ValueMapItem>) map.get("items");
                comboEdit.setComboItems(this.revertToComboItem(items));
                //保存当前全局的项
                this.cacheItems(items);
                String selected = (String) map.get("seleted");
                // The preselected "seleted" string becomes the combo's value, in the same
                // comma-separated form that buildDesc later splits.
                this.getModel().setValue(FIELD_COMBO, selected);
            }

        } catch (Exception ex) {
            this.getView().showTipNotification(ResManager.loadKDString("下拉弹窗的参数解析错误。", "FAFInputComboFormPlugin_0", "macc-faf-formplugin", new Object[0]));
        }
    }

    /**
     * 将值映射项转换为下拉项
     *
     * @param items 值映射项
     * @return 下拉项
     */
    private List<ComboItem> revertToComboItem(List<ValueMapItem> items) {
        // Each value map item's name, value and image key are copied in that order into a combo
        // item.
        return items.stream().map(vmi -> new ComboItem(vmi.getName(), vmi.getValue(), vmi.getImageKey()))
                .collect(Collectors.toList());
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            this.returnResult();
        }
    }

    /**
     * 通过按钮，返回选中的内容
     */
    private void returnResult() {
        // The value string is returned unchanged, alongside a display text built from it; the
        // dialog closes right after handing the data to the parent.
        String text = (String) this.getModel().getValue(FIELD_COMBO);
        Map<String, String> map = new HashMap<>();
        map.put("value", text);
        map.put("text", buildDesc(text));
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    /**
     * 根据选中值构建显示描述，超长时以省略号结尾
     *
     * @param text 逗号分隔的选中值
     * @return 描述
     */
    private String buildDesc(String text) {
        // Example with limit 5 and text "a,b,c,d,e,f,g" whose names are A to G: split gives 7
        // parts, the first five names join to "A,B,C,D,E" (9 characters), which is not over 80,
        // and 7 > 5 adds "...". Empty parts from doubled commas are dropped before mapping. A join
        // longer than 80 is cut to 77 characters plus "...", exactly 80.
        String[] split = Arrays.stream(text.split(",")).filter(s -> !"".equals(s)).toArray(String[]::new);
        String collect = Arrays.stream(split)
                .map(this::convertToComboName).limit(limit)
                .collect(Collectors.joining(","));
        if (collect.length() > 80) {
            collect = collect.substring(0, 77) + "...";
        } else if (split.length > limit) {
            collect += "...";
        }
        return collect.substring(0, Math.min(80, collect.length()));
    }

    /**
     * 缓存下拉项的值和名称
     *
     * @param items 值映射项
     */
    private void cacheItems(List<ValueMapItem> items) {
        this.itemsMap = items.stream()
                .collect(Collectors.toMap(ValueMapItem::getValue, valueMapItem -> valueMapItem.getName().toString()));
        // Stored as JSON in the page cache so the map is still available in requests where the
        // field is null.
        this.getPageCache().putBigObject("combo_items", SerializationUtils.toJsonString(this.itemsMap));
    }

    /**
     * 将下拉值转换为名称
     *
     * @param value 下拉值
     * @return 名称
     */
    private String convertToComboName(String value) {
        // Rebuilds the map from the page cache, or uses an empty map if nothing is cached; a value
        // with no entry returns null.
        if (this.itemsMap == null) {
            String comboItems = this.getPageCache().getBigObject("combo_items");
            if (StringUtils.isNotEmpty(comboItems)) {
                this.itemsMap = (Map<String, String>) SerializationUtils.fromJsonString(comboItems, Map.class);
            } else {
                this.itemsMap = new LinkedHashMap<>();
            }
        }
        return this.itemsMap.get(value);
    }
}
