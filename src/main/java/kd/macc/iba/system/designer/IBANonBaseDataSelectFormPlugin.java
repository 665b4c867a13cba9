/*
 * Runs a modal dialog where the user enters a default value for one non-base-data field, which is
 * a text, date, single-combo or multi-combo field. A caller opens it through
 * openDefaultValueFillingPage, which stores the DefaultField as JSON under the custom parameter
 * FIELD. Every later step reads that parameter again through getDefaultField rather than caching
 * it. On new data the model field whose key equals the type code is seeded, and combo options are
 * built from the field's map. After binding, only that field is visible, and btnok sends a new
 * DefaultField of the same kind back to the parent.
 */
package kd.macc.iba.system.designer;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.iba.faf.designer.field.DefaultCombo;
import kd.macc.iba.faf.designer.field.DefaultDate;
import kd.macc.iba.faf.designer.field.DefaultField;
import kd.macc.iba.faf.designer.field.DefaultText;
import kd.macc.iba.faf.enums.MultiFuncFieldSelectEnum;

/**
 * <p>非基础数据动态展示插件</p>
 *
 */
public class IBANonBaseDataSelectFormPlugin extends AbstractFormPlugin {

    /**
     * Custom-parameter key that the opener writes the JSON under and getDefaultField reads it
     * from; both sides must use the same key.
     */
    public static final String FIELD = "FIELD";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a listener, so click below reacts to no other control.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Seeding runs once when the data is created, before binding, so the opened dialog shows
        // the caller's value.
        initFieldValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility is set after binding so it covers the fields the bound form shows.
        settingFieldVisible();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            // The field is parsed again from the show parameter, so the option map passed on below
            // is the caller's original map.
            DefaultField defaultField = getDefaultField();
            MultiFuncFieldSelectEnum fieldSelectEnum = defaultField.getType();
            switch (fieldSelectEnum) {
                case TEXT:
                    String textValue = (String) model.getValue(fieldSelectEnum.getCode());
                    view.returnDataToParent(new DefaultText(textValue));
                    break;
                case DATE:
                    Date dateFieldValue = (Date) this.getModel().getValue(fieldSelectEnum.getCode());
                    this.getView().returnDataToParent(new DefaultDate(dateFieldValue));
                    break;
                case COMBO:
                case MULCOMBO:
                    String enumValue = (String) model.getValue(fieldSelectEnum.getCode());
                    // A blank combo selection is refused unless the parent form's entity is
                    // pa_reportdefinition. For that parent a blank value is returned as is.
                    if (StringUtils.isBlank(enumValue) && !"pa_reportdefinition".equals(this.getView().getParentView().getEntityId())) {
                        view.showTipNotification(ResManager.loadKDString("请至少选择一条数据。",
                                "IBANonBaseDataSelectFormPlugin_0", "macc-iba-formplugin",
                                new Object[0]));
                        // Returning here skips view.close(), so the dialog stays open for another
                        // selection.
                        return;
                    }
                    // The caller's option map travels with the chosen value, so the parent gets
                    // the selected key or keys together with their labels.
                    LinkedHashMap<String, String> comboEnumMap = ((DefaultCombo) defaultField).getComboEnumMap();
                    view.returnDataToParent(new DefaultCombo(enumValue, comboEnumMap));
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的字段类型",
                            "IBANonBaseDataSelectFormPlugin_1", "macc-iba-formplugin",
                            new Object[0]));
            }
            // Reached only after returnDataToParent, so the parent's close callback always
            // receives the new DefaultField.
            view.close();
        }
    }

    /**
     * 初始化字段值
     */
    private void initFieldValue() {
        DefaultField field = getDefaultField();
        IDataModel model = this.getModel();
        MultiFuncFieldSelectEnum fieldSelectEnum = field.getType();
        // The type's code is also the key of the model property and the control that edits this
        // type.
        String code = fieldSelectEnum.getCode();
        switch (fieldSelectEnum) {
            case TEXT:
                String textFieldValue = ((DefaultText) field).getValue();
                model.setValue(code, textFieldValue);
                break;
            case DATE:
                Date dateFieldValue = ((DefaultDate) field).getDate();
                model.setValue(code, dateFieldValue);
                break;
            case COMBO:
            case MULCOMBO:
                String comboFieldValue = ((DefaultCombo) field).getValue();
                Map<String, String> comboEnumMap = ((DefaultCombo) field).getComboEnumMap();
                model.setValue(code, comboFieldValue);
                // Options go on both the property and the edit control, with map keys as stored
                // values and map values as captions. For example, {"1":"A","2":"B"} yields value
                // "1" captioned A, then value "2" captioned B, in the map's order.
                ComboProp comboProp = (ComboProp) model.getDataEntityType().getProperty(code);
                comboProp.setComboItems(comboEnumMap.entrySet().stream().map(entry -> new ValueMapItem(null, entry.getKey(), new LocaleString(entry.getValue()))).collect(Collectors.toList()));
                ComboEdit comboEdit = this.getControl(code);
                comboEdit.setComboItems(comboEnumMap.entrySet().stream().map(entry -> new ComboItem(new LocaleString(entry.getValue()), entry.getKey())).collect(Collectors.toList()));
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("不支持的字段类型",
                        "IBANonBaseDataSelectFormPlugin_1", "macc-iba-formplugin",
                        new Object[0]));
        }
    }

    /**
     * 根据字段类型设置字段可见性
     */
    private void settingFieldVisible() {
        MultiFuncFieldSelectEnum fieldSelectEnum = getDefaultField().getType();
        // If the type is DATE, only the DATE code stays visible and the codes of every other enum
        // constant are hidden.
        String[] visibleFieldNumbers = Stream.of(fieldSelectEnum.getCode()).toArray(String[]::new);
        String[] invisibleFieldNumbers = Stream.of(MultiFuncFieldSelectEnum.values())
                .filter(fieldEnum -> fieldSelectEnum != fieldEnum)
                .map(MultiFuncFieldSelectEnum::getCode)
                .toArray(String[]::new);
        this.getView().setVisible(Boolean.TRUE, visibleFieldNumbers);
        this.getView().setVisible(Boolean.FALSE, invisibleFieldNumbers);
    }

    /**
     * 获取默认值则根据字段类型进行反序列化操作
     */
    private DefaultField getDefaultField() {
        String paramJson = (String) this.getView().getFormShowParameter().getCustomParam(FIELD);
        // The JSON is parsed first as the base class only to read its type. It is then parsed
        // again as that type's concrete class, so subclass data such as the combo map or the date
        // is filled in.
        MultiFuncFieldSelectEnum fieldType = JSON.parseObject(paramJson, DefaultField.class).getType();
        return (DefaultField) JSON.parseObject(paramJson, fieldType.getClazz());
    }

    /**
     * 打开默认值填充界面 默认title
     */
    public static void openDefaultValueFillingPage(AbstractFormPlugin plugIn, DefaultField field) {
        // Uses the localized default title as the caption.
        openDefaultValueFillingPage(plugIn, field, ResManager.loadKDString("默认值", "IBANonBaseDataSelectFormPlugin_2", "macc-iba-formplugin", new Object[0]));
    }

    /**
     * 打开默认值填充界面 自定义title
     */
    public static void openDefaultValueFillingPage(AbstractFormPlugin plugIn, DefaultField field, String title) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("iba_nonbasedata_select");
        // The dialog opens modally, and its close callback carries the key NonBaseDataDimension.
        // The calling plugin matches on that key to pick up the returned DefaultField.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugIn, "NonBaseDataDimension"));
        formShowParameter.setCaption(title);
        // The field is serialized here and deserialized by getDefaultField inside the dialog.
        formShowParameter.setCustomParam(FIELD, JSON.toJSONString(field));
        plugIn.getView().showForm(formShowParameter);
    }
}
