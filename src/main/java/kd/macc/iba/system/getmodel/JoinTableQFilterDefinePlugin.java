/*
 * Modal dialog for editing the filter condition of a join table's entity. openBy serialises a
 * TagTextFiledData to JSON, passes it as a custom parameter and registers a close callback on the
 * caller. afterBindData reads that data back and points the filter grid at the entity named in its
 * params. It then removes unsupported compare types from every column and restores any previously
 * saved condition. btnOk builds the filter text, pads decimal values and checks integer values. It
 * then writes the text and the JSON back into the data and returns it to the parent before
 * closing.
 */
package kd.macc.iba.system.getmodel;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.JavaTypeParseChecker;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.dialog.SetValueAbstractDialogPlugin;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.dto.TagTextFiledData;

/**
 * 表连接器过滤条件设置
 */
public class JoinTableQFilterDefinePlugin extends SetValueAbstractDialogPlugin {

    private static final String FORMID = "iba_jointableqfitler";
    private static final String CTRL_FILTERGRIDAP = "filtergridap";

    /**
     * Compare-type ids removed from every filter column.
     */
    private static final Set<String> excludeSet = new HashSet<>();
    /**
     * Compare-type ids removed only from columns whose field name contains a dot.
     */
    private static final Set<String> excludeSet2 = new HashSet<>();

    static {
        // 不支持的 运算符
        excludeSet.add("-1");
        excludeSet.add("-2");
        excludeSet.add("-3");
        excludeSet.add("-4");
        excludeSet.add("-5");
        excludeSet.add("-6");
        excludeSet.add("103");
        excludeSet.add("104");

        // 字段名含“.”的属性不支持的 运算符
        excludeSet2.add("21");
        excludeSet2.add("36");
        excludeSet2.add("19");
        excludeSet2.add("65");
    }

    /**
     * The data travels as JSON under the key TagTextFiledData_json, and the callback action id is
     * the key under which the calling plugin receives the returned data.
     */
    public static void openBy(AbstractFormPlugin plugin, TagTextFiledData data) {
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId(FORMID);
            fsp.setCustomParam("TagTextFiledData_json",
                    SerializationUtils.toJsonString(data));
            fsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
            plugin.getView().showForm(fsp);
        } catch (Exception ex) {
            ViewHelper.showTip(plugin.getView(), ex);
        }
    }

    /**
     * removeIf edits the list held inside the column map in place, so the trimmed options reach
     * the grid through that same map; a column without a compareTypes list is left as is.
     */
    private void clearSomeCpOption(Map<String, Object> fc) {
        List<CompareTypeDto> list = FAFUtils.cast(fc.get("compareTypes"));
        if (list != null) {
            list.removeIf(dto -> excludeSet.contains(dto.getId()));
        }
    }

    private void clearSomeCpOption2(Map<String, Object> fc) {
        List<CompareTypeDto> list = FAFUtils.cast(fc.get("compareTypes"));
        if (list != null) {
            list.removeIf(dto -> excludeSet2.contains(dto.getId()));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        TagTextFiledData data = getTagTextFiledData();

        String entityNumber = (String) data.getParams().get("entitynumber");

        FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
        filterGrid.setEntityNumber(entityNumber);

        // 排除一些比较和计算项目的选项
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();

        List<Map<String, Object>> allFilterColumns = entityTypeUtil.getFilterColumns(entityType);
        // peek is used only for its side effects: dotted field names are trimmed by excludeSet2
        // first, then every column is trimmed by excludeSet. A column map without fieldName would
        // throw a NullPointerException here.
        List<Map<String, Object>> list = allFilterColumns.stream().peek(fc -> {
            String fieldName = (String) fc.get("fieldName");
            if (fieldName.contains(".")) {
                clearSomeCpOption2(fc);
            }
        }).peek(this::clearSomeCpOption).collect(Collectors.toList());

        filterGrid.setFilterColumns(list);

        // The stored value is the condition JSON that btnOk saved, so reopening the dialog shows
        // the earlier filter; a blank value leaves the grid empty.
        if (StringUtils.isNotBlank(data.getValue())) {
            FilterCondition filterCondition =
                    SerializationUtils.fromJsonString(data.getValue(), FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }

        this.getView().updateView(CTRL_FILTERGRIDAP);
    }

    @Override
    protected void btnOk() {
        FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
        String entityNumber = filterGrid.getEntityNumber();
        TagTextFiledData data = getTagTextFiledData();
        // With no entity number on the grid, nothing is built and the data goes back to the parent
        // unchanged.
        if (StringUtils.isNotEmpty(entityNumber)) {
            try {
                MainEntityType dataType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                FilterBuilder filterBuilder = new FilterBuilder(dataType, filterGridState.getFilterCondition(), true);
                FilterObject filterObject = filterBuilder.getFilterObject();
                FilterCondition filterCondition = filterGridState.getFilterCondition();
                // buildFilter fills the filter object, and its filter text is then copied into the
                // condition so that the saved JSON carries it.
                filterBuilder.buildFilter(false);
                filterCondition.setFilter(filterObject.getFilter());
                //数值相关类型
                List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                Map<String, FilterField> allFilterFields = filterObject.getAllFilterFields();
                for (SimpleFilterRow row : filterRow) {
                    FilterField filterField = allFilterFields.get(row.getFieldName());
                    IDataEntityProperty fieldProp = filterField.getFieldProp();
                    // This is an exact class match, so subclasses of DecimalProp are not padded,
                    // and only the first value of each row is looked at. For example, 12 becomes
                    // 12.00, "12." becomes 12.00, and 12.5 stays as it is.
                    if (fieldProp.getClass() == DecimalProp.class) {
                        List<FilterValue> value = row.getValue();
                        FilterValue filterValue = value.get(0);
                        String valueOf = String.valueOf(filterValue.getValue());
                        if (!valueOf.contains(".")) {
                            filterValue.setValue(valueOf + ".00");
                        } else {
                            if (valueOf.endsWith(".")) {
                                filterValue.setValue(valueOf + "00");
                            }
                        }
                    } else if (fieldProp.getClass() == IntegerProp.class) {
                        List<FilterValue> value = row.getValue();
                        FilterValue filterValue = value.get(0);
                        String valueOf = String.valueOf(filterValue.getValue());
                        try {
                            // If the value does not parse as an integer, a tip with the field
                            // caption and the parser's message is shown. The method then returns,
                            // so the dialog stays open and nothing is returned to the parent.
                            JavaTypeParseChecker.parseInt(valueOf);
                        } catch (KDBizException kex) {
                            this.getView().showTipNotification(String.format("%1$s：%2$s",
                                    filterField.getCaption(), kex.getMessage()));
                            return;
                        }
                    }
                }
                // The display text is the filter string cut to at most 200 characters, while the
                // full condition is kept as JSON; an empty row list clears both so the parent sees
                // no filter.
                if (!filterRow.isEmpty()) {
                    String conditionJson = SerializationUtils.toJsonString(filterCondition);
                    String desc = filterCondition.getFilter();
                    data.setText(desc.substring(0, Math.min(desc.length(), 200)));
                    data.setValue(conditionJson);
                } else {
                    data.setText("");
                    data.setValue("");
                }
            } catch (Exception ex) {
                ViewHelper.showTip(getView(), ex);
                return;
            }
        }
        // 返回给父页面
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
