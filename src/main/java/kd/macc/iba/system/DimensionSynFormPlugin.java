/*
 * Adjusts the dimension sync configuration form around its two source fields, the dimension source
 * and the assistant source. registerListener hooks both fields so beforeF7Select can limit their
 * lookup lists to one selected row. propertyChanged keeps the fieldnumber and fieldproperty text
 * in step with the chosen source, and clears everything when the field type changes.
 * beforeDoOperation checks the source again on save and cancels the save with a tip when the
 * source count or the chosen base data entity is not accepted.
 */
package kd.macc.iba.system;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.macc.iba.faf.qfilter.EntityTypeWrapper;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;

/**
 * 维度配置同步 单据插件
 */
public class DimensionSynFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Property keys shared by listener registration, the lookup handler and the change handler, so
     * each field is matched by the same string everywhere.
     */
    private static final String FIELD_DIMENSIONSOURCE = "dimensionsource";
    private static final String FIELD_ASSISTANTSOURCE = "assistantsource";
    @Override
    public void registerListener(EventObject evt) {
        // The getControl results are used as multi-basedata edits, so both keys must stay bound to
        // that kind of field for the listener registration to work.
        MulBasedataEdit dimensionSource =  this.getControl(FIELD_DIMENSIONSOURCE);
        dimensionSource.addBeforeF7SelectListener(this);
        MulBasedataEdit assistantSource =  this.getControl(FIELD_ASSISTANTSOURCE);
        assistantSource.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The key is the name of the field whose lookup is opening, and any other field falls
        // through the switch unchanged.
        String key = evt.getProperty().getName();
        switch (key) {
            case FIELD_DIMENSIONSOURCE:
            case FIELD_ASSISTANTSOURCE:
                // 禁用单据多选功能
                ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
                // The lookup is shown as a list, so the cast holds for these two fields. Turning
                // off multi-select makes each pick return one row, even though the field itself
                // can hold a collection.
                showParam.setMultiSelect(false);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataModel model = this.getModel();
        String propName = args.getProperty().getName();
        ChangeData[] valueSet = args.getChangeSet();
        // Only the first change entry is read. For the two source fields its new value is the
        // field's collection.
        Object propValue = valueSet[0].getNewValue();
        try {
            // The field type is matched ignoring case, while the source keys are matched exactly.
            if ("fieldtype".equalsIgnoreCase(propName)) {
                // 字段类型变化时 清空维度来源 字段编码 字段属性
                model.setValue(FIELD_DIMENSIONSOURCE, null);
                model.setValue(FIELD_ASSISTANTSOURCE, null);
                // The text fields are reset to a single space, not null, the same as the
                // empty-collection branch below.
                model.setValue("fieldnumber"," ");
                model.setValue("fieldproperty"," ");
            } else if (FIELD_DIMENSIONSOURCE.equals(propName) || FIELD_ASSISTANTSOURCE.equals(propName)) {
                // 更新字段属性信息
                StringBuilder numberStr = new StringBuilder();
                StringBuilder nameStr = new StringBuilder();
                MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) propValue;
                for (DynamicObject dy : collection) {
                    // Each entry adds its base data id and name followed by a comma, so ids "a"
                    // and "b" build "a,b," and names build the matching list.
                    numberStr.append(dy.getString("fbasedataid_id")).append(",");
                    nameStr.append(dy.getDynamicObject("fbasedataid").getString("name")).append(",");
                }
                // The trim runs only on a non-empty collection. With no entries the builder is
                // empty, and substring(0, -1) would throw.
                if (!collection.isEmpty()) {
                    // 去掉末尾逗号
                    model.setValue("fieldnumber",numberStr.substring(0,numberStr.length()-1));
                    model.setValue("fieldproperty",nameStr.substring(0,nameStr.length()-1));
                } else {
                    // 清空值
                    model.setValue("fieldnumber"," ");
                    model.setValue("fieldproperty"," ");
                }
            }
        } catch (Exception e) {
            // Any failure in the handler is passed to PluginExceptionHelper rather than escaping
            // raw.
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        try {
            Object dimensionsource = model.getValue(FIELD_DIMENSIONSOURCE);
            Object assistantsource = model.getValue(FIELD_ASSISTANTSOURCE);
            Object fieldtype = model.getValue("fieldtype");
            FormOperate operate = (FormOperate) args.getSource();
            String operateKey = operate.getOperateKey();

            // Only the save operation is validated, and every other operation passes through
            // untouched.
            if ("save".equals(operateKey)) {
                // 判断数据源类型的多选问题
                if ("Basedata".equals(fieldtype) && Objects.nonNull(dimensionsource)) {
                    MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) dimensionsource;
                    // A count above one cancels the save and returns, so the entity check below
                    // only ever sees a single entry.
                    if(collection.size()>1){
                        this.getView().showTipNotification(ResManager.loadKDString("维度来源只能选1个。",
                                "DimensionSynFormPlugin_0", "macc-faf-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    for(DynamicObject entityDy : collection){
                        // Each chosen base data entity is loaded by its id. The save is refused
                        // unless that entity has a modifytime property.
                        EntityTypeWrapper entityTypeWrapper = new EntityTypeWrapper(entityDy.getString("fbasedataid_id"));
                        // 基础资料须包含修改时间字段才支持同步
                        boolean contains = entityTypeWrapper.containsProperty("modifytime");
                        if(!contains){
                            this.getView().showTipNotification(ResManager.loadKDString("不支持同步该基础资料。",
                                    "DimensionSynFormPlugin_1", "macc-faf-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                } else if ("Assistant".equals(fieldtype) && Objects.nonNull(assistantsource)) {
                    MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) assistantsource;
                    if(collection.size()>1){
                        this.getView().showTipNotification(ResManager.loadKDString("辅助资料来源只能选1个。",
                                "DimensionSynFormPlugin_2", "macc-faf-formplugin", new Object[0]));
                        // No return is needed here because nothing follows in this branch.
                        args.setCancel(true);
                    }
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

}
