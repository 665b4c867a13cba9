/*
 * Drives the edit form for one measure of an analysis system. It checks access before opening,
 * starts a new record as an ordinary measure and takes the system passed by the opening list. As
 * the user edits, it keeps the calculation fields (aggregation type, base measure, dimension and
 * dimension attributes) in step. Changes cascade through the model: switching the measure type
 * shows or hides the fieldsetpanelap panel and sets the required flags, while changing the system,
 * dimension or situation type clears the fields that depended on it. The attribute picker is a
 * modal pa_aggregationattribute form whose closing callback writes comma-joined numbers and names
 * back. Field locking after binding depends on saved, default, referenced or imported state, and
 * the nameChanged page-cache flag tracks name edits until a save succeeds.
 */
package kd.macc.iba.system;

import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.iba.faf.enums.MeasureTypeEnum;
import kd.macc.iba.faf.helper.OrgHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 分析体系-度量编辑表单插件。
 *
 */
public class IBAMeasureEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    // 编辑内容面板
    private final String[] contentPanelFields = new String[]{"number", "system", "measuretype", "situationtype", "aggregationtype", "measure", "dimension",
            "dimensionattr"};

    /**
     * Cancels opening, with the message built by OrgHelper, when the caller fails the permission
     * check against iba_anasystemsetting; a source that is not a FormShowParameter is not checked
     * at all.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // 检查权限
        Object source = e.getSource();
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            if (!OrgHelper.checkPermission(showParameter, "iba_anasystemsetting")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter,
                        "iba_anasystemsetting"));
            }
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        // The dimensionattr field gets a click listener so click() can open the
        // aggregation-attribute picker; both base data lookups below route through beforeF7Select
        // on this same plugin.
        addClickListeners("dimensionattr");

        BasedataEdit measureBaseDataEdit = this.getView().getControl("measure");
        measureBaseDataEdit.addBeforeF7SelectListener(this);

        BasedataEdit dimensionBaseDataEdit = this.getView().getControl("dimension");
        dimensionBaseDataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Narrows the measure and dimension lookups to the analysis system currently chosen; with
        // no system, getSystem shows a tip and the lookup is cancelled so nothing from another
        // system can be picked.
        String key = e.getProperty().getName();
        DynamicObject system = getSystem();
        if (system == null) {
            e.setCancel(true);
            return;
        }
        switch (key) {
            case "measure": // 基础度量
                /*
                 * 基础度量参考部分： 
                 * 	参考同一套分析体系的基础度量
                 * 	已选情形类型时，只参考该情形类型的基础度量
                 *  度量类型：普通（普通度量）
                 */
                e.addCustomQFilter(new QFilter("system", "=", system.getPkValue()));
                // The situation filter is added only when a situation type is already chosen, so
                // an empty situation type offers base measures of every situation in the system;
                // picking one then fills the situation in through changeMeasure.
                String situationType = (String) this.getModel().getValue("situationtype");
                if (StringUtils.isNotBlank(situationType)) {
                    e.addCustomQFilter(new QFilter("situationtype", "=", situationType));
                }
                // Only ordinary measures are offered as base measures, so a calculation measure is
                // never built on another calculation measure.
                e.addCustomQFilter(new QFilter("measuretype", "=", String.valueOf(MeasureTypeEnum.ORDINARY.getCode())));
                break;
            case "dimension":
                /*
                 * 维度属性参考部分： 
                 * 	参考同一套分析体系的维度属性
                 *  排除时间维
                 */
                e.addCustomQFilter(new QFilter("system", "=", system.getPkValue()));
                // The three filters are combined: same system, dimension type other than the date
                // type, and a dimension source of bd_period.
                e.addCustomQFilter(new QFilter("dimensiontype", "!=", FAFDimensionTypeEnum.DATE.getCode()));
                e.addCustomQFilter(new QFilter("dimensionsource", "=", "bd_period")); // 只过滤出会计期间
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record starts as an ordinary measure, which is why the calculation panel starts
        // hidden.
        this.getModel().setValue("measuretype", MeasureTypeEnum.ORDINARY.getCode());
        this.getView().setVisible(false, "fieldsetpanelap");

        // The system id is the custom parameter set by IBAMeasureList.beforeShowBill; when present
        // it is filled in and locked, while a missing or zero id leaves the system field editable.
        Long anaSystemId =
                (Long) this.getView().getFormShowParameter().getCustomParam("system");

        if (anaSystemId != null && anaSystemId != 0) {
            this.getModel().setValue("system", anaSystemId);
            this.getView().setEnable(false, "system");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 锁定部分字段
        lockCtrls();

        String measureType = (String) this.getModel().getValue("measuretype");
        // Restores panel visibility and required flags from the stored measure type, the same
        // state changeMeasureType produces on an edit, but without clearing any field.
        if (MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(measureType)) {
            this.getView().setVisible(false, "fieldsetpanelap");
        } else if (MeasureTypeEnum.CALCULATION == MeasureTypeEnum.getEnum(measureType)) {
            setMustInputOfCalculation(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only a successful save resets the nameChanged flag set in propertyChanged and refreshes
        // the parent configuration page; a failed save keeps the flag as it was.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            // 如果本视图修改了名称，则重置名称修改标记。
            String nameChanged = this.getPageCache().get("nameChanged");
            if ("true".equals(nameChanged)) {
                try {
                    this.getPageCache().put("nameChanged", "false");
                } catch (Exception exception) {
                    // Any failure writing the page cache is rethrown as a KDBizException carrying
                    // the original message.
                    throw new KDBizException(new ErrorCode("", exception.getMessage()), exception.getMessage(),
                            exception);
                }
            }

            // 保存时刷新父级容器的页面。
            IBAAnalysisSystemConfigEdit.refreshParentPageAfterSave(this.getView());
        }

        // Save-and-new reuses this view for a fresh record, so the fields locked for the record
        // just saved are enabled again.
        if (args.getSource() instanceof SaveAndNew && operationResult.isSuccess()) {
            unlockCtrls();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case "measuretype": // 度量类型
                changeMeasureType();
                break;
            case "dimension": // 维度
                clearDimensionAttr();
                break;
            case "system": // 分析体系
                clearComputationalFields();
                break;
            case "number": // 度量编码
                // 强制编码小写
                String number = (String) this.getModel().getValue("number");
                // StringUtils.lowerCase returns null for null, so clearing the number stores null;
                // for example, 'ABC' is written back as 'abc'.
                number = StringUtils.lowerCase(number);
                this.getModel().setValue("number", number);
                break;
            case "measure": // 基础度量
                changeMeasure();
                break;
            case "situationtype": // 情形类型
                // A new situation type invalidates the chosen base measure, because the measure
                // lookup is filtered by situation type.
                this.getModel().setValue("measure", null);
                break;
            case "name": // 名称
                ChangeData[] changeSet = e.getChangeSet();
                // Only the first change entry is compared, and an edit that leaves the name equal
                // to its old value does not set the flag.
                ChangeData changeData = changeSet[0];
                Object oldValue = changeData.getOldValue();
                Object newValue = changeData.getNewValue();
                // 如果本视图修改了名称，则记录名称修改标记。
                if (!ObjectUtils.nullSafeEquals(oldValue, newValue)) {
                    this.getPageCache().put("nameChanged", "true");
                }
                break;
            case "dimensionattr": // 聚合属性
                // 他变动时，清除维度属性的结构化
                changeSet = e.getChangeSet();
                // Attribute numbers are cleared only when the shown names become blank, for
                // example when the user empties the field; a non-blank value keeps the
                // dimensionattrnb written by closedCallBack.
                if (changeSet != null && kd.bos.dataentity.utils.StringUtils.isBlank(changeSet[0].getNewValue())) {
                    this.getModel().setValue("dimensionattrnb", null);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // 获取事件源
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if ("dimensionattr".equals(key)) { // 维度属性聚合属性按钮
            showAggregationAttribute();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 接收弹窗回传的数据
        DynamicObjectCollection returnData = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
        // A picker closed without a selection returns early and leaves the existing attributes
        // untouched.
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId(); // 回调标示
        if ("dimensionattr".equals(actionId)) {
            // Numbers and names are joined in the same row order, so position n in dimensionattrnb
            // matches position n in dimensionattr; rows (a, Alpha) and (b, Beta) give 'a,b' and
            // 'Alpha,Beta'.
            String showNumber = returnData.stream()
                    .map(obj -> obj.getString("shownumber"))
                    .collect(Collectors.joining(","));
            String showName = returnData.stream()
                    .map(obj -> obj.getString("showname"))
                    .collect(Collectors.joining(","));
            // 编码和名称均用逗号分割
            this.getModel().setValue("dimensionattrnb", showNumber);
            this.getModel().setValue("dimensionattr", showName);
        }
    }

    /**
     * 设置度量类型为计算的字段必录属性
     *
     * @param isMustInput 是否必录
     */
    private void setMustInputOfCalculation(boolean isMustInput) {
        // Aggregation type, dimension and base measure are required together or not at all;
        // callers pass true for calculation measures and false for ordinary ones.
        ComboEdit aggregationTypeControl = (ComboEdit) this.getControl("aggregationtype");
        BasedataEdit dimensionControl = (BasedataEdit) this.getControl("dimension");
        BasedataEdit measureControl = (BasedataEdit) this.getControl("measure");

        aggregationTypeControl.setMustInput(isMustInput);
        dimensionControl.setMustInput(isMustInput);
        measureControl.setMustInput(isMustInput);
    }

    /**
     * 切换基础度量
     */
    private void changeMeasure() {
        // 如果情形类型为空时，自动带出度量选定的情形类型
        String situationTypeOld = (String) this.getModel().getValue("situationtype");
        // The situation type is filled in only when it is blank, so a situation the user chose is
        // never overwritten; a cleared measure (null) leaves the situation as it is.
        if (StringUtils.isBlank(situationTypeOld)) {
            DynamicObject measure = (DynamicObject) this.getModel().getValue("measure");
            String situationTypeNew = measure != null ? measure.getString("situationtype") : null;
            if (StringUtils.isNotBlank(situationTypeNew)) {
                // set without change events, so the situation change does not clear the measure just picked
                this.getModel().beginInit();
                this.getModel().setValue("situationtype", situationTypeNew);
                this.getModel().endInit();
                this.getView().updateView("situationtype");
            }
        }
    }

    /**
     * 清除维度属性
     */
    private void clearDimensionAttr() {
        // 维度属性和聚合属性
        this.getModel().setValue("dimensionattr", null);
        // Names and numbers are always cleared together so the two comma lists never fall out of
        // step.
        this.getModel().setValue("dimensionattrnb", null);
    }

    /**
     * 度量类型切换
     */
    private void changeMeasureType() {
        String measureType = (String) this.getModel().getValue("measuretype");
        MeasureTypeEnum measureTypeEnum = MeasureTypeEnum.getEnum(measureType);
        if (MeasureTypeEnum.ORDINARY == measureTypeEnum) { // 当选择普通时，隐藏掉下面聚合字段。
            // Switching to ordinary discards every calculation input and drops the required flags,
            // so a later save does not demand values in hidden fields.
            this.getView().setVisible(false, "fieldsetpanelap");
            // 聚合类型 基础度量 维度属性 维度属性（显示）
            clearComputationalFields();
            setMustInputOfCalculation(false);
        } else if (MeasureTypeEnum.CALCULATION == measureTypeEnum) { // 当选择计算时，显示下面聚合字段。
            this.getView().setVisible(true, "fieldsetpanelap");
            setMustInputOfCalculation(true);
        }
    }

    /**
     * 清除计算字段
     */
    private void clearComputationalFields() {
        // 聚合类型 基础度量 维度属性 维度属性（显示）
        this.getModel().setValue("aggregationtype", null);
        // Also called when the system changes, because every cleared value refers to the previous
        // system's measures and dimensions.
        this.getModel().setValue("measure", null);
        this.getModel().setValue("dimension", null);
        clearDimensionAttr();
    }

    /**
     * 显示聚合属性
     */
    private void showAggregationAttribute() {
        // 获取维度属性数据包的值
        DynamicObject dimensionAttr = (DynamicObject) this.getModel().getValue("dimension");
        // Without a dimension there is no attribute source, so the click does nothing.
        if (dimensionAttr == null) {
            return;
        }
        String dimensionType = dimensionAttr.getString("dimensiontype");
        // 获取维度属性的类型
        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getCode(dimensionType);

        // The picker entity defaults to bos_assistantdata_detail; database dimensions use the
        // number of their dimension source instead, and period dimensions use
        // IBAPeriodAttributeShow.
        String entityName = "bos_assistantdata_detail";
        if (DimensionTypeEnum.DATABASE == dimensionTypeEnum) { // 维度属性类型为：数据库
            // 如果维度属性类型为：数据库，取维度来源的编码
            DynamicObject dimensionSource = dimensionAttr.getDynamicObject("dimensionsource");
            entityName = dimensionSource.getString("number");
        } else if (DimensionTypeEnum.PERIOD == dimensionTypeEnum) { // 维度属性类型为：会计期间
            entityName = "kd.macc.iba.designer.IBAPeriodAttributeShow";
        }

        if (entityName != null) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pa_aggregationattribute");
            fsp.setCustomParam("entityName", entityName);
            // The action id dimensionattr routes the modal's returned rows to closedCallBack.
            fsp.setCloseCallBack(new CloseCallBack(this, "dimensionattr"));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    /**
     * 锁定控件方法
     */
    private void lockCtrls() {

        // 如果是修改状态，且isDefault查询出来是true，则锁定编辑字段。
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // A positive primary key means a saved record: default measures lock the whole content
        // panel, others lock only the system, and a measure referenced elsewhere as iba_measure
        // also locks the whole panel.
        if (pkValue > 0) {
            Boolean isdefault = (Boolean) this.getModel().getValue("isdefault");
            if (Boolean.TRUE.equals(isdefault)) {
                getView().setEnable(false, contentPanelFields);
            } else {
                getView().setEnable(false, "system");
            }

            // 若度量已被引用，则锁定编辑字段
            if (BaseDataRefrenceHelper.isRefrenced("iba_measure", pkValue)) {
                getView().setEnable(false, contentPanelFields);
            }
        }

        String systemSource = (String) this.getModel().getValue("systemsource");
        // Measures imported from BCM or EPM keep their number and measure type fixed, whether or
        // not they are saved.
        if (ImportSystemSourceTypeEnum.BCM.getCode().equals(systemSource)
                || ImportSystemSourceTypeEnum.EPM.getCode().equals(systemSource)) {
            this.getView().setEnable(false, "number");
            this.getView().setEnable(false, "measuretype");
        }

    }

    private void unlockCtrls() {
        // Re-enables every content-panel field, including system and number, which lockCtrls may
        // have disabled.
        getView().setEnable(true, contentPanelFields);
    }

    /**
     * 获取已选择的分析体系
     *
     * @return 已选择的分析体系
     */
    private DynamicObject getSystem() {
        // Returns null after showing a tip when no system is chosen; beforeF7Select relies on this
        // to cancel the lookup.
        DynamicObject dy = (DynamicObject) this.getModel().getValue("system");
        if (dy == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择“分析体系”。", "IBAMeasureEdit_0", "macc-iba-formplugin"));
            return null;
        }
        return dy;
    }
}
