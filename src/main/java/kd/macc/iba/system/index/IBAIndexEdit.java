/*
 * Edits one analysis index record. It supplies custom large-text controls and basedata lookup
 * filters, keeps required-field flags and dependent fields consistent while the user edits, and
 * reconciles imported rows with the analysis system they name. When a new record is created, its
 * category, system and group come from page-cache entries left by the last successful save, or
 * else from the form's show parameters. When data is bound, controls are locked, the visible
 * formula is rebuilt and the required flags are derived. Property changes trigger clearing
 * helpers, which write in beginInit/endInit blocks and then refresh the view themselves. Dialogs
 * opened from clicks and detail buttons report back through closedCallBack, which branches on the
 * action id.
 */
package kd.macc.iba.system.index;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Save;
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
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.iba.bservice.conf.ModelConditionEdit;
import kd.macc.iba.bservice.conf.ModelFormulaEdit;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.ConditionViewParam;
import kd.macc.iba.faf.bservice.getv.SourceDataTypeEnum;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.GetValueModelBusinessServiceHelper;
import kd.macc.iba.faf.designer.ModelBusinessServiceHelper;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.faf.dto.ChangeDataDTO;
import kd.macc.iba.faf.dto.TagTextFiledData;
import kd.macc.iba.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.FAFIndexConstants;
import kd.macc.iba.faf.fas.dto.FAFFormulaResultDTO;
import kd.macc.iba.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.iba.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.iba.faf.fas.enums.FAFIndexUnitEnum;

/**
 * 分析指标编辑插件
 */
public class IBAIndexEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(IBAIndexEdit.class);

    /**
     * Entity number given to the reference checks in lockCtrls, to find out whether the saved
     * index is referenced by other data.
     */
    private static final String FORMID = "iba_fasindex";

    /**
     * Used as the model field key and also, with "id" appended, as the page-cache key that carries
     * the group id from afterDoOperation to setGroupParams.
     */
    private static final String F_GROUP = "group";
    /**
     * Boolean field read by lockCtrls. When it is true, the whole content panel is disabled
     * instead of only the category.
     */
    private static final String F_IS_SYSTEM = "issystem";

    /**
     * 分析指标-指标类型
     */
    private static final String F_CATEGORY = "category";
    /**
     * 分析指标-分析体系
     */
    private static final String F_SYSTEM = "system";

    /**
     * 分析指标-分析模型
     */
    private static final String F_MODEL = "model";
    /**
     * 分析指标-聚合方式
     */
    private static final String F_AGGREGATE = "aggregate";
    /**
     * 分析指标-聚合维度字段
     */
    private static final String F_AGGDIMENSION = "aggdimension";
    /**
     * 分析指标-聚合度量
     */
    private static final String F_AGGMEASURE = "aggmeasure";
    /**
     * 分析指标-计算公式
     */
    private static final String F_FORMULA = "formula";
    /**
     * 分析指标-指标公式
     */
    private static final String F_INDEXFORMULA = "indexformula";
    /**
     * 分析指标-指标公式描述
     */
    private static final String F_INDEXFORMULADESC = "indexformuladesc";
    /**
     * 分析指标-指标公式参数
     */
    private static final String F_INDEXFORMULAARGS = "indexformulaargs";
    /**
     * 分析指标-单位类别
     */
    private static final String F_UNITCATEGORY = "unitcategory";
    /**
     * 分析指标-单位
     */
    private static final String F_UNITBASEDATA = "unitbasedata";
    /**
     * 分析指标-单位
     */
    private static final String F_UNIT = "unit";

    /**
     * 维度条件
     */
    private static final String F_DIMENSIONCONDITION = "dimensioncondition";

    /**
     * Controls disabled by lockCtrls once a saved index is referenced, and enabled again by
     * unlockCtrls after a successful save-and-new. Once data refers to the index, its number,
     * system and source models cannot be changed from this form.
     */
    private static final String[] referencedLockCtrl = new String[]{"number", // 代码
            "system", // 分析体系
            "modeltype", // 对象类型
            "model", // 分析模型
            "getvmodel" // 获值模型
    };

    /**
     * Registering these two keys as custom controls makes the platform ask onGetControl for them,
     * and that is where the detail-click handlers are attached.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[]{F_DIMENSIONCONDITION, F_FORMULA});
    }

    @Override
    public void onGetControl(final OnGetControlArgs e) {
        super.onGetControl(e);
        final String key = e.getKey();
        // Both branches build an anonymous LargeTextEdit whose detail button opens a dialog
        // instead of the plain text editor. The control is created here, not by the form, so key,
        // model and view must be set by hand; without them it is not bound to the field.
        if (F_DIMENSIONCONDITION.equals(key)) {

            // The detail button of the dimension condition field opens the filter dialog. Its
            // result comes back under "set_dimension_filter".
            LargeTextEdit control = new LargeTextEdit() {
                @Override
                public void detailClick(Map<String, Object> args) {
                    IBAIndexEdit.this.jumpToQFilterSettingDialog();
                }
            };

            control.setKey(F_DIMENSIONCONDITION);
            control.setModel(this.getModel());
            control.setView(this.getView());
            e.setControl(control);
        } else if (F_FORMULA.equals(key)) {
            // The detail button of the formula field opens the formula editor, provided an
            // analysis system is already chosen.
            LargeTextEdit control = new LargeTextEdit() {
                @Override
                public void detailClick(Map<String, Object> args) {
                    IBAIndexEdit.this.jumpToFormulaCalculation();
                }
            };
            control.setKey(F_FORMULA);
            control.setModel(this.getModel());
            control.setView(this.getView());
            e.setControl(control);
        }

    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
    }

    /**
     * This plugin is itself the lookup listener for all five basedata fields, so beforeF7Select
     * branches on the property name. The two click keys are handled in click().
     */
    @Override
    public void registerListener(EventObject evt) {
        ((BasedataEdit) this.getControl(F_MODEL)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("getvmodel")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(F_AGGDIMENSION)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(F_AGGMEASURE)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(F_INDEXFORMULAARGS)).addBeforeF7SelectListener(this);

        this.addClickListeners(new String[]{"aggregateformuladesc", "qingindexnumber"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Each branch either adds filters that narrow the lookup list or cancels the lookup when a
        // prerequisite is missing.
        String key = event.getProperty().getName();
        if (key.equals(F_MODEL)) {
            DynamicObject dy = this.getFsystem();
            // getFsystem has already shown a tip when no system is chosen. Cancelling stops the
            // lookup from opening without the system filter.
            if (dy == null) {
                event.setCancel(true);
                return;
            }
            QFilter filter = ModelBusinessServiceHelper.getAllModelQFilter(dy.getPkValue());

            // Only models that have a dimension whose source is iba_analysisperiod are offered.
            // This condition is combined with the system's model filter using AND.
            QFilter customQFilter = new QFilter("dimension_entry.dimension.dimensionsource", "=", "iba_analysisperiod");

            event.getCustomQFilters().add(filter.and(customQFilter));
        } else if (key.equals("getvmodel")) {
            DynamicObject dy = this.getFsystem();
            if (dy == null) {
                event.setCancel(true);
                return;
            }

            QFilter filter = GetValueModelBusinessServiceHelper.getAllModelQFilter(dy.getPkValue());
            event.getCustomQFilters().add(filter);
        } else if (key.equals(F_AGGMEASURE)) {
            // The source model is built from the current entity. If that fails,
            // getIndexSourceModel has already shown the message and returned null, and the lookup
            // is cancelled.
            IndexSourceModel indexSourceModel = this.getIndexSourceModel();
            if (indexSourceModel == null) {
                event.setCancel(true);
                return;
            }

            // The list is limited to the measure ids the source model exposes. The dimension
            // branch below does the same with dimension ids.
            event.getCustomQFilters().add(new QFilter("id", "in", indexSourceModel.getMeasurePkIds()));
        } else if (key.equals(F_INDEXFORMULAARGS)) {
            DynamicObject dy = this.getFsystem();
            if (dy == null) {
                event.setCancel(true);
                return;
            }

            List<QFilter> customQFilters = event.getCustomQFilters();
            customQFilters.add(new QFilter("system", "=", dy.getPkValue()));
            // Offers only records of the same system and excludes the record being edited. An
            // unsaved record's primary key is used as it stands.
            customQFilters.add(new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue()));


        } else if (key.equals(F_AGGDIMENSION)) {
            IndexSourceModel indexSourceModel = this.getIndexSourceModel();
            if (indexSourceModel == null) {
                event.setCancel(true);
                return;
            }

            event.getCustomQFilters().add(new QFilter("id", "in", indexSourceModel.getDimensionPkIds()));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 清空维度条件
        this.getModel().setValue(F_DIMENSIONCONDITION, "");

        // The category comes from the cache when a save just happened, otherwise from the show
        // parameter. A composite category also clears the two aggregation fields. Any other value,
        // including null, falls back to elementary.
        String category = this.getCategoryParams();
        if (FAFIndexCategoryEnum.COMPOSITE.getCode().equals(category)) {
            this.getModel().setValue(F_CATEGORY, FAFIndexCategoryEnum.COMPOSITE.getCode());
            this.getModel().setValue(F_AGGREGATE, null);
            this.getModel().setValue("aggregateobject", null);
        } else {
            this.getModel().setValue(F_CATEGORY, FAFIndexCategoryEnum.ELEMENTARY.getCode());
        }

        // Group and system are seeded after the category. This way both save-and-new, which uses
        // the cache, and a fresh open, which uses show parameters, get prefilled values.
        this.setGroupParams();
        this.setSystemParams();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Order matters: controls are locked, precision is normalised and the formula text rebuilt
        // before the required flags are derived from the final values. A business exception in any
        // step stops the remaining steps and is shown as a notification.
        try {
            this.lockCtrls();
            this.syncSetBindValue();
            this.fillFormulaText();
            this.updateCtrlMustInputByCategory();
            this.updateCtrlMustInputByUnitCategory();
            adjustControlTitle();
        } catch (KDBizException ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    private void adjustControlTitle() {
        // Renames the flexpanelap panel from the raw category value. "1" gets the formula-settings
        // title and "0" the measure-settings title; any other value leaves the title unchanged.
        if ("1".equals(this.getModel().getValue(F_CATEGORY))) {
            FAFViewUitl.updateName(getView(), "flexpanelap",
                    ResManager.loadKDString("公式设置", "IBAIndexEdit_0", "macc-iba-formplugin"));
        } else if ("0".equals(this.getModel().getValue(F_CATEGORY))) {
            FAFViewUitl.updateName(getView(), "flexpanelap",
                    ResManager.loadKDString("度量设置", "IBAIndexEdit_1", "macc-iba-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        // After a successful save, the category, system id and group id are placed in the page
        // cache. getCategoryParams, setSystemParams and setGroupParams read these entries for the
        // next new record and remove them.
        if (args.getSource() instanceof Save && operationResult.isSuccess()) {
            this.lockCtrls();

            String category = (String) this.getModel().getValue(F_CATEGORY);
            this.getPageCache().put("index_category", category);

            String systemid = String.valueOf(this.getModel().getValue(F_SYSTEM + "_id"));
            this.getPageCache().put(F_SYSTEM + "id", systemid);

            String group = String.valueOf(this.getModel().getValue(F_GROUP + "_id"));
            this.getPageCache().put(F_GROUP + "id", group);
        }

        // A successful save-and-new enables the controls that were locked for a referenced index
        // and drops the cached flag, so the next record starts unlocked.
        if (args.getSource() instanceof SaveAndNew && operationResult.isSuccess()) {
            this.unlockCtrls();
        }

        // Trial calculation needs a persisted id. A null or zero primary key only shows a tip.
        // Otherwise the test report opens with the id, the creating organisation id and the
        // "ac_trialcalculate" key.
        if ("trialcalculate".equals(formOperate.getOperateKey()) && args.getOperationResult().isSuccess()) {
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            if (pkValue == null || pkValue.equals(0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先完成保存操作。", "IBAIndexEdit_2", "macc-iba-formplugin"));
            } else {
                IBAIndexTestRptPlugin.openBy(this, pkValue, getCreateOrg(), "ac_trialcalculate");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeDataDTO dto = new ChangeDataDTO(e);
        IDataModel model = this.getModel();

        // Each branch brings dependent fields and required flags into line with the field that
        // just changed.
        switch (propName) {
            case F_CATEGORY:
                this.updateCtrlMustInputByCategory();
                break;
            case F_AGGREGATE:
            case "aggregateobject":
                this.updateCtrlMustInputByAggregate();
                break;
            // The model lookups and the formula lookups are all filtered by system, so a new
            // system clears both source models and both formula fields.
            case F_SYSTEM:
                model.setValue(F_MODEL, null);
                model.setValue("getvmodel", null);
                model.setValue(F_FORMULA, null);
                model.setValue(F_INDEXFORMULA, null);
                break;
            // Switching object type clears both source models and then changes which of the two is
            // required.
            case "modeltype":
                this.getModel().setValue(F_MODEL, null);
                this.getModel().setValue("getvmodel", null);
                this.updateCtrlMustInputByModelType();
                break;
            // Either model change first resets the aggregation inputs and then derives the
            // aggregate method from the value model's source data type. Because of this order, the
            // aggregate value set by updateByGetvmodel is the one that remains.
            case F_MODEL:
            case "getvmodel":
                updateBymodel();
                updateByGetvmodel();
                break;
            // Only a blank formula clears the index formula, its description and arguments. A
            // non-blank value leaves them as they are.
            case F_FORMULA:
                // 计算公式清空时，清空指标公式相关字段
                if (StringUtils.isBlank(dto.getNewValue())) {
                    this.changeValueByClearFormula((String) dto.getNewValue());
                }
                break;
            // Blanking the visible description also clears its hidden tag, so the shown text and
            // the stored value never get out of step.
            case "aggregateformuladesc":
                if(StringUtils.isBlank((String) dto.getNewValue())) {
                    this.getModel().setValue("aggregateformula_tag", null);
                }
                break;
            case F_INDEXFORMULA:
                this.changeValueByChangeIndexFormula();
                break;
            // The unit's basedata type and the unit are reset first, and then the unit's required
            // flag and caption follow the new category.
            case F_UNITCATEGORY:
                this.changeValueByUnitCategory((String) dto.getNewValue());
                this.updateCtrlMustInputByUnitCategory();
                break;
            // Blanking the shown index name also clears its hidden value field.
            case "qingindexnumber":
                if(StringUtils.isBlank(dto.getNewValue())) {
                    this.getModel().setValue("qingindexnumberv", null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        try {
            // Any exception from opening a dialog is shown as a tip and is not passed on.
            Control ctl = (Control) evt.getSource();
            String key = ctl.getKey();
            if (Objects.equals("aggregateformuladesc", key)) {
                this.jumpToSetAggregateformula();
            } else if(Objects.equals("qingindexnumber", key)) {
                // Captures the field's shown text and hidden value so the selector can preselect
                // the current value.
                TagTextFiledData data = new TagTextFiledData("qingindexnumber", "qingindexnumberv");
                data.pickValue(getModel());
                openToQingModelerIndex(data);
            }
        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        try {
            Object returnData = event.getReturnData();
            // When the dialog returns no data, the form is left as it was.
            if (returnData == null) {
                return;
            }

            String actionId = event.getActionId();
            // The action ids match those used when the dialogs were opened, either in this class
            // or through the openBy and jumpMe helpers.
            if ("set_dimension_filter".equals(actionId)) {
                Map<String, Object> params = FAFUtils.cast(event.getReturnData());
                final String conditionJson = (String) params.get("conditionJson");
                String conditionDesc = (String) params.get("conditionDesc");
                // 设置维度描述和json
                this.getModel().setValue(F_DIMENSIONCONDITION, conditionDesc.substring(0, Math.min(conditionDesc.length(), 200)));
                this.getModel().setValue(FAFUtils.bigTextField(F_DIMENSIONCONDITION), conditionJson);
            } else if ("formula_calculation".equals(actionId)) {
                FAFFormulaResultDTO formulaExpressionResultDTO = (FAFFormulaResultDTO) event.getReturnData();
                final String formulaExpress = formulaExpressionResultDTO.getFormulaExpress();
                final String formulaExpressTranslationDesc = formulaExpressionResultDTO.getFormulaExpressTranslationDesc();
                final String desc = formulaExpressionResultDTO.getDesc();
                final DynamicObjectCollection indexArgs = formulaExpressionResultDTO.getIndexArgs();
                this.getModel().setValue("formula", formulaExpressTranslationDesc);
                this.getModel().setValue("indexformula", formulaExpress);
                this.getModel().setValue("indexformuladesc", desc);
                // An empty or null argument collection is written as an empty array instead of the
                // collection itself.
                this.getModel().setValue("indexformulaargs", CollectionUtils.isEmpty(indexArgs) ? new Object[0] : indexArgs);
            } else if("actionid_set_value_by_dialog".equals(actionId)) {
                TagTextFiledData data = FAFUtils.cast(event.getReturnData());
                if(data != null) {
                    data.fillValue(this.getModel());
                }
            } else if("actionid_qingmodeler_3".equals(actionId)) {
                // The modeler selector returns a JSON text. Only the first selected item is used:
                // metricName becomes the shown text and number the hidden value. The values are
                // written in init mode, after which the panel is refreshed explicitly.
                List<?> objects = SerializationUtils.fromJsonStringToList(String.valueOf(returnData), Map.class);
                if(!objects.isEmpty()) {
                    Map<String,?> map = FAFUtils.cast(objects.get(0));
                    getModel().beginInit();
                    getModel().setValue("qingindexnumber", String.valueOf(map.get("metricName")));
                    getModel().setValue("qingindexnumberv", String.valueOf(map.get("number")));
                    getModel().endInit();
                    getView().updateView("flexpanelap");
                }
            } else if("actionid_chatbi_3".equals(actionId)) {
                // The dataset selector returns a list object directly. From its first item,
                // fieldName is shown and fieldCode is stored.
                List<?> objects = FAFUtils.cast(returnData);
                if(!objects.isEmpty()) {
                    Map<String,?> map = FAFUtils.cast(objects.get(0));
                    getModel().beginInit();
                    getModel().setValue("qingindexnumber", String.valueOf(map.get("fieldName")));
                    getModel().setValue("qingindexnumberv", String.valueOf(map.get("fieldCode")));
                    getModel().endInit();
                    getView().updateView("flexpanelap");
                }
            }
        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }


    /**
     * 获取指标类型
     */
    private String getCategoryParams() {

        // A cached value wins and is removed once read, so it applies to exactly one new record.
        // Without it the show-parameter value is used, which may be null.
        String category = this.getPageCache().get("index_category");
        if (category == null) {
            category = (String) this.getView().getFormShowParameter().getCustomParam("index_category");
        } else {
            this.getPageCache().remove("index_category");
        }
        return category;
    }

    /**
     * 设置“分析体系”
     */
    private void setSystemParams() {
        // The cache key is "systemid" but the show-parameter key is "system.id". In both cases the
        // id string is set into the basedata field, and a null id leaves the field empty.
        String systemid = this.getPageCache().get(F_SYSTEM + "id");
        if (systemid == null) {
            systemid = (String) this.getView().getFormShowParameter().getCustomParam(F_SYSTEM + ".id");
        } else {
            this.getPageCache().remove(F_SYSTEM + "id");
        }
        this.getModel().setValue(F_SYSTEM, systemid);
    }

    /**
     * 设置“指标分组”
     */
    private void setGroupParams() {

        // The group comes only from the cache after a save. There is no show-parameter fallback,
        // so a fresh open leaves the group at its default.
        String group = this.getPageCache().get(F_GROUP + "id");

        if (group != null) {
            this.getModel().setValue(F_GROUP, group);
            this.getPageCache().remove(F_GROUP + "id");
        }
    }


    /**
     * 填充“指标公式”文本框
     */
    private void fillFormulaText() {
        // The visible formula is rebuilt on every bind from the stored index formula expression,
        // translated within the record's system. It is written in init mode and refreshed, and the
        // model is marked unchanged, so opening the form does not count as an edit.
        String indexformula = (String) this.getModel().getValue(F_INDEXFORMULA);
        Long systemId = (Long) this.getModel().getValue("system_id");
        // 解析指标公式
        String indexformulaTranslation = FAFFormulaCalculationDataHelper.translateFormulaExpression(indexformula, systemId);
        this.getModel().beginInit();
        this.getModel().setValue(F_FORMULA, indexformulaTranslation);
        this.getModel().endInit();
        this.getView().updateView(F_FORMULA);
        this.getModel().setDataChanged(false);

    }

    /**
     * 同步设置后的“取值”
     */
    private void syncSetBindValue() {

        // A stored precision equal to EMPTY_PRECISION is shown as empty. The data-changed flag is
        // reset because this display step is not a user edit.
        Integer precision = (Integer) this.getModel().getValue("precision");
        if (precision == FAFIndexConstants.EMPTY_PRECISION) {
            this.getModel().setValue("precision", null);
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 根据“单位类别”的变更设置“单位”的值
     */
    private void changeValueByUnitCategory(String unitCategory) {

        // Selects the basedata type of the unit field: money maps to bd_currency, quantity to
        // bd_measureunits and numerical to none, while any other category keeps the current type.
        // In every case the chosen unit is cleared, because it was picked under the previous type.
        if (FAFIndexUnitEnum.UNIT_MONEY.eq(unitCategory)) {
            this.getModel().setValue(F_UNITBASEDATA, "bd_currency");
        } else if (FAFIndexUnitEnum.UNIT_QUANTITY.eq(unitCategory)) {
            this.getModel().setValue(F_UNITBASEDATA, "bd_measureunits");
        } else if (FAFIndexUnitEnum.UNIT_NUMERICAL.eq(unitCategory)) {
            this.getModel().setValue(F_UNITBASEDATA, null);
        }

        this.getModel().setValue(F_UNIT, null);
    }

    /**
     * 根据“指标类型”更新字段必录
     */
    private void updateCtrlMustInputByCategory() {

        String category = (String) this.getModel().getValue(F_CATEGORY);

        // A composite index is defined by its formula, so model and aggregation fields become
        // optional and the three formula fields required.
        if (FAFIndexCategoryEnum.COMPOSITE.eq(category)) {

            this.setMustInput("modeltype", false);
            this.setMustInput(F_MODEL, false);
            this.setMustInput("getvmodel", false);
            this.setMustInput(F_AGGREGATE, false);
            this.setMustInput("aggregateobject", false);
            this.setMustInput("aggregateformuladesc", false);
            this.setMustInput(F_AGGMEASURE, false);

            this.setMustInput(F_FORMULA, true);
            this.setMustInput(F_INDEXFORMULA, true);
            this.setMustInput(F_INDEXFORMULAARGS, true);
        } else {

            // For any non-composite category, object type and aggregate are required. The two
            // helpers then refine the model and aggregation flags.
            this.setMustInput("modeltype", true);
            this.setMustInput(F_AGGREGATE, true);

            this.updateCtrlMustInputByModelType();
            this.updateCtrlMustInputByAggregate();

            this.setMustInput(F_FORMULA, false);
            this.setMustInput(F_INDEXFORMULA, false);
            this.setMustInput(F_INDEXFORMULAARGS, false);
        }

    }

    private void updateBymodel() {
        // Clears everything chosen within the previous model: measure, dimension, condition text
        // and JSON, and the aggregation formula text and tag. The condition field gets its
        // placeholder text back, the writes run in init mode, and the whole view is refreshed
        // afterwards.
        this.getModel().beginInit();
        this.getModel().setValue(F_AGGMEASURE, null);
        this.getModel().setValue(F_AGGDIMENSION, null);
        // 默认值
        this.getModel().setValue(F_DIMENSIONCONDITION, ResManager.loadKDString("点击设置","IBAIndexEdit_3","macc-iba-formplugin"));
        this.getModel().setValue("aggregateformuladesc", null);
        this.getModel().setValue("aggregateformula_tag", null);
        this.getModel().setValue(FAFUtils.bigTextField(F_DIMENSIONCONDITION), null);
        this.getModel().endInit();
        this.getView().updateView();
    }

    private void updateByGetvmodel() {
        // Source data type "1" or "2" sets aggregate "5" and disables the aggregate field. Any
        // other type, or no value model at all, sets aggregate "0" and enables it. The index name
        // fields are cleared in every case. Unlike updateBymodel, these writes are made outside
        // init mode.
        Object getvmodel = this.getModel().getValue("getvmodel");
        if(getvmodel instanceof DynamicObject) {
            String sourcedatatype = ((DynamicObject) getvmodel).getString("sourcedatatype");
            if ("1".equals(sourcedatatype)
                    || "2".equals(sourcedatatype)) {
                this.getModel().setValue(F_AGGREGATE, "5");
                this.getModel().setValue("qingindexnumber", null);
                this.getModel().setValue("qingindexnumberv", null);
                this.getView().setEnable(Boolean.FALSE, new String[]{"aggregate"});
            } else {
                this.getModel().setValue(F_AGGREGATE, "0");
                this.getModel().setValue("qingindexnumber", null);
                this.getModel().setValue("qingindexnumberv", null);
                this.getView().setEnable(Boolean.TRUE, new String[]{"aggregate"});
            }
        } else {
            this.getModel().setValue(F_AGGREGATE, "0");
            this.getModel().setValue("qingindexnumber", null);
            this.getModel().setValue("qingindexnumberv", null);
            this.getView().setEnable(Boolean.TRUE, new String[]{"aggregate"});
        }
    }

    /**
     * 根据“对象类型”更新字段必录
     */
    private void updateCtrlMustInputByModelType() {

        String modeltype = (String) this.getModel().getValue("modeltype");
        // "0" makes the analysis model required, "1" makes the value model required, and any other
        // value leaves both flags unchanged.
        if ("0".equals(modeltype)) {
            this.setMustInput(F_MODEL, true);
            this.setMustInput("getvmodel", false);
        } else if ("1".equals(modeltype)) {
            this.setMustInput(F_MODEL, false);
            this.setMustInput("getvmodel", true);
        }
    }

    /**
     * 根据“聚合方式”更新字段必录
     */
    private void updateCtrlMustInputByAggregate() {
        String category = (String) this.getModel().getValue(F_CATEGORY);
        // Only elementary indexes are affected; for other categories the flags set by
        // updateCtrlMustInputByCategory stay in force.
        if (FAFIndexCategoryEnum.ELEMENTARY.eq(category)) {
            String aggregate = (String) this.getModel().getValue(F_AGGREGATE);

            // COUNT needs no aggregation object, so the object, formula text and tag, and measure
            // are cleared and the object becomes optional. LIST makes both index name fields
            // required. Every other method requires the aggregation object.
            if (FAFIndexAggregateEnum.COUNT.eq(aggregate)) {
                this.getModel().setValue("aggregateobject", null);
                this.getModel().setValue("aggregateformuladesc", null);
                this.getModel().setValue("aggregateformula_tag", null);
                this.getModel().setValue(F_AGGMEASURE, null);
                this.setMustInput("aggregateobject", false);
            } else if (FAFIndexAggregateEnum.LIST.eq(aggregate)) {
                this.setMustInput("qingindexnumber", true);
                this.setMustInput("qingindexnumberv", true);
            } else {
                this.setMustInput("aggregateobject", true);
            }
            // Object "A" makes the measure required. "B" makes the formula description required.
            // Any other value makes the formula description optional and leaves the measure flag
            // unchanged.
            Object aggregateobject = this.getModel().getValue("aggregateobject");
            if (Objects.equals("A", aggregateobject)) {
                this.setMustInput(F_AGGMEASURE, true);
            } else if (Objects.equals("B", aggregateobject)) {
                this.setMustInput("aggregateformuladesc", true);
            } else {
                this.setMustInput("aggregateformuladesc", false);
            }
        }
    }

    /**
     * 根据“单位类别”更新字段必录
     */
    private void updateCtrlMustInputByUnitCategory() {
        String unitCategory = (String) this.getModel().getValue(F_UNITCATEGORY);

        // The unit is optional only for the numerical category. Otherwise it is required, and its
        // caption reads currency for money or measurement unit for quantity.
        FieldEdit edit = (FieldEdit) this.getControl(F_UNIT);

        if (FAFIndexUnitEnum.UNIT_NUMERICAL.eq(unitCategory)) {
            edit.setMustInput(false);
        } else {
            edit.setMustInput(true);
            if (FAFIndexUnitEnum.UNIT_MONEY.eq(unitCategory)) {
                edit.setCaption(new LocaleString(ResManager.loadKDString("币种","IBAIndexEdit_4","macc-iba-formplugin")));
            } else if (FAFIndexUnitEnum.UNIT_QUANTITY.eq(unitCategory)) {
                edit.setCaption(new LocaleString(ResManager.loadKDString("计量单位","IBAIndexEdit_5","macc-iba-formplugin")));
            }
        }
    }

    /**
     * 当变更“指标公式”时，清空“指标公式描述”和“指标参数”
     */
    private void changeValueByChangeIndexFormula() {
        // The description and arguments belonged to the previous formula, so they are cleared in
        // init mode and their two controls refreshed.
        this.getModel().beginInit();
        this.getModel().setValue("indexformuladesc", null);
        this.getModel().setValue("indexformulaargs", null);
        this.getModel().endInit();
        this.getView().updateView("indexformuladesc");
        this.getView().updateView("indexformulaargs");
    }

    /**
     * 当清空/更新计算公式值的时候，清空指标公式/指标公式描述/指标参数列表的值
     */
    private void changeValueByClearFormula(String newValue) {
        // Clears the expression, description and arguments in init mode, then refreshes each
        // control. The newValue argument is not read.
        this.getModel().beginInit();
        this.getModel().setValue("indexformula", null);
        this.getModel().setValue("indexformuladesc", null);
        this.getModel().setValue("indexformulaargs", null);
        this.getModel().endInit();
        this.getView().updateView("indexformula");
        this.getView().updateView("indexformuladesc");
        this.getView().updateView("indexformulaargs");
    }

    /**
     * 设置fieldKey的mustInput
     */
    private void setMustInput(String key, boolean mustInput) {
        // The key must name a field control. The cast fails for any other control type.
        FieldEdit edit = (FieldEdit) this.getControl(key);
        edit.setMustInput(mustInput);
    }

    /**
     * 锁定控件
     */
    private void lockCtrls() {

        // The category is locked for every status except add-new.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        if (!status.equals(OperationStatus.ADDNEW)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"category"});
        }

        // For a saved record, a system index loses its whole content panel, while any other saved
        // index has only its category locked. A reference found through either isRefrenced or
        // getAllRefs also disables the controls listed in referencedLockCtrl and records
        // "isRefrenced" in the page cache.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if (pkValue > 0L) {
            Boolean isSystem = (Boolean) getModel().getValue(F_IS_SYSTEM);
            if (Boolean.TRUE.equals(isSystem)) {
                // 系统指标不能编辑
                this.getView().setEnable(Boolean.FALSE, new String[]{"conentpanel"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"category"});
            }
            if (BaseDataRefrenceHelper.isRefrenced(FORMID, pkValue) || BaseDataRefrenceHelper.getAllRefs(FORMID, pkValue).size() > 0) {
                this.getView().setEnable(Boolean.FALSE, referencedLockCtrl);
                this.getPageCache().put("isRefrenced", "true");
            }
        }
    }

    /**
     * 解锁控件
     */
    private void unlockCtrls() {
        // Reverses only the reference lock. The category and content-panel locks stay in place.
        this.getView().setEnable(Boolean.TRUE, referencedLockCtrl);
        this.getPageCache().remove("isRefrenced");
    }

    /**
     * 获取系统
     */
    private DynamicObject getFsystem() {
        // Shows the "choose an analysis system first" tip and returns null. Every caller treats
        // null as a reason to cancel or stop.
        DynamicObject dy = (DynamicObject) this.getModel().getValue(F_SYSTEM);
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。", "IBAIndexEdit_6", "macc-iba-formplugin"));
            return null;
        } else {
            return dy;
        }
    }

    private IndexSourceModel getIndexSourceModel() {

        try {
            // The source model is derived from the whole current entity. Any failure is shown as a
            // tip and turned into null, which callers handle as "do nothing".
            return BusinessDynamicFactory.createIndexSourceModelByIndex(this.getModel().getDataEntity());
        } catch (Exception ex) {
            this.getView().showTipNotification(ex.getMessage());
            return null;
        }
    }

    private String getCreateOrg() {

        // The creating organisation id as text. A missing id becomes the text "null".
        return String.valueOf(this.getModel().getValue("createorg_id"));

    }


    /**
     * 跳转到"设置数据聚合方式"
     */
    private void jumpToSetAggregateformula() {

        // A null source model means the error has already been shown, so no dialog is opened.
        IndexSourceModel indexSourceModel = this.getIndexSourceModel();
        if (indexSourceModel == null) {
            return;
        }

        // Carries the shown description and hidden tag keys together with the model type, model
        // id, entity number and current formula JSON into the aggregation formula dialog.
        TagTextFiledData data = new TagTextFiledData("aggregateformuladesc", "aggregateformula_tag").pickValue(this.getModel());
        data.getParams().put("modeltype", indexSourceModel.getModelType());
        data.getParams().put("modelid", indexSourceModel.getPkValue());
        data.getParams().put("entityNumber", indexSourceModel.getEntitynumber());
        data.getParams().put("formulaJson", (String) this.getModel().getValue("aggregateformula_tag"));
        ModelFormulaEdit.openBy(this, data);
    }

    /**
     * 跳转到“复杂条件过滤”
     */
    private void jumpToQFilterSettingDialog() {

        IndexSourceModel indexSourceModel = this.getIndexSourceModel();

        if (indexSourceModel == null) {
            return;
        }
        // The filter dialog receives the model type, model id, entity number and the stored
        // condition JSON. Its result returns under "set_dimension_filter".
        ConditionViewParam params = new ConditionViewParam();
        //设置对象类型
        params.setModeltype(indexSourceModel.getModelType());
        //设置模型id
        params.setModelId(indexSourceModel.getID());
        //设置对象编码
        params.setEntitynumber(indexSourceModel.getEntitynumber());
        //设置json string
        params.setComplexJson((String) this.getModel().getValue(FAFUtils.bigTextField(F_DIMENSIONCONDITION)));

        ModelConditionEdit.openBy(this, "set_dimension_filter", params);
    }

    /**
     * 跳转到计算公示设置
     */
    private void jumpToFormulaCalculation() {
        DynamicObject f_system = this.getFsystem();

        // Without a chosen system, getFsystem shows its tip and the editor is not opened.
        // Otherwise it starts from the stored expression and description.
        if (f_system != null) {
            String indexformula = (String) this.getModel().getValue(F_INDEXFORMULA);
            String indexformulaDesc = (String) this.getModel().getValue(F_INDEXFORMULADESC);
            IBACalculationFormulaEdit.jumpMe(this.getView(), indexformula, indexformulaDesc, this, f_system);
        }
    }

    /**
     * 打开对应获值模型的指标选择
     */
    private void openToQingModelerIndex(TagTextFiledData data) {
        IndexSourceModel indexSourceModel = this.getIndexSourceModel();
        // A selector opens only for a value-model source. Any other source model, or null, opens
        // nothing.
        if(indexSourceModel instanceof GetValueModelBusinessDynamic) {
            SourceDataTypeEnum typeEnum = ((GetValueModelBusinessDynamic) indexSourceModel).getSourceDataTypeEnum();
            // For the modeler source, the modal metric selector is single-select and filtered to
            // the value model's modeler number, with the current hidden value preselected as a
            // one-element JSON list.
            if(typeEnum == SourceDataTypeEnum.QING_MODELER) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setFormId("qing_modeler_metric_f7");
                fsp.setCustomParam("F7type", "3");
                fsp.setCustomParam("metricModelNumber", ((GetValueModelBusinessDynamic) indexSourceModel).getQingModelNumber());
                fsp.setCustomParam("isPreset", "false");
                fsp.setCustomParam("isMutiSelect", "false");
                fsp.setCustomParam("isAdmin", "true");
                fsp.setCustomParam("selected", SerializationUtils.toJsonString(Collections.singletonList(data.getValue())));

                CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(),
                        "actionid_qingmodeler_3");
                fsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(fsp);
            } else {
                // Any other source type opens the dataset field selector for the source dataset's
                // id, with no preselection. The result returns under "actionid_chatbi_3".
                FormShowParameter fsp = new FormShowParameter();
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setFormId("chatbi_dataset_f7");
                fsp.setCustomParam("F7type", "FIELD");
                Map<String, Object> sourceDataset = ((GetValueModelBusinessDynamic) indexSourceModel).getSourceDataset();
                fsp.setCustomParam("id", sourceDataset.get("id"));
                fsp.setCustomParam("indexType", "METRIC");
                fsp.setCustomParam("isMutiSelect", "false");
                fsp.setCustomParam("selected", "");

                CloseCallBack closeCallBack = new CloseCallBack(IBAIndexEdit.class.getName(),
                        "actionid_chatbi_3");
                fsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(fsp);
            }
        }
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        // For each basedata lookup on an imported row, the matching candidate ids are narrowed to
        // records that belong to the row's analysis system. Rows without a source or without
        // lookups are skipped.
        try {
            if (Objects.isNull(e.getSource())){
                return;
            }
            if (e.getSearchResult()==null || e.getSearchResult().isEmpty()){
                return;
            }
            RowMapper source = (RowMapper) e.getSource();
            Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
            // The system is taken from the row, or else from its parent row. If neither has one,
            // the exception is rethrown below as a KDBizException.
            JSONObject systemJSONObject = (JSONObject) source.getSourceObj().get("system");
            if (systemJSONObject==null) {
                systemJSONObject = (JSONObject) source.getParent().getSourceObj().get("system");
            }
            Object anaSystemNumber = systemJSONObject.get("number");
            for(Map.Entry<BasedataItem,List<Object>> entry : searchResult.entrySet()){
                BasedataItem queryCriteria = entry.getKey();
                List<Object> idList = entry.getValue();
                if(Objects.isNull(queryCriteria) || kd.bos.util.CollectionUtils.isEmpty(idList)){
                    continue;
                }
                List<Object> objectList = null;
                // 修正基础资料表查询id条件
                if("iba_analysismodel".equals(queryCriteria.getEntityNumber())){
                    QFilter[] filters = {
                            new QFilter("id", "in", idList),
                            new QFilter("analysis_system.number","=",anaSystemNumber)
                    };
                    objectList = QueryServiceHelper.queryPrimaryKeys("iba_analysismodel", filters, "id desc", 2);
                }
                if("iba_getvaluemodel".equals(queryCriteria.getEntityNumber())){
                    QFilter[] filters = {
                            new QFilter("id", "in", idList),
                            new QFilter("system.number","=",anaSystemNumber)
                    };
                    objectList = QueryServiceHelper.queryPrimaryKeys("iba_getvaluemodel", filters, "id desc", 2);
                } else if("iba_dimension".equals(queryCriteria.getEntityNumber())){
                    QFilter[] filters = {
                            new QFilter("id", "in", idList),
                            new QFilter("system.number","=",anaSystemNumber)
                    };
                    objectList = QueryServiceHelper.queryPrimaryKeys("iba_dimension", filters, "id desc", 2);
                } else if("iba_measure".equals(queryCriteria.getEntityNumber())){
                    QFilter[] filters = {
                            new QFilter("id", "in", idList),
                            new QFilter("system.number","=",anaSystemNumber)
                    };
                    objectList = QueryServiceHelper.queryPrimaryKeys("iba_measure", filters, "id desc", 2);
                }


                // The list is replaced in place only when the system filter finds something. An
                // empty result leaves the original candidates untouched.
                if(objectList != null && objectList.size() > 0){
                    idList.clear();
                    idList.addAll(objectList);
                }
            }

        } catch (Exception ex) {

            // Any failure stops the import of this row, with the cause wrapped under the
            // "beforeImportData_erro" code.
            throw new KDBizException(ex, new ErrorCode("beforeImportData_erro", ex.getMessage()));

        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        try {
            Map<String, Object> sourceData = e.getSourceData();
            String precision = (String) sourceData.get("precision");
            // An imported precision of exactly "20" is cleared before the row is mapped.
            if ("20".equals(precision)) {
                sourceData.put("precision", null);
            }
            Object category = sourceData.get(F_CATEGORY);
            // Only elementary rows carry a model-based dimension condition that needs rewriting.
            // The row must provide system and model JSON objects with a number.
            if (FAFIndexCategoryEnum.ELEMENTARY.eq(category)) {
                sourceData.get("dimensioncondition_tag");

                Object modeltype = sourceData.get("modeltype");

                String systemNumber = String.valueOf(((JSONObject) sourceData.get(F_SYSTEM)).getString("number"));

                DynamicObject model = null;
                // Object type "0" looks the model up in iba_analysismodel by number within the
                // row's system. Any other type looks it up in iba_getvaluemodel.
                if ("0".equals(modeltype)) {
                    String modelNumber = String.valueOf(((JSONObject) sourceData.get(F_MODEL)).getString("number"));

                    QFilter qfilter = new QFilter("number", "=", modelNumber).and("analysis_system.number", "=", systemNumber);

                    model = BusinessDataServiceHelper.loadSingleFromCache("iba_analysismodel", qfilter.toArray());
                } else {
                    String modelNumber = String.valueOf(((JSONObject) sourceData.get("getvmodel")).getString("number"));

                    QFilter qfilter = new QFilter("number", "=", modelNumber).and("system.number", "=", systemNumber);

                    model = BusinessDataServiceHelper.loadSingleFromCache("iba_getvaluemodel", qfilter.toArray());
                }

                IndexSourceModel sourceModel = BusinessDynamicFactory.createIndexSourceModel(String.valueOf(modeltype), model);
                // The imported condition JSON is passed through processFilterCondition for this
                // source model, and the result replaces it in the row.
                String newJson = FAFIndexBusinessHelper.processFilterCondition(sourceModel, String.valueOf(sourceData.get("dimensioncondition_tag")));
                sourceData.put("dimensioncondition_tag", newJson);
            }

            // Runs for every category, so each imported row must name a group object.
            this.validIndexGroup(sourceData);

        } catch (Exception ex) {

            throw new KDBizException(ex, new ErrorCode("beforeImportData_erro", ex.getMessage()));

        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        // For each resolved basedata entry, the unit's resolved primary key is written straight
        // into unit_id.
        Map<BasedataItem,Object> basedataPks = e.getBasedataPks();
        for (Map.Entry<BasedataItem,Object> entry : basedataPks.entrySet()) {
            BasedataItem key = entry.getKey();
            Object value = entry.getValue();
            if("unit".equals(key.getFieldKey())) {
                getModel().setValue("unit_id",value);
            }
        }

    }

    private void validIndexGroup(Map<String, Object> sourceData) {

        // Makes sure the imported row's group exists, checking by number only. When no
        // iba_fasindexgroup has that number, a top-level group is created with the number as long
        // number, the name as full name, status "C", enabled and level 1, and it goes through the
        // save operation.
        String number = (String) ((JSONObject) sourceData.get(F_GROUP)).get("number");
        String name = (String) ((JSONObject) sourceData.get(F_GROUP)).get("name");
        boolean exists = QueryServiceHelper.exists("iba_fasindexgroup", (new QFilter("number", "=", number)).toArray());
        if (!exists) {//为false则塞入新数据

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("iba_fasindexgroup");
            dynamicObject.set("number", number);
            dynamicObject.set("name", name);
            dynamicObject.set("longnumber", number);
            dynamicObject.set("fullname", name);
            dynamicObject.set("status", "C");
            dynamicObject.set("enable", 1);
            dynamicObject.set("level", 1);
            OperationServiceHelper.executeOperate("save"
                    , "iba_fasindexgroup"
                    , new DynamicObject[]{dynamicObject}
                    , OperateOption.create());

        }
    }


}
