/*
 * Drives the risk item edit form: a risk item takes its values either from a financial index
 * (fasindex) or from an AI semantic index (agentindex), chosen by the indexsource field.
 * Property-change handlers keep the dependent fields in step when the source, index, value type,
 * unit or analysis scenes change: model, default dimensions, value-type options, unit options,
 * visibility, and the per-row index and chart unit on the "entryentity" rows. Load, copy and
 * create hooks rebuild the same visibility and option state, because combo items and visibility
 * are view state and are not stored with the data. Click and toolbar handlers open the
 * trigger-condition dialog and the index preview or test-calculation forms. Dimension F7 pickers
 * are restricted to the dimensions the chosen index allows. Many paths branch on whether the agent
 * index is multi-aspect ("mulaspect"), which moves unit and chart-unit editing from header fields
 * onto entry rows.
 */
package kd.macc.iba.rsa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.faf.dto.TagTextFiledData;
import kd.macc.iba.rsa.enums.IndexSourceEnum;
import kd.macc.iba.rsa.enums.RiskNumericalUnitEnum;
import kd.macc.iba.rsa.external.FasindexHelper;
import kd.macc.iba.rsa.helper.AgentIndexHelper;
import kd.macc.iba.rsa.model.RiskAnalysisSceneDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 风险指标
 */
public class RiskItemEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Each key names both a model property and the control bound to it. FIELD_AGENT_INDEX and
     * FIELD_FASINDEX are also the values the indexsource field is compared against in click and
     * indexSourceChange, so renaming either constant changes those comparisons too.
     */
    private static final String FIELD_FASINDEX = "fasindex";
    private static final String FIELD_AGENT_INDEX = "agentindex";
    private static final String FIELD_DEFAULTDIMENSION = "defaultdimension";
    private static final String FIELD_OTHERDIMENSION = "otherdimension";
    private static final String FIELD_MODEL = "model";
    private static final String FIELD_CREATEORG = "createorg";
    /**
     * Toolbar item key handled in itemClick to open the index preview.
     */
    private static final String CONTROL_PREVIEW = "preview";
    private static final String FIELD_END = "end";
    private static final String FIELD_START = "start";
    private static final String FIELD_NUMERICALUNIT = "numericalunit";
    private static final String FIELD_FASINDEXUNIT = "fasindexunit";
    private static final String FIELD_VALUETYPE = "valuetype";
    private static final String FIELD_INDEX_SOURCE = "indexsource";
    /**
     * Keys of fields on each "entryentity" row: the chosen analysis scenes, and the index, unit
     * category and chart unit that come from them. They are read and written with a row index or
     * on row objects, and are hidden or shown as a group depending on multi-aspect mode.
     */
    private static final String ENTITY_ANALYSISSCENE = "analysisscene";
    private static final String FIELD_UNITCATEGORY = "unitcategory";
    private static final String FIELD_CHARTUNIT = "chartunit";
    private static final String ENTITY_FASINDEX = "index_fasindex";
    private static final String ENTITY_UNITCATEGORY = "index_unitcategory";
    private static final String ENTITY_CHARTUNIT = "index_chartunit";

    /**
     * Hooks this plugin into the F7 pickers of both dimension fields and both index fields, so
     * beforeF7Select runs before each lookup opens. It also routes clicks on the "condition" field
     * to click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit defaultDimension = this.getControl(FIELD_DEFAULTDIMENSION);
        defaultDimension.addBeforeF7SelectListener(this);
        BasedataEdit otherDimension = this.getControl(FIELD_OTHERDIMENSION);
        otherDimension.addBeforeF7SelectListener(this);
        BasedataEdit fasindex = this.getControl(FIELD_FASINDEX);
        fasindex.addBeforeF7SelectListener(this);
        BasedataEdit agentIndex = this.getControl(FIELD_AGENT_INDEX);
        agentIndex.addBeforeF7SelectListener(this);
        // "condition" is an entry field, so clicks on it arrive in click() and open the
        // trigger-condition dialog.
        addClickListeners("condition");

    }

    /**
     * Opens the trigger-condition editor for the current entry row. An index pk must be resolved
     * first. In agent mode it comes from the current row's index_fasindex, and in multi-aspect
     * mode analysis scenes must also be chosen. In fasindex mode it comes from the header
     * fasindex. Every missing prerequisite shows a tip and returns without opening the dialog.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        String btnKey = ctl.getKey();
        IDataModel model = this.getModel();
        if ("condition".equals(btnKey)) {
            String indexSource = (String)model.getValue(FIELD_INDEX_SOURCE);
            if(StringUtils.isEmpty(indexSource)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择指标来源。", "RiskItemEdit_0", "macc-iba-formplugin"));
                return;
            }
            // 0 marks that no index id was resolved. An agent row whose index_fasindex is not a
            // DynamicObject keeps 0 and is stopped by the check below.
            Long fasIndexId = 0L;
            if(FIELD_AGENT_INDEX.equals(indexSource)){
                if (this.getModel().getValue(FIELD_AGENT_INDEX) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择AI语义指标。", "RiskItemEdit_1", "macc-iba-formplugin"));
                    return;
                }
                // The dialog works on one row at a time, so the analysis scenes and index are read
                // from the row that is current in the entry grid.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                if (this.isMulAspect()) {
                    DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue(ENTITY_ANALYSISSCENE,rowIndex);
                    if (collection == null || collection.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择“指标口径”。", "RiskItemEdit_2", "macc-iba-formplugin"));
                        return;
                    }
                }
                Object indexFasindex = this.getModel().getValue(ENTITY_FASINDEX,rowIndex);
                if(indexFasindex instanceof  DynamicObject) {
                    fasIndexId = ((DynamicObject) indexFasindex).getLong("id");
                }
            } else if(FIELD_FASINDEX.equals(indexSource)){
                Object fasindex = model.getValue(FIELD_FASINDEX);
                if (fasindex == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择指标。", "RiskItemEdit_3", "macc-iba-formplugin"));
                    return;
                }
                fasIndexId = ((DynamicObject)fasindex).getLong("id");
            }

            // 构造维度pk集合
            Set<Long> defaultDimensionIds = ((MulBasedataDynamicObjectCollection) model.getValue(FIELD_DEFAULTDIMENSION)).stream()
                    .map(x -> x.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            Set<Long> otherDimensionIds = ((MulBasedataDynamicObjectCollection) model.getValue(FIELD_OTHERDIMENSION)).stream()
                    .map(x -> x.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            defaultDimensionIds.addAll(otherDimensionIds);

            // This runs after the dimension sets are built, so both dimension fields are read even
            // when the dialog is then refused for a missing index.
            if(fasIndexId==0L){
                this.getView().showTipNotification(ResManager.loadKDString("相关指标不存在。", "RiskItemEdit_4", "macc-iba-formplugin"));
                return;
            }

            // Binds the dialog payload to the "condition" display field and its
            // "conditionjson_tag" JSON field. pickValue reads their current model values so the
            // dialog opens on the existing condition.
            TagTextFiledData data = new TagTextFiledData("condition", "conditionjson_tag");
            data.getParams().put("indexPk", fasIndexId);
            data.getParams().put("dimensionPks", defaultDimensionIds);
            data.pickValue(this.getModel());
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCaption(ResManager.loadKDString("触发条件", "RiskItemEdit_5", "macc-iba-formplugin"));
            fsp.setFormId("iba_indexconditionedit");
            // The payload goes to the dialog as serialized JSON. The close-callback id is matched
            // in closedCallBack, which writes the edited condition back.
            fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
            fsp.setCloseCallBack(new CloseCallBack(this, "actionid_set_value_by_dialog"));
            // The dialog's operation status is taken from the payload, so the dialog opens in the
            // mode data.getStatus() reports.
            fsp.setStatus(OperationStatus.valueOf(data.getStatus()));
            this.getView().showForm(fsp);
        }
    }

    /**
     * After a copy, rebuilds the option lists and visibility that are not carried in the copied
     * data. The agent branch reloads value types and unit category. The fasindex branch rebuilds
     * the numerical-unit combo from the index's unit category.
     */
    @Override
    public void afterCopyData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, FIELD_NUMERICALUNIT, FIELD_FASINDEXUNIT);
        if(indexFromAgent()){
            agentIndexLoadDataVisibleUpdate();
        } else {
            unitControl(((DynamicObject) this.getModel().getValue(FIELD_FASINDEX)).getString(FIELD_UNITCATEGORY));
        }
    }

    /**
     * 新建时初始化字段的可编辑状态与可见性
     * @param e 创建事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // With no index yet there is nothing to base value types on, so value type stays disabled
        // until changeFasindex or changeAgentIndex enables it.
        Object fasindex = this.getModel().getValue(FIELD_FASINDEX);
        if (fasindex == null) {
            this.getView().setEnable(Boolean.FALSE, FIELD_VALUETYPE);
        }
        nonEditable(getNonEditField(true));
        this.getView().setVisible(Boolean.FALSE, FIELD_NUMERICALUNIT, FIELD_FASINDEXUNIT);
    }


    /**
     * Replaces the value-type combo options with the base codes "00".."04" plus the agent index's
     * enabled derivative entries. This is needed on load and copy because combo items set at
     * runtime are not saved.
     */
    private void initAgentIndexValueType(DynamicObject agentIndexDynObj) {
        List<ComboItem> comboItems = buildAgentIndexValueType(agentIndexDynObj);
        ComboEdit comboEdit = this.getControl(FIELD_VALUETYPE);
        comboEdit.setComboItems(comboItems);
    }

    /**
     * isNew=true lists the fields that are always greyed on a new bill. The false list adds
     * number, index, value type, index source and agent index, which become fixed once risk events
     * reference the item. nonEditable only greys them; locking comes from setEnable calls.
     */
    private String[] getNonEditField(boolean isNew) {
        return isNew? (new String[]{"group", FIELD_CREATEORG, FIELD_DEFAULTDIMENSION, FIELD_MODEL, "ctrlstrategy", FIELD_FASINDEXUNIT}) : (new String[]{"number", FIELD_FASINDEX, "group", FIELD_CREATEORG, FIELD_DEFAULTDIMENSION, FIELD_MODEL,"ctrlstrategy", FIELD_VALUETYPE,FIELD_FASINDEXUNIT,FIELD_INDEX_SOURCE,FIELD_AGENT_INDEX});
    }

    /**
     * 加载风险指标
     */
    @Override
    public void afterLoadData(EventObject e) {
        // id > 0 means the bill is already saved. If any iba_riskevent row refers to this risk
        // item, the identifying fields are disabled and greyed so events already raised keep
        // pointing at the same index and value type.
        Long id = (Long)this.getModel().getValue("id");
        if (id > 0L && QueryServiceHelper.exists("iba_riskevent", new QFilter[]{new QFilter("riskitem", "=", id)})) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"number", FIELD_FASINDEX, FIELD_VALUETYPE, FIELD_INDEX_SOURCE, FIELD_AGENT_INDEX});
            nonEditable(getNonEditField(false));
        }
        // Rebuilds source-specific state after load. In fasindex mode all agent-only header and
        // entry fields are hidden.
        if(indexFromAgent()){
            agentIndexLoadDataVisibleUpdate();
        } else {
            unitControl(((DynamicObject) this.getModel().getValue(FIELD_FASINDEX)).getString(FIELD_UNITCATEGORY));
            this.getView().setVisible(Boolean.FALSE, FIELD_UNITCATEGORY, FIELD_CHARTUNIT,ENTITY_ANALYSISSCENE,ENTITY_UNITCATEGORY,ENTITY_CHARTUNIT);
        }
        // 已被风险检查项引用时，分录的触发条件不可编辑
        try (DataSet dataSet = DB.queryDataSet("checkCKSummaryMerged", DBRoute.of("fias"), "select fid from t_iba_riskcheckitem where fbasedataid = ? ", new Object[]{id})) {
            // hasNext only tests for one row: a single risk check item that refers to this item
            // disables "condition" on every entry row, one row index at a time.
            if (dataSet.hasNext()) {
                int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                for (int i = 0; i < entryRowCount; i++) {
                    this.getView().setEnable(Boolean.FALSE,i,"condition");
                }
            }
        }
    }

    /**
     * Restores agent-mode view state: the value-type combo, the single-aspect unit category, and
     * which unit fields are shown. The fasindex-only unit fields are always hidden. Multi-aspect
     * shows the row-level chart unit and unit category. Single-aspect shows the header versions
     * and hides all row-level scene fields.
     */
    private void agentIndexLoadDataVisibleUpdate() {
        DynamicObject agentIndex = (DynamicObject) this.getModel().getValue(FIELD_AGENT_INDEX);
        // Loads the full agent-index record by id; the value types and unit category below are
        // read from that record rather than from the model value.
        DynamicObject agentIndexDynObj = AgentIndexHelper.queryAgentIndexById(agentIndex.get("id"));
        initAgentIndexValueType(agentIndexDynObj);
        initUnitCategory(agentIndexDynObj);
        this.getView().setVisible(Boolean.FALSE, FIELD_NUMERICALUNIT, FIELD_FASINDEXUNIT);
        if (isMulAspect()) {
            this.getView().setVisible(Boolean.FALSE, FIELD_UNITCATEGORY, FIELD_CHARTUNIT);
            this.getView().setVisible(Boolean.TRUE, ENTITY_CHARTUNIT,ENTITY_UNITCATEGORY);
        } else{
            this.getView().setVisible(Boolean.FALSE, ENTITY_ANALYSISSCENE, ENTITY_CHARTUNIT,ENTITY_UNITCATEGORY);
        }
    }

    /**
     * 初始化单位类别
     * 单口径时从AI语义指标关联的指标中带出单位类别，多口径时不处理
     * @param agentIndexDynObj AI语义指标
     */
    private void initUnitCategory(DynamicObject agentIndexDynObj) {
        if(isMulAspect()){
            return;
        }
        // In single-aspect mode the unit category is the one on the agent index's linked fasindex.
        DynamicObject fasIndexDynObj = agentIndexDynObj.getDynamicObject("fasindex");
        this.getModel().setValue(FIELD_UNITCATEGORY, fasIndexDynObj.getString(FIELD_UNITCATEGORY));
        this.getView().updateView(FIELD_UNITCATEGORY);
    }


    /**
     * Only greys the control's font colour ("fc") through control metadata, field by field. It
     * does not lock anything; the matching setEnable calls do that.
     */
    private void nonEditable(String[] fields) {
        for (String field : fields) {
            Map<String, Object> cssMap = new HashMap<>(3);
            cssMap.put("id", field);
            Map<String, Object> itemMap = new HashMap<>();
            itemMap.put("fc", "#b2b2b2");
            cssMap.put("item", itemMap);
            this.getView().updateControlMetadata(field, cssMap);
        }

    }

    /**
     * Only the preview item is handled; other toolbar items fall through to default behaviour.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (CONTROL_PREVIEW.equals(evt.getItemKey())) {
            showFasIndexPreviewForm();
        }
    }

    /**
     * Chooses the preview target. Multi-aspect agent indexes first open a modal that lets the user
     * pick a scene combination, and the test calculation opens from its close callback.
     * Single-aspect agent indexes and fasindex items open the test-calculation report directly, in
     * a new main tab, with the resolved index and the creating org.
     */
    private void showFasIndexPreviewForm() {
        DynamicObject fasindex = (DynamicObject) this.getModel().getValue(FIELD_FASINDEX);
        // The multi-aspect branch always returns. Control falls through to the shared path below
        // only for single-aspect agent indexes, or for fasindex mode when fasindex is set.
        if(indexFromAgent()){
            if (isMulAspect()) {
                DynamicObject agentIndexDynObj = (DynamicObject) this.getModel().getValue(FIELD_AGENT_INDEX);
                if(agentIndexDynObj == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择指标清单。", "RiskItemEdit_6", "macc-iba-formplugin"));
                    return;
                }
                DynamicObject createorg = (DynamicObject) this.getModel().getValue(FIELD_CREATEORG);
                if(createorg == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择创建组织", "RiskItemEdit_7", "macc-iba-formplugin"));
                    return;
                }

                Object valueType = this.getModel().getValue(FIELD_VALUETYPE);
                if(valueType == null || StringUtils.isEmpty(valueType.toString())){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择指标值类型。", "RiskItemEdit_8", "macc-iba-formplugin"));
                    return;
                }

                // Builds two maps keyed by each row's joined scene names: one to the
                // Base64-serialized scene-id set, one to the row's index_fasindex id. Rows whose
                // names join to the same string share a key, and the later row overwrites the
                // earlier one.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                Map<String, String> mulaspectMap = new HashMap(10);
                Map<String, Long> mulIndexMap = new HashMap(10);
                for (DynamicObject dynamicObject : entryEntity) {
                    Set<String> selectSceneIdSet = new HashSet(3);
                    StringBuilder nameSceneSb = new StringBuilder();
                    DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get(ENTITY_ANALYSISSCENE);
                    for (DynamicObject obj : collection) {
                        DynamicObject baseDataObj = obj.getDynamicObject("fbasedataid");
                        selectSceneIdSet.add(baseDataObj.getString("id"));
                        nameSceneSb.append(baseDataObj.getString("name")).append(";");
                    }
                    // Rows with no scenes produce an empty builder and are skipped. Otherwise the
                    // trailing ";" is cut, e.g. scenes A and B give the key "A;B".
                    if(nameSceneSb.length()>0) {
                        mulaspectMap.put(nameSceneSb.substring(0, nameSceneSb.length() - 1), SerializationUtils.serializeToBase64(selectSceneIdSet));
                        mulIndexMap.put(nameSceneSb.substring(0, nameSceneSb.length() - 1), dynamicObject.getLong("index_fasindex.id"));
                    }
                }
                // Closing with a result triggers the "isMulAspect" branch of closedCallBack, which
                // opens the test calculation for the returned index.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("iba_fasindexpreview");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam("mulaspectMap", mulaspectMap);
                fsp.setCustomParam("mulIndexMap", mulIndexMap);
                fsp.setCustomParam("agentIndexId",((DynamicObject) this.getModel().getValue(FIELD_AGENT_INDEX)).getLong("id"));
                fsp.setCustomParam("valuetype",this.getModel().getValue(FIELD_VALUETYPE));
                fsp.setCloseCallBack(new CloseCallBack(this, "isMulAspect"));
                this.getView().showForm(fsp);
                return;
            }
        }else if (fasindex == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择指标。", "RiskItemEdit_3", "macc-iba-formplugin"));
            return;
        }
        // Shared path for single-aspect agent indexes and fasindex mode. The test calculation is
        // run in the context of the creating org.
        DynamicObject createorg = (DynamicObject) this.getModel().getValue(FIELD_CREATEORG);
        if(createorg == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择创建组织", "RiskItemEdit_7", "macc-iba-formplugin"));
            return;
        }
        ReportShowParameter fsp = new ReportShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("iba_fasindex_testcalc");
        if (indexFromAgent()) {
            DynamicObject agentIndex = (DynamicObject) this.getModel().getValue(FIELD_AGENT_INDEX);
            if(agentIndex == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择指标清单。", "RiskItemEdit_6", "macc-iba-formplugin"));
                return;
            }
            DynamicObject agentIndexDynObj = AgentIndexHelper.queryAgentIndexById(agentIndex.getPkValue());
            DynamicObject fasIndexDynObj = agentIndexDynObj.getDynamicObject("fasindex");
            String valueType = (String)this.getModel().getValue(FIELD_VALUETYPE);
            if(valueType == null || StringUtils.isEmpty(valueType)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择指标值类型。", "RiskItemEdit_8", "macc-iba-formplugin"));
                return;
            }
            // Base value-type codes, whose labels appear in buildAgentIndexValueType: original
            // value, year-on-year rate and amount, period-on-period rate and amount. Any other
            // value is a derivative entry id.
            List<String> valueTypes= Arrays.asList("00", "01", "02", "03", "04");
            boolean isDerivativeIndex = StringUtils.isNotEmpty(valueType) && !valueTypes.contains(valueType);
            if (isDerivativeIndex) {
                // 衍生指标，取衍生指标子分录的指标
                DynamicObjectCollection entryEntity = agentIndexDynObj.getDynamicObjectCollection("entryentity");
                // A derivative value type swaps in that entry's derive_fasindex. If no entry id
                // matches, the agent index's base fasindex is kept; if several match, the last one
                // wins.
                for (DynamicObject entry : entryEntity) {
                    String deriveIndex = entry.getString("id");
                    if (StringUtils.equals(deriveIndex, valueType)) {
                        fasIndexDynObj = entry.getDynamicObject("derive_fasindex");

                    }
                }
            }
            fsp.setCustomParam("fasindex", fasIndexDynObj.getPkValue());
        } else{
            fsp.setCustomParam("fasindex", fasindex.getPkValue());
        }
        // The org id is passed as a String, matching the same parameter set in closedCallBack.
        fsp.setCustomParam("useOrgId",String.valueOf(createorg.getPkValue()));
        this.getView().showForm(fsp);

    }

    /**
     * Handles both dialogs this form opens. Each branch needs non-null return data, so cancelling
     * either dialog leaves the form unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        // The preview modal returns the chosen index pk, passed on unchanged as the "fasindex"
        // parameter of the test calculation.
        if("isMulAspect".equals(actionId) && result!=null){
            ReportShowParameter fsp = new ReportShowParameter();
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue(FIELD_CREATEORG);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setFormId("iba_fasindex_testcalc");
            fsp.setCustomParam("fasindex", result);
            fsp.setCustomParam("useOrgId",String.valueOf(createOrg.getPkValue()));
            this.getView().showForm(fsp);
        } else if ("actionid_set_value_by_dialog".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            // Rebuilds the payload from the returned data, applies it, then fillValue writes
            // condition and conditionjson_tag back into the model on the current row.
            TagTextFiledData data = (new TagTextFiledData("condition", "conditionjson_tag")).cast(closedCallBackEvent.getReturnData());
            data.callBackValue(closedCallBackEvent.getReturnData());
            data.fillValue(this.getModel());
            // Refreshes the advanced-condition panel so it shows the condition just written.
            this.getView().updateView("advconap");
        }
    }

    /**
     * Central dispatcher for field edits. Each branch keeps dependent fields consistent with the
     * field that changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change is read; the handlers below assume one value changed.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if ("fasindex".equals(property)) {
            this.changeFasindex((DynamicObject)newValue);
        } else if (FIELD_AGENT_INDEX.equals(property)) {
            this.changeAgentIndex((DynamicObject) newValue);
            // Entry rows carry an index and chart unit taken from the previous agent index. They
            // are cleared only when replacing an earlier choice, not on the first pick.
            if(oldValue != null){
                this.getModel().deleteEntryData("entryentity");
            }
        } else if (FIELD_NUMERICALUNIT.equals(property)) {
            // The header numerical unit is copied into every row's "unit", so all rows use the
            // same unit.
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue("unit", this.getModel().getValue(FIELD_NUMERICALUNIT),i);
            }

        } else if (FIELD_VALUETYPE.equals(property)) {
            // For multi-aspect indexes the row index depends on both value type and scenes, so the
            // rows are cleared and must be re-entered. Single-aspect rows are updated in place.
            if(indexFromAgent()) {
                if (isMulAspect()) {
                    this.getModel().deleteEntryData("entryentity");
                } else {
                    singleAspectValueTypeChange(newValue);
                }
            } else {
                DynamicObject fasindex = (DynamicObject)this.getModel().getValue("fasindex");
                if (fasindex == null) {
                    return;
                }
                String unitCategory = fasindex.getString("unitcategory");

                // Non-rate value types (anything but "01"/"03"): category "1" gets the four
                // magnitude options without percentage, reset to none; category "2" is reset to
                // none and hidden.
                if(!"01".equals(newValue) && !"03".equals(newValue)){
                    if("1".equals(unitCategory)){
                        ComboEdit comboEdit = this.getControl(FIELD_NUMERICALUNIT);
                        List<ComboItem> data = new ArrayList(5);
                        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("无", "RiskItemEdit_9", "macc-iba-formplugin")), RiskNumericalUnitEnum.NULL.getCode()));
                        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("千", "RiskItemEdit_10", "macc-iba-formplugin")), RiskNumericalUnitEnum.THOUSAND.getCode()));
                        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("万", "RiskItemEdit_11", "macc-iba-formplugin")), RiskNumericalUnitEnum.TENTHOUSAND.getCode()));
                        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("亿", "RiskItemEdit_12", "macc-iba-formplugin")), RiskNumericalUnitEnum.HUNDREDMILLION.getCode()));
                        comboEdit.setComboItems(data);
                        this.getModel().setValue(FIELD_NUMERICALUNIT, RiskNumericalUnitEnum.NULL.getCode());
                    }else if("2".equals(unitCategory)){
                        this.getModel().setValue(FIELD_NUMERICALUNIT, RiskNumericalUnitEnum.NULL.getCode());
                        this.getView().setVisible(Boolean.FALSE, FIELD_NUMERICALUNIT);
                    }
                }else{
                    // Rate value types "01"/"03": category "1" adds percentage to the options,
                    // category "2" shows the field again. In every case, including other
                    // categories, the unit becomes percentage.
                    if("1".equals(unitCategory)){
                        ComboEdit comboEdit = this.getControl(FIELD_NUMERICALUNIT);
                        List<ComboItem> data = new ArrayList(5);
                        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("无", "RiskItemEdit_9", "macc-iba-formplugin")), RiskNumericalUnitEnum.NULL.getCode()));
                        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("千", "RiskItemEdit_10", "macc-iba-formplugin")), RiskNumericalUnitEnum.THOUSAND.getCode()));
                        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("万", "RiskItemEdit_11", "macc-iba-formplugin")), RiskNumericalUnitEnum.TENTHOUSAND.getCode()));
                        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("亿", "RiskItemEdit_12", "macc-iba-formplugin")), RiskNumericalUnitEnum.HUNDREDMILLION.getCode()));
                        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("百分比", "RiskItemEdit_13", "macc-iba-formplugin")), RiskNumericalUnitEnum.PERCENTAGE.getCode()));
                        comboEdit.setComboItems(data);
                    } else if ("2".equals(unitCategory)) {
                        this.getView().setVisible(Boolean.TRUE, FIELD_NUMERICALUNIT);
                    }
                    this.getModel().setValue(FIELD_NUMERICALUNIT, RiskNumericalUnitEnum.PERCENTAGE.getCode());
                }
            }
        } else if (ENTITY_ANALYSISSCENE.equals(property)) {
            // The new value is the row's full scene collection, so the row's index is re-derived
            // from the whole selection.
            DynamicObjectCollection collection = (DynamicObjectCollection)newValue;
            analysisSceneChange(collection);
        } else if (FIELD_INDEX_SOURCE.equals(property)) {
            indexSourceChange(newValue);
        } else if ("condition".equals(property) && (newValue == null || StringUtils.isEmpty(newValue.toString()))) {
            this.getModel().setValue("conditionjson_tag", null);
        }
    }

    /**
     * Switching to agent clears fasindex and sets value type "00"; switching to anything else,
     * including null (newValue + "" gives "null"), clears the agent index. Only one index source
     * keeps a value.
     */
    private void indexSourceChange(Object newValue) {
        if(StringUtils.equals(newValue + "",FIELD_AGENT_INDEX)){
            this.getView().setVisible(Boolean.FALSE, FIELD_FASINDEXUNIT,FIELD_NUMERICALUNIT);
            this.getModel().setValue(FIELD_FASINDEX, null);
            this.getModel().setValue(FIELD_VALUETYPE, "00");
        } else{
            this.getModel().setValue(FIELD_AGENT_INDEX, null);
        }
    }

    /**
     * Maps the current row's chosen scenes to an index and chart unit. Base value types are
     * checked against the agent index's own scene entries. Derivative types are checked against
     * that derivative's sub-entries. An invalid combination clears the row's index and chart unit
     * and shows a tip.
     */
    private void analysisSceneChange(DynamicObjectCollection collection) {
        String valueType = (String) this.getModel().getValue(FIELD_VALUETYPE);
        DynamicObject agentIndexDynObj = (DynamicObject) this.getModel().getValue(FIELD_AGENT_INDEX);
        Set<String> selectSceneIdSet = new HashSet<>(3);
        for (DynamicObject obj : collection) {
            DynamicObject baseDataObj = obj.getDynamicObject("fbasedataid");
            String selectSceneId =baseDataObj.getString("id");
            selectSceneIdSet.add(selectSceneId);
        }
        // The rate codes "01"/"03" ask mulAspectAnalysisSceneChange to use the fixed chart unit
        // "7" instead of the scene's own.
        switch (valueType) {
            case "01":
            case "03":
                // 同比、环比增长率：图表显示单位为百分比
                mulAspectAnalysisSceneChange(agentIndexDynObj, selectSceneIdSet, Boolean.TRUE);
                break;
            case "00":
            case "02":
            case "04":
                mulAspectAnalysisSceneChange(agentIndexDynObj, selectSceneIdSet, Boolean.FALSE);
                break;
            default:
                // 衍生指标
                List<RiskAnalysisSceneDTO> riskAnalysisSceneDTOs = AgentIndexHelper.queryAnalysisSceneFromDeriveIndexSubEntry(agentIndexDynObj.getPkValue(),valueType);
                boolean checkSceneValid = AgentIndexHelper.checkAnalysisSceneValid(selectSceneIdSet, riskAnalysisSceneDTOs);
                if(!checkSceneValid){
                    this.getModel().setValue("index_fasindex", null);
                    this.getModel().setValue("index_chartunit", null);
                    this.getView().showTipNotification(ResManager.loadKDString("指标口径与指标清单中的配置不匹配，请重新选择。", "RiskItemEdit_14", "macc-iba-formplugin"));
                    break;
                }
                // Reached only after the check above passes, so a matching scene DTO is expected
                // for the selected id set.
                RiskAnalysisSceneDTO riskAnalysisScene = AgentIndexHelper.getRiskAnalysisSceneDTO(selectSceneIdSet, riskAnalysisSceneDTOs);
                this.getModel().setValue("index_fasindex", riskAnalysisScene.getFasIndex());
                this.getModel().setValue("index_chartunit", riskAnalysisScene.getIndexChartUnit());
                break;
        }
        // Writes to the entry fields are followed by a grid refresh whatever the branch.
        this.getView().updateView("entryentity");
    }

    /**
     * Validates the selected scene ids against the agent index's base scene entries and fills the
     * current row's index and chart unit. isRate=true forces chart unit "7"; otherwise the scene's
     * chart unit is used.
     */
    private void mulAspectAnalysisSceneChange(DynamicObject agentIndexDynObj,Set<String> selectSceneIdSet,boolean isRate) {
        // 基础指标
        List<RiskAnalysisSceneDTO> riskAnalysisSceneDTOList = AgentIndexHelper.queryAnalysisSceneFromIndexEntry(agentIndexDynObj.getPkValue());
        boolean checkValid = AgentIndexHelper.checkAnalysisSceneValid(selectSceneIdSet, riskAnalysisSceneDTOList);
        if(!checkValid){
            this.getView().showTipNotification(ResManager.loadKDString("指标口径与指标清单中的配置不匹配，请重新选择。", "RiskItemEdit_14", "macc-iba-formplugin"));
            this.getModel().setValue("index_fasindex", null);
            this.getModel().setValue("index_chartunit", null);
            return;
        }
        RiskAnalysisSceneDTO riskAnalysisSceneDTO = AgentIndexHelper.getRiskAnalysisSceneDTO(selectSceneIdSet,riskAnalysisSceneDTOList);
        this.getModel().setValue("index_fasindex", riskAnalysisSceneDTO.getFasIndex());
        this.getModel().setValue("index_chartunit", isRate? "7" :riskAnalysisSceneDTO.getIndexChartUnit());
    }

    /**
     * 单口径指标值类型变更
     * @param newValue 值类型变更
     */
    private void singleAspectValueTypeChange(Object newValue) {
        // String.valueOf gives "null" for a null value. The early return guards mainly against a
        // missing agent index, since the record lookup below needs its pk.
        String valueType = String.valueOf(newValue);
        DynamicObject agentIndex = (DynamicObject) this.getModel().getValue(FIELD_AGENT_INDEX);
        if(StringUtils.isEmpty(valueType) || agentIndex == null){
            return;
        }
        DynamicObject agentIndexDynObj = AgentIndexHelper.queryAgentIndexById(agentIndex.getPkValue());
        DynamicObjectCollection riskEntryEntity = this.getModel().getEntryEntity("entryentity");
        // Sets the header chart unit and, for every existing row, the index and chart unit
        // matching the new value type. Base types use the agent index's own fasindex. Derivative
        // types use the matching sub-entry's derive_fasindex, derive_chartunit and its unit
        // category.
        switch (valueType) {
            case "01":
            case "03":
                // 同比、环比增长率：图表显示单位为百分比
                this.getModel().setValue("chartunit","7");
                // 同步更新分录的指标与图表单位
                if(CollectionUtils.isNotEmpty(riskEntryEntity)) {
                    for (DynamicObject riskEntry : riskEntryEntity) {
                        // Rows are written directly on their data objects rather than through the
                        // model, so the updateView at the end is what makes the grid show the new
                        // values.
                        riskEntry.set(ENTITY_CHARTUNIT, "7");
                        riskEntry.set(ENTITY_FASINDEX, agentIndexDynObj.getDynamicObject("fasindex"));
                    }
                }
                break;
            case "00":
            case "02":
            case "04":
                // 原值、同比增长额、环比增长额：取AI语义指标的图表单位
                String chartUnit = agentIndexDynObj.getString("chartunit");
                this.getModel().setValue("chartunit",chartUnit);
                // 同步更新分录的指标与图表单位
                if(CollectionUtils.isNotEmpty(riskEntryEntity)) {
                    for (DynamicObject riskEntry : riskEntryEntity) {
                        riskEntry.set(ENTITY_CHARTUNIT, chartUnit);
                        riskEntry.set(ENTITY_FASINDEX, agentIndexDynObj.getDynamicObject("fasindex"));
                    }
                }
                break;
            default:
                // 衍生指标，取衍生指标子分录的数据
                DynamicObjectCollection entryEntity = agentIndexDynObj.getDynamicObjectCollection("entryentity");
                // Only the sub-entry whose id equals the value type is applied. With no match the
                // header and rows keep their previous values.
                for (DynamicObject entry : entryEntity) {
                    String deriveIndex = entry.getString("id");
                    if (StringUtils.equals(valueType, deriveIndex)) {
                        this.getModel().setValue(FIELD_UNITCATEGORY, entry.getDynamicObject("derive_fasindex").getString(FIELD_UNITCATEGORY));
                        this.getModel().setValue("chartunit", entry.getString("derive_chartunit"));
                        if(CollectionUtils.isNotEmpty(riskEntryEntity)) {
                            for (DynamicObject riskEntry : riskEntryEntity) {
                                riskEntry.set(ENTITY_FASINDEX, entry.getDynamicObject("derive_fasindex"));
                                riskEntry.set(ENTITY_CHARTUNIT, entry.getString("derive_chartunit"));
                            }
                        }
                    }
                }
                break;
        }
        // Refreshes the grid once after all row writes.
        this.getView().updateView("entryentity");
    }

    /**
     * Resets to the new agent index. Other dimensions are cleared and value type goes back to
     * "00". Model, default dimensions and value-type options are taken from the full agent-index
     * record. Clearing the index disables value type and empties model and default dimensions.
     */
    private void changeAgentIndex(DynamicObject newAgentIndex) {
        this.getModel().setValue(FIELD_OTHERDIMENSION, null);
        this.getModel().setValue(FIELD_VALUETYPE, "00");
        if (newAgentIndex != null) {
            this.getView().setEnable(Boolean.TRUE, new String[]{FIELD_VALUETYPE});
            DynamicObject agentIndexDynObj = AgentIndexHelper.queryAgentIndexById(newAgentIndex.get("id"));
            Object pk = agentIndexDynObj.get("anasystem");
            this.getModel().setValue(FIELD_MODEL, pk);
            // Default dimensions are the dimension rows of dimnesstype "0" or "1"; the rest feed
            // the other-dimension picker.
            List<Long> dimensionIdList = fetchAgentIndexDefaultDimensionIds(agentIndexDynObj);
            Object[] ids = dimensionIdList.toArray(new Object[0]);
            this.getModel().setValue(FIELD_DEFAULTDIMENSION, ids);
            List<ComboItem> comboItems = buildAgentIndexValueType(agentIndexDynObj);
            ComboEdit comboEdit = this.getControl(FIELD_VALUETYPE);
            comboEdit.setComboItems(comboItems);
            // Multi-aspect shows per-row scene, chart unit and unit category. Single-aspect copies
            // unit category and chart unit onto the header and pushes the base fasindex and chart
            // unit onto existing rows, which is consistent with value type "00" just set.
            if (isMulAspect()) {
                this.getView().setVisible(Boolean.TRUE, ENTITY_ANALYSISSCENE,ENTITY_CHARTUNIT,ENTITY_UNITCATEGORY);
                this.getView().setVisible(Boolean.FALSE, FIELD_UNITCATEGORY, FIELD_CHARTUNIT);
            } else{
                this.getView().setVisible(Boolean.TRUE, FIELD_UNITCATEGORY, FIELD_CHARTUNIT);
                this.getView().setVisible(Boolean.FALSE, ENTITY_ANALYSISSCENE, ENTITY_CHARTUNIT,ENTITY_UNITCATEGORY);
                this.getModel().setValue(FIELD_UNITCATEGORY,agentIndexDynObj.getString("fasindex.unitcategory"));
                this.getModel().setValue(FIELD_CHARTUNIT,agentIndexDynObj.getString(FIELD_CHARTUNIT));

                // 同步更新分录的指标与图表单位
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                if(CollectionUtils.isNotEmpty(entryentity)) {
                    for (DynamicObject entry : entryentity) {
                        entry.set(ENTITY_FASINDEX, agentIndexDynObj.getDynamicObject("fasindex"));
                        entry.set(ENTITY_CHARTUNIT, agentIndexDynObj.getString(FIELD_CHARTUNIT));
                    }
                }
                this.getView().updateView("entryentity");
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, FIELD_VALUETYPE);
            this.getModel().setValue(FIELD_DEFAULTDIMENSION, null);
            this.getModel().setValue(FIELD_MODEL, null);
        }

    }
    
    /**
     * 构建AI语义指标值类型
     * 1.原值
     * 2.同比增长率
     * 3.同比增长额
     * 4.环比增长率
     * 5.环比增长额
     * 6.衍生指标
     * @param agentIndex AI语义指标
     * @return 指标值列表
     */
    private List<ComboItem> buildAgentIndexValueType(DynamicObject agentIndex){
        // Example of the display name: agent index "Sales" with derivative "Sales avg" shows "
        // avg". If the agent name is not contained, the full derivative name is shown.
        DynamicObjectCollection entryentity = agentIndex.getDynamicObjectCollection("entryentity");
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("原值", "RiskItemEdit_15", "macc-iba-formplugin")), "00"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("同比增长率", "RiskItemEdit_16", "macc-iba-formplugin")), "01"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("同比增长额", "RiskItemEdit_17", "macc-iba-formplugin")), "02"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("环比增长率", "RiskItemEdit_18", "macc-iba-formplugin")), "03"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("环比增长额", "RiskItemEdit_19", "macc-iba-formplugin")), "04"));
        for (DynamicObject entry : entryentity) {
            String deriveFetchType = entry.getString("derive_fetchtype");
            boolean deriveEnable = entry.getBoolean("derive_enable");
            // A derivative with fetch type "0" or marked not enabled is skipped, so it cannot be
            // chosen as a value type.
            if (StringUtils.equals(deriveFetchType, "0") || Boolean.FALSE.equals(deriveEnable)) {
                // 取数方式为"0"或已停用的衍生指标不显示
                continue;
            }
            String deriveIndexName = entry.getString("deriveindexname");
            boolean contains = deriveIndexName.contains(agentIndex.getString("name"));
            String displayName = contains? StringUtils.substringAfter(deriveIndexName, agentIndex.getString("name")):deriveIndexName;
            // The item value is the derivative entry's id, so valuetype holds either a base code
            // "00".."04" or an entry id. Code that switches on valuetype treats every other value
            // as a derivative.
            data.add(new ComboItem(new LocaleString(displayName), entry.getString("id")));
        }
        return data;
    }

    /**
     * 从AI语义指标中获取默认维度
     * @param agentIndex AI语义指标
     * @return 维度id集合
     */
    private static List<Long> fetchAgentIndexDefaultDimensionIds(DynamicObject agentIndex) {
        // Collects the dimension ids from "dimentry" rows of dimnesstype "0" or "1", in row order.
        // The complementary set is built by fetchAgentIndexOtherDimensionIds.
        DynamicObjectCollection dimentrys = agentIndex.getDynamicObjectCollection("dimentry");
        List<Long> dimensionIdList = new ArrayList<>();
        for (DynamicObject dimentry : dimentrys) {
            String dimnessType = dimentry.getString("dimnesstype");
            if(StringUtils.equals(dimnessType,"0") || StringUtils.equals(dimnessType,"1")){
                dimensionIdList.add(dimentry.getDynamicObject("dimension").getLong("id"));
            }
        }
        return dimensionIdList;
    }


    /**
     * False when no agent index is chosen, so fasindex mode always takes the single-aspect paths.
     */
    private boolean isMulAspect() {
        DynamicObject agentIndexObj = (DynamicObject)this.getModel().getValue(FIELD_AGENT_INDEX);
        if(agentIndexObj == null){
            return false;
        }
        return agentIndexObj.getBoolean("mulaspect");
    }

    /**
     * Resets to the new fasindex. The agent index and other dimensions are cleared. Model comes
     * from system_id, and default dimensions are the required dimensions for this index and the
     * creating org. Numerical unit and value type are reset before unitControl runs, because it
     * reads value type and copies numerical unit onto every row.
     */
    private void changeFasindex(DynamicObject newFasindex) {
        this.getModel().setValue(FIELD_OTHERDIMENSION, null);
        this.getModel().setValue(FIELD_AGENT_INDEX, null);
        if (newFasindex != null) {
            this.getView().setEnable(Boolean.TRUE, FIELD_VALUETYPE);
            Object pk = newFasindex.get("system_id");
            this.getModel().setValue(FIELD_MODEL, pk);
            DynamicObject org = (DynamicObject)this.getModel().getValue(FIELD_CREATEORG);
            // Requires a creating org, since the required dimensions are looked up per org.
            List<Long> dimensionIdList = FasindexHelper.getNecessityDimensionFromFasindex((Long)newFasindex.getPkValue(), org.getLong("id"));
            Object[] ids = dimensionIdList.toArray(new Object[0]);
            this.getModel().setValue(FIELD_DEFAULTDIMENSION, ids);
            String unitcategory = newFasindex.getString(FIELD_UNITCATEGORY);
            this.getModel().setValue(FIELD_NUMERICALUNIT, RiskNumericalUnitEnum.NULL.getCode());
            this.getModel().setValue(FIELD_VALUETYPE, "00");
            this.unitControl(unitcategory);
        } else {
            this.getView().setEnable(Boolean.FALSE, FIELD_VALUETYPE);
            this.getModel().setValue(FIELD_DEFAULTDIMENSION, null);
            this.getModel().setValue(FIELD_MODEL, null);
        }
    }

    /**
     * On save, derives "existcondition" from the rows so it is true exactly when at least one row
     * has non-blank condition JSON.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            boolean existCondition = entryEntity.stream().anyMatch(
                    x-> kd.bos.dataentity.utils.StringUtils.isNotBlank(x.getString("conditionjson_tag")));
            this.getModel().setValue("existcondition", existCondition);
        }
    }

    /**
     * Restricts the dimension pickers to the dimensions the chosen index allows. Every registered
     * picker, including the two index fields, is cancelled with a tip while index source is empty.
     * The switch then only filters the two dimension fields.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String propertyName = property.getName();
        IDataModel model = this.getView().getModel();

        if(StringUtils.isEmpty((String) model.getValue(FIELD_INDEX_SOURCE))){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择指标来源。", "RiskItemEdit_0", "macc-iba-formplugin"));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        switch (propertyName) {
        case FIELD_DEFAULTDIMENSION:
        case FIELD_OTHERDIMENSION:
            if(indexFromAgent()){
                DynamicObject agentIndex = (DynamicObject) this.getModel().getValue(FIELD_AGENT_INDEX);
                if(agentIndex == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择指标清单。", "RiskItemEdit_6", "macc-iba-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // In agent mode both dimension pickers get the same filter: the agent index's
                // non-default dimensions. An empty list cancels the picker instead of opening an
                // unfiltered one.
                List<Long> otherDimensionIdList = fetchAgentIndexOtherDimensionIds(agentIndex);
                if (CollectionUtils.isEmpty(otherDimensionIdList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("没找到符合条件的维度", "RiskItemEdit_20", "macc-iba-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    QFilter qFilter = new QFilter("id", "in", otherDimensionIdList);
                    beforeF7SelectEvent.addCustomQFilter(qFilter);
                }
            } else {
                DynamicObject fasindex = (DynamicObject) model.getValue(FIELD_FASINDEX);
                if (fasindex == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择指标。", "RiskItemEdit_3", "macc-iba-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // In fasindex mode the filter depends on which picker opened; a null filter
                    // (no ids) cancels the picker.
                    QFilter filter = getFasindexFilter(fasindex, propertyName);
                    if (filter != null) {
                        beforeF7SelectEvent.addCustomQFilter(filter);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("没找到符合条件的维度", "RiskItemEdit_20", "macc-iba-formplugin"));
                        beforeF7SelectEvent.setCancel(true);
                    }
                }
            }
            break;
        }
    }

    /**
     * 获得其他维度id
     * @param agentIndex AI语义指标
     * @return 其他维度id
     */
    private static List<Long> fetchAgentIndexOtherDimensionIds(DynamicObject agentIndex) {
        // Reloads the agent index by id and keeps the dimension rows whose dimnesstype is neither
        // "0" nor "1", i.e. the complement of fetchAgentIndexDefaultDimensionIds.
        DynamicObject agentIndexDyn = AgentIndexHelper.queryAgentIndexById(agentIndex.getLong("id"));
        DynamicObjectCollection dimentrys = agentIndexDyn.getDynamicObjectCollection("dimentry");
        List<Long> otherDimensionIdList = new ArrayList<>();
        for (DynamicObject dimentry : dimentrys) {
            String dimnessType = dimentry.getString("dimnesstype");
            if(!StringUtils.equals(dimnessType,"0") && !StringUtils.equals(dimnessType,"1")){
                otherDimensionIdList.add(dimentry.getDynamicObject("dimension").getLong("id"));
            }
        }
        return otherDimensionIdList;
    }

    /**
     * The default-dimension picker is limited to the index's required dimensions and the
     * other-dimension picker to all of its dimensions, both looked up for the creating org. Null
     * means no ids were found.
     */
    private QFilter getFasindexFilter(DynamicObject fasindex, String propertyName) {
        if (fasindex == null) {
            return null;
        }
        long fasindexId = (Long)fasindex.getPkValue();
        DynamicObject org = (DynamicObject)this.getModel().getValue(FIELD_CREATEORG);
        long orgId = org.getLong("id");
        List<Long> idList = FIELD_DEFAULTDIMENSION.equals(propertyName) ? FasindexHelper.getNecessityDimensionFromFasindex(fasindexId, orgId) : FasindexHelper.getDimensionFromFasindex(fasindexId, orgId);
        return idList != null && !idList.isEmpty() ? new QFilter("id", "in", idList) : null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("newentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // A new row starts where the previous row ends, e.g. if row 0 ends at 100, row 1 gets
            // start 100. Row 0 has no predecessor and is left as is.
            if (currentRowIndex > 0) {
                Object endValue = this.getModel().getValue(FIELD_END, currentRowIndex - 1);
                this.getModel().setValue(FIELD_START, endValue, currentRowIndex);
            }
        }
        // Fills the new row from the header. Agent single-aspect rows get the index and chart unit
        // matching the value type. Multi-aspect rows are left empty until scenes are chosen
        // through analysisSceneChange. Fasindex rows get the header numerical unit.
        if (afterDoOperationEventArgs.getSource() instanceof NewEntry) {
            if(indexFromAgent()) {
                DynamicObject agentDynObj = (DynamicObject) this.getModel().getValue(FIELD_AGENT_INDEX);
                if (agentDynObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择指标清单。", "RiskItemEdit_6", "macc-iba-formplugin"));
                    return;
                }

                if (!isMulAspect()) {
                    String valueType = (String) this.getModel().getValue(FIELD_VALUETYPE);
                    DynamicObject agentIndexDynObj = (DynamicObject) this.getModel().getValue(FIELD_AGENT_INDEX);
                    DynamicObject agentIndex = AgentIndexHelper.queryAgentIndexById(agentIndexDynObj.getPkValue());
                    // Same mapping as singleAspectValueTypeChange but for one row. Base types use
                    // the agent's fasindex, the rate types force chart unit "7", and derivatives
                    // use the matching sub-entry.
                    switch (valueType) {
                        case "00":
                        case "02":
                        case "04":
                            this.getModel().setValue("index_fasindex", agentIndex.getDynamicObject("fasindex"));
                            this.getModel().setValue("index_chartunit", agentIndex.getString("chartunit"));
                            break;
                        case "01":
                        case "03":
                            this.getModel().setValue("index_fasindex", agentIndex.getDynamicObject("fasindex"));
                            this.getModel().setValue("index_chartunit", "7");
                            break;
                        default:
                            // 衍生指标，取衍生指标子分录的数据
                            DynamicObjectCollection entryEntity = agentIndex.getDynamicObjectCollection("entryentity");
                            for (DynamicObject entry : entryEntity) {
                                String deriveIndex = entry.getString("id");
                                if (StringUtils.equals(valueType, deriveIndex)) {
                                    this.getModel().setValue("index_fasindex", entry.getDynamicObject("derive_fasindex"));
                                    this.getModel().setValue("index_chartunit", entry.getString("derive_chartunit"));
                                }
                            }
                            break;
                    }
                }
                this.getView().updateView("entryentity");
            } else {
                // With no row index, the value is written to the row the model treats as current,
                // which is the row just added.
                this.getModel().setValue("unit", this.getModel().getValue(FIELD_NUMERICALUNIT));
            }
        }
    }

    /**
     * Renames the fasindexunit control at runtime to show whether it holds a currency or a unit.
     */
    private void changeItemCaption(String caption) {
        Map<String, Object> map = new HashMap(1);
        map.put("caption", new LocaleString(caption));
        this.getView().updateControlMetadata(FIELD_FASINDEXUNIT, map);
    }

    /**
     * Copies the header numerical unit onto every row, then rebuilds the numerical-unit options
     * and visibility for the index's unit category. Category "1" gets the magnitudes, plus
     * percentage only for rate types, and the caption "index currency". Category "0" gets
     * magnitudes plus percentage and per-mille, with fasindexunit hidden. Category "2" gets none
     * and percentage, shown only for rate types, and the caption "index unit".
     */
    public void unitControl(String unitcategory) {
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < entryRowCount; i++) {
            this.getModel().setValue("unit", this.getModel().getValue(FIELD_NUMERICALUNIT),i);
        }
        // Rows are updated before this check, so a null category still syncs row units but leaves
        // options and visibility unchanged.
        if (unitcategory == null) {
            return;
        }
        // Value type must be set here. Callers either set it first (changeFasindex) or run on saved
        // data.
        String valuetype = this.getModel().getValue(FIELD_VALUETYPE).toString();
        switch (unitcategory) {
            case "1":
                this.getView().setVisible(Boolean.TRUE, FIELD_NUMERICALUNIT, FIELD_FASINDEXUNIT);
                ComboEdit comboEdit = this.getControl(FIELD_NUMERICALUNIT);
                List<ComboItem> data = new ArrayList();
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("无", "RiskItemEdit_9", "macc-iba-formplugin")), RiskNumericalUnitEnum.NULL.getCode()));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("千", "RiskItemEdit_10", "macc-iba-formplugin")), RiskNumericalUnitEnum.THOUSAND.getCode()));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("万", "RiskItemEdit_11", "macc-iba-formplugin")), RiskNumericalUnitEnum.TENTHOUSAND.getCode()));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("亿", "RiskItemEdit_12", "macc-iba-formplugin")), RiskNumericalUnitEnum.HUNDREDMILLION.getCode()));

                if ("01".equals(valuetype) || "03".equals(valuetype)) {
                    data.add(new ComboItem(new LocaleString(ResManager.loadKDString("百分比", "RiskItemEdit_13", "macc-iba-formplugin")), RiskNumericalUnitEnum.PERCENTAGE.getCode()));
                }
                comboEdit.setComboItems(data);
                changeItemCaption(ResManager.loadKDString("指标币别", "RiskItemEdit_21", "macc-iba-formplugin"));
                break;
            case "0":
                this.getView().setVisible(Boolean.TRUE, FIELD_NUMERICALUNIT);
                this.getView().setVisible(Boolean.FALSE, FIELD_FASINDEXUNIT);
                comboEdit = this.getControl(FIELD_NUMERICALUNIT);
                data = new ArrayList();
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("无", "RiskItemEdit_9", "macc-iba-formplugin")), RiskNumericalUnitEnum.NULL.getCode()));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("千", "RiskItemEdit_10", "macc-iba-formplugin")), RiskNumericalUnitEnum.THOUSAND.getCode()));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("万", "RiskItemEdit_11", "macc-iba-formplugin")), RiskNumericalUnitEnum.TENTHOUSAND.getCode()));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("亿", "RiskItemEdit_12", "macc-iba-formplugin")), RiskNumericalUnitEnum.HUNDREDMILLION.getCode()));

                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("百分比", "RiskItemEdit_13", "macc-iba-formplugin")), RiskNumericalUnitEnum.PERCENTAGE.getCode()));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("千分比", "RiskItemEdit_22", "macc-iba-formplugin")), RiskNumericalUnitEnum.PERMILLAGE.getCode()));
                comboEdit.setComboItems(data);
                break;
            case "2":
                if ("01".equals(valuetype) || "03".equals(valuetype)) {
                    this.getView().setVisible(Boolean.TRUE, FIELD_NUMERICALUNIT);
                } else {
                    this.getView().setVisible(Boolean.FALSE, FIELD_NUMERICALUNIT);
                }

                this.getView().setVisible(Boolean.TRUE, FIELD_FASINDEXUNIT);
                comboEdit = this.getControl(FIELD_NUMERICALUNIT);
                data = new ArrayList();
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("无", "RiskItemEdit_9", "macc-iba-formplugin")), RiskNumericalUnitEnum.NULL.getCode()));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("百分比", "RiskItemEdit_13", "macc-iba-formplugin")), RiskNumericalUnitEnum.PERCENTAGE.getCode()));
                comboEdit.setComboItems(data);
                changeItemCaption(ResManager.loadKDString("指标单位", "RiskItemEdit_23", "macc-iba-formplugin"));
        }

    }

    /**
     * 获取指标来源
     *
     * @return 指标来源
     */
    private IndexSourceEnum getIndexSource() {
        // Maps the stored indexsource code to IndexSourceEnum.
        IDataModel model = this.getView().getModel();
        String indexSource = (String) model.getValue(FIELD_INDEX_SOURCE);
        return IndexSourceEnum.getByCode(indexSource);
    }

    /**
     * Agent mode holds only when index source equals AGENT_INDEX. Empty or any other source counts
     * as fasindex mode in the branches that call this.
     */
    private boolean indexFromAgent() {
        return getIndexSource() == IndexSourceEnum.AGENT_INDEX;
    }
}
