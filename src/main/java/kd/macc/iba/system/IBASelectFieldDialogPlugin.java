/*
 * Runs a modal multi-select dialog over a grid of candidate fields. openBy passes a number-to-name
 * map of choices and a comma-separated string of numbers already chosen. afterCreateNewData fills
 * one grid row per map entry, and afterBindData then pre-selects the rows whose number appears in
 * that string. Pressing btnok collects the selected rows into a number-to-name map, returns it to
 * the caller's close callback under the given action id and closes the dialog.
 */
package kd.macc.iba.system;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;

/**
 * 分析体系引入字段动态维护的对话窗口
 *
 */
public class IBASelectFieldDialogPlugin extends AbstractFormPlugin {

    private static final String FORMID = "iba_fieldselect_dialog";
    private static final String FIELD_FIELD_ENTRY = "field_entry";

    // 此参数用于传入可选字段 Map<String,String>，其中 String(key：number/value：name)，Number-Name
    // 如果要在进入对话框时即显示已有选择，将已有选择放入 had_selectField(key)
    // 选择结果以 Map(number-name) 在关闭时传回
    public static final String PARAM_HAD_SELECTFIELD = "had_selectField";
    public static final String PARAM_AVAILABLE_FIELD = "param_available_field";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        FormShowParameter fsp = view.getFormShowParameter();
        Map<String, String> availableFields = (Map<String, String>) fsp.getCustomParam(PARAM_AVAILABLE_FIELD);

        Set<Map.Entry<String, String>> entries = availableFields.entrySet();
        // An empty map creates no rows and leaves the grid empty.
        if (entries.size() > 0) {
            model.beginInit();
            // Rows are created first and then filled in the map's iteration order, so row order
            // depends on the kind of map the caller passes.
            model.batchCreateNewEntryRow(FIELD_FIELD_ENTRY, entries.size());
            DynamicObjectCollection entryEntity = model.getEntryEntity(FIELD_FIELD_ENTRY);
            int i = 0;
            for (Map.Entry<String, String> entry : entries) {
                DynamicObject dynamicObject = entryEntity.get(i);
                dynamicObject.set("name", entry.getValue());
                dynamicObject.set("number", entry.getKey());
                i++;
            }
            model.endInit();

            this.getView().updateView(FIELD_FIELD_ENTRY);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter fsp = this.getView().getFormShowParameter();
        String hadSelectField = (String) fsp.getCustomParam(PARAM_HAD_SELECTFIELD);

        // 如果已有选择字段，则默认选择
        if (StringUtils.isNotEmpty(hadSelectField)) {
            IDataModel model = this.getModel();
            // For example, 'a,c' becomes {a, c}; split keeps spaces as written, so 'a, c' looks
            // for ' c'.
            Set<String> selectFieldSet = new HashSet<>(Arrays.asList(hadSelectField.split(",")));
            Map<String, String> availableFields = (Map<String, String>) fsp.getCustomParam(PARAM_AVAILABLE_FIELD);

            // 求交集(已选择字段不在列表内无法加载)
            Set<String> fieldNumberSet = new HashSet<>(availableFields.keySet());
            // The intersection only decides whether any pre-selection exists; the rows themselves
            // are matched against selectFieldSet below.
            fieldNumberSet.retainAll(selectFieldSet);

            if (!CollectionUtils.isEmpty(fieldNumberSet)) {
                int entryRowCount = model.getEntryRowCount(FIELD_FIELD_ENTRY);
                EntryGrid entryGrid = this.getControl(FIELD_FIELD_ENTRY);
                int i;

                // Each map key yields exactly one row, so at most selectFieldSet.size() rows match
                // and the array cannot overflow; copyOf trims it to the j rows found.
                int selectIdx[] = new int[selectFieldSet.size()];
                int j = 0;
                for (i = 0; i < entryRowCount; i++) {
                    if (selectFieldSet.contains((String) model.getValue("number", i)))
                        selectIdx[j++] = i;
                }
                // 只选中实际匹配到的行
                entryGrid.selectRows(Arrays.copyOf(selectIdx, j), -1);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // 获取事件源
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if ("btnok".equals(key)) {
            int entryRowCount = model.getEntryRowCount(FIELD_FIELD_ENTRY);
            EntryGrid entry = this.getControl(FIELD_FIELD_ENTRY);
            int[] selectRows = entry.getSelectRows();

            // Selected numbers become keys, so the result holds one entry per selected row, and
            // with no selection an empty map is returned.
            Map<String, String> choiceFields = new HashMap<>(entryRowCount);
            for (int selectRow : selectRows) {
                Object number = model.getValue("number", selectRow);
                Object name = model.getValue("name", selectRow);
                choiceFields.put(number.toString(), name.toString());
            }
            // Clearing the dirty flag keeps the grid selection from being treated as unsaved
            // changes when the dialog closes.
            model.setDataChanged(false);
            view.returnDataToParent(choiceFields);
            view.close();
        }
    }

    /**
     * Entry point for callers: selectField may be null or empty for no pre-selection, and actionId
     * is what the caller's closedCallBack receives along with the returned map.
     */
    public static void openBy(AbstractFormPlugin plugin, Map<String, String> availableField, String selectField,
            String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCaption(ResManager.loadKDString("请选择", "IBASelectFieldDialogPlugin_0", "macc-iba-formplugin"));
        fsp.setCustomParam(PARAM_AVAILABLE_FIELD, availableField);
        fsp.setCustomParam(PARAM_HAD_SELECTFIELD, selectField);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }
}
