/*
 * Opens and drives a modal condition editor that filters an index's source data, built on the
 * platform's ConditionEdit. openBy packs the show parameters: the entity number, a property tree
 * limited to the source model's fields, the stored formula passed through a compatibility step,
 * common function types, the model type and id, and an onlyView flag. It also registers a close
 * callback on the caller. In the dialog, afterCreateNewData restores the formula, builds filter
 * columns trimmed against the source model, and locks the editor when onlyView is "true". OK
 * translates the expression and returns the formula JSON. Filter-grid F7 lookups are narrowed by
 * the source model, which is created lazily from the same parameters and cached.
 */
package kd.macc.iba.bservice.conf;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.ConditionViewParam;
import kd.macc.iba.faf.bservice.FAFBasicBusinessServiceHelper;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;

/**
 * 模型条件编辑（过滤指标过滤条件）
 *
 */
public class ModelConditionEdit extends ConditionEdit implements BeforeFilterF7SelectListener {

    private final static Log logger = LogFactory.getLog(ModelConditionEdit.class);

    private final static String FORMID = "iba_botp_condition";

    //参数
    private static final String CustParamKey_Modeltype = "modeltype";
    private static final String CustParamKey_ModelId = "modelId";
    private static final String CustParamKey_OnlyView = "onlyView";
    //返回数据
    private static final String P_CONDITIONJSON = "conditionJson";
    private static final String P_CONDITIONJSONDESC = "conditionDesc";

    /**
     * Holds the source model, filled on first use by getIndexSourceModel and reused after that.
     */
    private IndexSourceModel model;

    /**
     * 打开条件编辑
     */
    public static void openBy(AbstractFormPlugin plugin, String actionId, ConditionViewParam param) {
        try {
            //先打开复杂过滤界面
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId(FORMID);
            fsp.setCaption(ResManager.loadKDString("维度过滤条件", "ModelConditionEdit_0", "macc-iba-formplugin", new Object[0]));
            String entitynumber = param.getEntitynumber();
            fsp.setCustomParam("entitynumber", entitynumber);


            IndexSourceModel indexSourceModel = BusinessDynamicFactory.createIndexSourceModel(param.getModeltype(), param.getModelId());
            // getAllFields(false) supplies the field set that limits the property tree shown in
            // the editor.
            Set<String> set = indexSourceModel.getAllFields(false);

            //维度列表属性及基础资料扩展
            TreeNode treeNode = FAFBasicBusinessServiceHelper.buildDynamicPropertyTree(entitynumber, set);
            String treenodes = SerializationUtils.toJsonString(treeNode);
            fsp.setCustomParam("treenodes", treenodes);
            // The stored complex JSON is passed through the compatibility helper before the dialog
            // reads it as "formula".
            String formula = FAFBasicBusinessServiceHelper.compatibilityJsonText(param.getComplexJson());
            fsp.setCustomParam("formula", formula);
            FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
            fsp.setCustomParam("functiontypes", FunctionTypes.serializeToXML(functionTypes));

            fsp.setCustomParam(CustParamKey_Modeltype, param.getModeltype());
            fsp.setCustomParam(CustParamKey_ModelId, param.getModelId());
            // Model type, id and onlyView are passed so the dialog can rebuild the source model
            // and decide whether it is read-only.
            fsp.setCustomParam(CustParamKey_OnlyView, param.getOnlyView());

            fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
            //打开窗口
            plugin.getView().showForm(fsp);


        } catch (Exception ex) {
            // Any failure is logged and rethrown as a KDBizException that carries only the
            // message.
            logger.info("faf-bservice: show faf_botp_condition erro.", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterGrid filterGrid = this.getControl("ffiltergrid");
        // Registering on the filter grid routes its F7 lookups through beforeF7Select.
        filterGrid.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {

            String conditionJson = this.getView().getFormShowParameter().getCustomParam("formula");
            //反序列化成正确的类型
            CRFormula formulaObj = deserialize(conditionJson);
            setFormulaObj(formulaObj);
            String entityNumber = this.getView().getFormShowParameter().getCustomParam("entitynumber");
            // Filter columns are built only when an entity number is present; otherwise the grid
            // keeps its defaults.
            if (StringUtils.isNotBlank(entityNumber)) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                FilterFieldBuildOption option = new FilterFieldBuildOption();
                option.setCompatibleProductMode(true);
                option.getSelectedEntity().add(entityNumber);
                List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);
                FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
                // The columns are trimmed against the source model through ViewHelper before being
                // shown.
                filterGrid.setFilterColumns(removeInvalidFilterColumns(cols));
                filterGrid.setEntityNumber(entityNumber);
            }

            String onlyView = this.getView().getFormShowParameter().getCustomParam("onlyView");

            // Only the exact string "true" locks the grid, the expression tab and the OK button.
            if ("true".equals(onlyView)){
                this.getView().setEnable(false, new String[]{"ffiltergrid"});
                this.getView().setEnable(false, new String[]{"tabpageap_expression"});
                this.getView().setEnable(false, new String[]{"btnok"});
            }

        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            // Exceptions from the base binding are rethrown as KDBizException with their message.
            super.afterBindData(e);
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }

    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            String conditionJson = this.getView().getFormShowParameter().getCustomParam("formula");
            //反序列化成正确的类型
            CRFormula formulaObj = deserialize(conditionJson);
            getFormulaObj(formulaObj);
            // Step 2: Tran Express
            try {
                String expression = formulaObj.getExpression();
                // A translation failure shows the cause's message when there is one, otherwise the
                // exception's own message, and keeps the dialog open.
                tranExpression(expression);

                String tranExpr = tranFormula(formulaObj);
                formulaObj.setExprTran(tranExpr);
            } catch (Exception exp) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s。", "ModelConditionEdit_1", "macc-iba-formplugin", new Object[0]), (exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage())));
                return;
            }
            // Step 3: Return Param
            Map<String, Object> params = new HashMap<String, Object>();
            // The parent receives the formula JSON under conditionJson and a fixed localized label
            // under conditionDesc.
            params.put(P_CONDITIONJSON, SerializationUtils.toJsonString(formulaObj));
            params.put(P_CONDITIONJSONDESC, ResManager.loadKDString("点击查看", "ModelConditionEdit_2", "macc-iba-formplugin", new Object[0]));

            this.getView().returnDataToParent(params);

            this.getView().close();
        } else if (!this.clickCompareButton(key)) {
            super.click(evt);
        }
    }


    /**
     * Only btnnotequal is mapped, inserting "!=" into the fexpression field; it returns true when
     * it inserted something and false for any other key.
     */
    private boolean clickCompareButton(String compareKey) {
        String compareValue = "";
        if (compareKey.equals("btnnotequal"))
            compareValue = "!=";

        if (!StringUtils.isBlank(compareValue)) {
            FormulaEditHelper.insertExpression(this.getView(), compareKey, "fexpression", compareValue);
            return true;
        }
        return false;
    }


    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        // The grid's field name picks the dimension QFilter from the source model.
        evt.addCustomQFilter(getIndexSourceModel().getDimensionQFilter(evt.getFieldName()));
    }


    private IndexSourceModel getIndexSourceModel() {
        if (model == null) {
            String modelType = this.getView().getFormShowParameter().getCustomParam(CustParamKey_Modeltype);
            // The model id parameter is cast to Long, so it must be stored as a Long or the cast
            // throws.
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ModelId);

            this.model = BusinessDynamicFactory.createIndexSourceModel(modelType, modelId);
            model.getEntitynumber();
        }
        return model;
    }

    private List<Map<String, Object>> removeInvalidFilterColumns(List<Map<String, Object>> cols) {
        return ViewHelper.clipFilterColumns(getIndexSourceModel(), cols);
    }
}
