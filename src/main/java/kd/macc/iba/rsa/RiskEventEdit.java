/*
 * Drives the view and edit form of a risk event bill: it refuses to open without a query
 * permission, adds one text column per extra dimension to the entry entity, and draws matching
 * grid columns and editors when data loads. The dimensions are parsed from the bill's
 * otherdimensionvalue_tag text and kept as JSON in the page cache. This lets getEntityType, which
 * runs before data is loaded, and afterLoadData build from the same column list. Buttons and
 * operations open modal dialogs for trigger conditions, other dimensions, status marking and
 * closing. closedCallBack routes each dialog result by its action id, saving close remarks and
 * refreshing the view.
 */
package kd.macc.iba.rsa;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.entity.DimensionColumn;
import kd.macc.iba.faf.dto.TagTextFiledData;
import kd.macc.iba.helper.DimensionValueHelper;
import kd.macc.iba.rsa.enums.AgentRiskNumericalUnitEnum;
import kd.macc.iba.rsa.enums.RiskEventStatusEnum;
import kd.macc.iba.rsa.enums.RiskNumericalUnitEnum;

/**
 * 风险事件编辑界面插件
 */
public class RiskEventEdit extends AbstractBillPlugIn implements RowClickEventListener {
    /**
     * Key of the detail entry whose grid receives the dynamic dimension columns; it is also the
     * entry key bound to every TextEdit built in buildTextFieldRuntimeMeta.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    private static final String FIELD_ORG = "org";
    private static final String FIELD_PERIOD = "period";
    private static final String FIELD_FASINDEX = "fasindex";
    private static final String FIELD_VALUE = "value";
    private static final String FIELD_RANG = "rang";
    /**
     * Header field holding the raw dimension text that processDimension parses into
     * DimensionColumn entries.
     */
    private static final String FIELD_OTHERDIMENSIONVALUE = "otherdimensionvalue_tag";
    private static final String FIELD_DISPLAYORG = "displayorg";
    private static final String FIELD_DISPLAYPERIOD = "displayperiod";
    private static final String FIELD_DISPLAYFASINDEX = "displayfasindex";
    private static final String FIELD_DISPLAYFASINDEXTEXT = "displayfasindextext";
    private static final String FIELD_DISPLAYVALUE = "displayvalue";
    private static final String FIELD_DISPLAYRANG = "displayrang";
    private static final String FIELD_DISPLAYUNIT = "displayunit";
    private static final String FIELD_UNIT = "unit";

    /**
     * Toolbar item key in itemClick and also the close-callback action id that closedCallBack
     * matches for the marking dialog.
     */
    private static final String ACTION_PROCESS = "process";
    /**
     * Key of the custom large-text control created in onGetControl, and name of the custom
     * parameter passed to the other-dimension dialog.
     */
    private static final String OTHERDIMENSION = "otherdimension";

    @Override
    public void initialize() {
        super.initialize();
        // Declaring the key as custom makes the view request it through onGetControl, where the
        // detail-click override is installed.
        this.getView().addCustomControls(new String[]{OTHERDIMENSION});
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String appId = e.getFormShowParameter().getAppId();
        long currUserId = RequestContext.get().getCurrUserId();
        // The check uses the app id from the show parameters, the current user and a fixed
        // permission item id. On failure the cancel message is set before cancelling, so the user
        // sees why the form did not open.
        boolean havePermission = PermissionServiceHelper.checkPermission(Long.valueOf(currUserId), appId, "rsa_riskevent", "47150e89000000ac");
        if (!havePermission) {
            e.setCancelMessage(ResManager.loadKDString("无“风险预警单”的“查询”权限，请联系管理员。", "RiskEventEdit_0", "macc-iba-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }


    @Override
    public void onGetControl(final OnGetControlArgs e) {
        final String key = e.getKey();
        if (OTHERDIMENSION.equals(key)) {
            // The anonymous subclass overrides detailClick, so the field's detail button opens the
            // other-dimension dialog.
            final LargeTextEdit control = new LargeTextEdit() {
                @Override
                public void detailClick(Map<String, Object> args) {
                    RiskEventEdit.this.jumpToOtherDimensionForm();
                }
            };
            // Key, model and view are assigned by hand because this control is constructed here
            // rather than produced by the view.
            control.setKey(OTHERDIMENSION);
            control.setModel(this.getModel());
            control.setView(this.getView());
            e.setControl(control);
        }
    }

    private void jumpToOtherDimensionForm() {
        // Only the entry's current row is used; its otherdimension_tag value is read as a String
        // and handed to the dialog as a custom parameter.
        final int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        final FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("iba_otherdimension");
        fsp.setCaption(ResManager.loadKDString("其他统计维度", "RiskEventEdit_1", "macc-iba-formplugin", new Object[0]));
        fsp.setCustomParam(OTHERDIMENSION, (String) this.getModel().getValue("otherdimension_tag", rowIndex));
        // No branch in closedCallBack matches "openOtherDimension", so this dialog's result
        // reaches the superclass handler.
        fsp.setCloseCallBack(new CloseCallBack(this, "openOtherDimension"));
        this.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final EntryGrid entryEntity = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        // The plugin itself is the grid's row-click listener; the "condition" control gets a click
        // listener so click() can open the trigger-condition dialog.
        entryEntity.addRowClickListener(this);
        this.addClickListeners("condition");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control ctl = (Control) evt.getSource();
        final String btnKey = ctl.getKey();
        final IDataModel model = this.getModel();
        if ("condition".equals(btnKey)) {
            // Stays 0 when the header fasindex is empty or not a DynamicObject, and is then passed
            // as indexPk unchanged.
            Long fasIndexId = 0L;
            final Object fasindex = model.getValue(FIELD_FASINDEX);
            if (fasindex instanceof DynamicObject) {
                fasIndexId = ((DynamicObject) fasindex).getLong("id");
            }
            final TagTextFiledData data = new TagTextFiledData("condition", "conditionjson_tag");
            data.getParams().put("indexPk", fasIndexId);
            data.pickValue(this.getModel());
            // The status stored in the data object is reused below through
            // OperationStatus.valueOf, so the dialog opens in VIEW status as well.
            data.setStatus(OperationStatus.VIEW.name());
            final FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCaption(ResManager.loadKDString("触发条件", "RiskEventEdit_2", "macc-iba-formplugin", new Object[0]));
            fsp.setFormId("iba_indexconditionedit");
            // The whole data object, including indexPk, travels to the dialog as one JSON custom
            // parameter.
            fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
            fsp.setCloseCallBack(new CloseCallBack(this, "actionid_set_value_by_dialog"));
            fsp.setStatus(OperationStatus.valueOf(data.getStatus()));
            this.getView().showForm(fsp);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        // Before createriskwork, the bill is reloaded from cache by id and its status is read
        // there, not from the form model. Status "3" cancels the operation, shows the
        // already-closed notice and refreshes the form.
        if ("createriskwork".equals(operateKey)) {
            final DynamicObject riskEvent = BusinessDataServiceHelper.loadSingleFromCache(this.getModel().getValue("id"), "iba_riskevent");
            if (riskEvent != null && RiskEventStatusEnum.CLOSE.getCode().equals(riskEvent.get("status"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("该风险预警已关闭。", "RiskEventEdit_3", "macc-iba-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        final OperationResult operationResult = args.getOperationResult();
        // Runs only after a successful closewarn. The first key of the result's bill-number map is
        // taken as the primary key to re-check.
        if ("closewarn".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            final Map<Object, String> billNos = operationResult.getBillNos();
            final Object pkid = billNos.keySet().iterator().next();
            // A fresh query of the status decides the path: if it already equals the close code,
            // only a notice and refresh follow and no dialog opens.
            final DynamicObject riskEvent = QueryServiceHelper.queryOne("iba_riskevent", "status, billno", new QFilter[]{new QFilter("id", "=", pkid)});
            if (riskEvent == null) {
                return;
            }
            if (RiskEventStatusEnum.CLOSE.getCode().equals(riskEvent.getString("status"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("该风险预警已关闭。", "RiskEventEdit_3", "macc-iba-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                return;
            }
            final FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("iba_closeevent");
            fsp.setCaption(ResManager.loadKDString("关闭预警", "RiskEventEdit_4", "macc-iba-formplugin", new Object[0]));
            // All keys of the bill-number map are sent as a JSON set under "pkid". Using
            // operateKey as the callback id makes the "closewarn" branch of closedCallBack handle
            // the result.
            fsp.setCustomParam("pkid", SerializationUtils.toJsonString(billNos.keySet()));
            fsp.setCloseCallBack(new CloseCallBack(this, operateKey));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {

        // The pk id is null for a bill that has not been saved yet, which the check below relies
        // on.
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        /**
         * 获取当前单据ID
         */
        Object billId = billShowParameter.getPkId();

        /**
         * 动态扩展字段
         */
        MainEntityType type = e.getOriginalEntityType();
        try {
            // The clone is installed before the null-id check, so a new bill still runs on a
            // cloned type, just without extra properties.
            MainEntityType newType = (MainEntityType) type.clone();
            e.setNewEntityType(newType);

            if (billId == null) {
                return;
            }
            // Only the dimension text of the saved bill is queried, with the pk converted to Long
            // through its string form.
            DynamicObject currentBill = QueryServiceHelper.queryOne("iba_riskevent",
                    FIELD_OTHERDIMENSIONVALUE,
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(billId.toString()))});


            String otherDimensionValue = currentBill.getString(FIELD_OTHERDIMENSIONVALUE);
            // processDimension also stores the parsed list in the page cache, which afterLoadData
            // later reads instead of parsing again.
            List<DimensionColumn> customerColumn = processDimension(otherDimensionValue);
            buildColumnProp(customerColumn, newType);

        } catch (Exception ex) {
            // Any failure, including CloneNotSupportedException from buildColumnProp, is rethrown
            // as KDBizException carrying only the original message.
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        final IDataModel model = this.getModel();
        // A missing "upper" value is treated as "1". Only then are the dimension columns drawn and
        // the rows given display values; the remark sorting below always runs.
        final String upper = model.getValue("upper") == null ? "1" : model.getValue("upper").toString();
        if ("1".equals(upper)) {
            String otherDimensionValue = (String) model.getValue(FIELD_OTHERDIMENSIONVALUE);
            List<DimensionColumn> columnList = processDimension(otherDimensionValue);
            // drawColumn sends the grid column definitions to the client and buildEdit registers
            // server-side editors; both return at once when the list is null or empty.
            drawColumn(columnList);
            buildEdit(columnList);

            // With dimensions present the agentindex column is hidden, otherwise displayagentindex
            // is hidden, so exactly one of the two stays visible.
            if (columnList != null && columnList.size() > 0) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"agentindex"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"displayagentindex"});
            }

            final DynamicObject fasIndex = (DynamicObject) model.getValue(FIELD_FASINDEX);
            final int entryRowCount = model.getEntryRowCount(ENTRY_ENTITY);
            for (int i = 0; i < entryRowCount; ++i) {
                final DynamicObject org = (DynamicObject) model.getValue(FIELD_ORG);
                model.setValue(FIELD_DISPLAYORG, org.get("name"), i);
                model.setValue(FIELD_DISPLAYFASINDEXTEXT, (fasIndex == null) ? " " : fasIndex.getString("name"), i);
                // A unit code is replaced by its enum name only when it is non-empty, not "0" and
                // known to the enum; otherwise the stored value stays.
                final String unit = model.getValue(FIELD_UNIT, i).toString();
                if (StringUtils.isNotEmpty(unit) && !"0".equals(unit) && RiskNumericalUnitEnum.getEnum(unit) != null) {
                    model.setValue(FIELD_UNIT, RiskNumericalUnitEnum.getEnum(unit).getName(), i);
                }
                final String agentUnit = model.getValue("agentunit", i).toString();
                if (StringUtils.isNotEmpty(agentUnit) && !"0".equals(agentUnit) && AgentRiskNumericalUnitEnum.getEnum(agentUnit) != null) {
                    model.setValue("agentunit", AgentRiskNumericalUnitEnum.getEnum(agentUnit).getName(), i);
                }
                final Object displayValue = model.getValue(FIELD_DISPLAYVALUE, i);
                // A missing or empty indicator value is shown as "0".
                if (displayValue == null || StringUtils.isEmpty(displayValue.toString())) {
                    model.setValue(FIELD_DISPLAYVALUE, "0", i);
                }
                final DynamicObject agentIndex = (DynamicObject) model.getValue("agentindex", i);
                if (agentIndex != null) {
                    model.setValue("displayagentindex", agentIndex.getString("name"), i);
                }

                // Every row receives the same per-key values, since each DimensionColumn carries a
                // single value parsed from the header text.
                setColumnValue(columnList, i);
            }
            // Resetting the flag keeps these display-only writes from leaving the form marked as
            // changed after opening.
            this.getModel().setDataChanged(false);
        }

        DynamicObjectCollection entry = model.getEntryEntity("remarkentryentity"); //获取分录实体集合
        //冒泡排序后，实体集合按日期由大到小显示
        for (int i = 0; i < entry.size() - 1; i++) {
            for (int j = 0; j < entry.size() - 1; j++) {
                Date date = entry.get(j).getDate("remarkdate");
                Date date1 = entry.get(j + 1).getDate("remarkdate");
                if (date.before(date1)) {
                    model.moveEntryRowDown("remarkentryentity", j);
                }
            }
        }
        // After the row moves, the remark grid is redrawn to show the new order.
        this.getView().updateView("remarkentryentity");
    }


    /**
     * Reads the runtime form metadata by the entity's name, then the entity metadata from its
     * entity id. It builds one text editor per dimension column and indexes them in the view so
     * the keys written by setColumnValue have matching controls.
     */
    public void buildEdit(List<DimensionColumn> columnList) {
        if (columnList == null || columnList.isEmpty()) {
            return;
        }
        Container control = (Container) this.getControl("entryentity");

        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        List<Control> list = new ArrayList<>(columnList.size());
        // 获得动态模型的元数据
        MainEntityType mainType = this.getModel().getDataEntityType();
        String entityNumber = mainType.getName();

        // 元数据可以通过MetadataDao API获取
        Long formId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        //为每个维度列构建文本编辑控件
        for (DimensionColumn column : columnList) {
            LocaleString name = new LocaleString(column.getName());
            String key = column.getKey();
            // The column name becomes the editor's caption and the column key becomes both field
            // key and control key.
            list.add(buildTextFieldRuntimeMeta(control, key, name, dataModel, view, entityMeta));
        }
        //把控件加入视图索引
        if (!list.isEmpty()) {
            view.createControlIndex(list);
        }

    }

    private Control buildTextFieldRuntimeMeta(Container entryCon, String key, LocaleString name, IDataModel dataModel, IFormView view, EntityMetadata entityMeta) {
        /*
         * 构建一个文本字段的运行时控件，绑定到分录并加入分录容器
         */
        final EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setKey(key);
        entryFieldAp.setWidth(new LocaleString("100px"));
        entryFieldAp.setName(name);
        final TextField textField = new TextField();
        textField.setName(name);
        textField.setKey(key);
        entryFieldAp.setField(textField);

        // The cast holds because the field attached above is a TextField. Field key, model, view
        // and entry key are then set so the editor works on rows of entryentity.
        final TextEdit bsEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
        bsEdit.setFieldKey(key);
        bsEdit.setModel(dataModel);
        bsEdit.setView(view);
        bsEdit.setEntryKey("entryentity");
        entryCon.getItems().add(bsEdit);
        return bsEdit;

    }


    /**
     * A non-empty cached list always wins and the argument is ignored. An empty parse result is
     * never cached, so a bill without dimensions is parsed again on every call.
     */
    private List<DimensionColumn> processDimension(String otherDimensionValue) {
        //解析自定义维度
        List<DimensionColumn> cacheColumn = getDimensionColumn();
        if (cacheColumn != null && !cacheColumn.isEmpty()) {
            return cacheColumn;
        }

        List<DimensionColumn> dimensionColumnList = doProcessDimension(otherDimensionValue);

        setDimensionColumn(dimensionColumnList);

        return dimensionColumnList;
    }

    private List<DimensionColumn> doProcessDimension(String otherDimensionValue) {
        return DimensionValueHelper.processInEdit(otherDimensionValue, false);
    }

    private List<DimensionColumn> getDimensionColumn() {
        String columnStr = getPageCache().get("dimensionColumn");
        if (StringUtils.isEmpty(columnStr)) {
            return null;
        }

        // A missing or empty cache entry yields null; otherwise fastjson rebuilds the
        // DimensionColumn list from the stored JSON.
        return JSON.parseArray(columnStr, DimensionColumn.class);
    }

    private void setDimensionColumn(List<DimensionColumn> dimensionColumnList) {
        // Empty lists are not stored, which is why processDimension re-parses in that case.
        if (dimensionColumnList == null || dimensionColumnList.isEmpty()) {
            return;
        }

        getPageCache().put("dimensionColumn", JSON.toJSONString(dimensionColumnList));
    }

    /**
     * Writes each column's value into the given row under the column key; those keys exist as
     * entry properties only because buildColumnProp added them in getEntityType.
     */
    private void setColumnValue(List<DimensionColumn> columnList, int rowIndex) {
        if (columnList == null || columnList.isEmpty()) {
            return;
        }

        IDataModel model = getModel();

        for (DimensionColumn dimensionColumn : columnList) {
            model.setValue(dimensionColumn.getKey(), dimensionColumn.getValue(), rowIndex);
        }
    }

    /**
     * Adds one property per dimension to the entry's item type of the cloned entity type. The cast
     * to EntryProp assumes the entry key names an entry property.
     */
    private void buildColumnProp(List<DimensionColumn> columnList, MainEntityType mainEntityType) throws CloneNotSupportedException {
        if (columnList == null || columnList.isEmpty()) {
            return;
        }
        /**
         * 获取分录属性，调用findProperty()
         */
        IDataEntityProperty prop = mainEntityType.findProperty(ENTRY_ENTITY);
        /**
         * 强转为 EntryProp
         */
        EntryProp entryProp = (EntryProp) prop;
        /**
         * 拿到EntryProp entityType的属性集合，内存对象
         */
        DataEntityPropertyCollection propertyCollection = entryProp._collectionItemPropertyType.getProperties();

        /**
         * 以displayrang属性为模板，克隆动态属性加入现有的模型中
         */

        IDataEntityProperty templateProp = propertyCollection.get(FIELD_DISPLAYRANG);

        for (DimensionColumn dimensionColumn : columnList) {
            TextProp textProp =
                    (TextProp) templateProp.clone();
            // Only key and display name differ from the template; a column key equal to an
            // existing property name would add a duplicate name to the collection.
            textProp.setName(dimensionColumn.getKey());
            textProp.setDisplayName(new LocaleString(dimensionColumn.getName()));

            propertyCollection.add(textProp);
        }
        // Indexes are rebuilt after all additions so the new keys can be found by name on the
        // type.
        mainEntityType.createPropIndexsNoCache();
    }

    public void drawColumn(List<DimensionColumn> columnList) {
        if (columnList == null || columnList.isEmpty()) {
            return;
        }
        // Column definitions go to the client through the view proxy as a createGridColumns call
        // on the entry grid, queued with preInvokeControlMethod.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> map = genEntryEntity(columnList);
        clientViewProxy.preInvokeControlMethod(ENTRY_ENTITY, "createGridColumns", new Object[]{map});
    }

    /**
     * Final column order is rk, fseq, the fixed columns in insertion order, then the dimension
     * columns. Example: unit code "2" and dimensions A and B give rk, fseq, displayorg,
     * displayagentindex, displayfasindextext, displayperiod, displayvalue, unit, agentunit,
     * displayrang, A, B, which is twelve columns, with only displayvalue right-aligned.
     */
    private Map<String, Object> genEntryEntity(List<DimensionColumn> columnList) {
        Map<String, Object> map = new HashMap<>();
        map.put("rk", "rk");
        map.put("fseq", "fseq");

        List<Map<String, Object>> list = new ArrayList<>();
        if (columnList != null && !columnList.isEmpty()) {
            for (DimensionColumn columnObject : columnList) {
                String name = columnObject.getName();
                String key = columnObject.getKey();
                Map<String, Object> editMap = genTextEditor();
                list.add(genColumn(key, name, editMap, false));
            }
        }

        Map<String, String> fixMap = getFixColumn();
        Set<Map.Entry<String, String>> entrySet = fixMap.entrySet();
        // The capacity is only an initial sizing hint; the list also takes the rk and fseq columns
        // and later every dimension column.
        List<Map<String, Object>> fixColumnList = new ArrayList<>(fixMap.size() * 2);
        fixColumnList.add(genRKColumn());
        fixColumnList.add(genSeqColumn());
        for (Map.Entry<String, String> entry : entrySet) {
            String name = entry.getValue();
            String key = entry.getKey();
            Map<String, Object> editMap = genTextEditor();
            fixColumnList.add(genColumn(key, name, editMap, FIELD_DISPLAYVALUE.equals(key)));
        }

        fixColumnList.addAll(list);
        map.put("columns", fixColumnList);
        return map;
    }

    private Map<String, String> getFixColumn() {
        // The unit columns depend on the header numericalunit: both are added only when its text
        // is non-empty and not "0".
        String unitCode = getModel().getValue("numericalunit").toString();
        // LinkedHashMap keeps insertion order, and that order becomes the order of the fixed grid
        // columns.
        final Map<String, String> columnMap = new LinkedHashMap<>(6);
        columnMap.put(FIELD_DISPLAYORG, ResManager.loadKDString("组织", "RiskEventEdit_5", "macc-iba-formplugin", new Object[0]));
        columnMap.put("displayagentindex", ResManager.loadKDString("指标清单", "RiskEventEdit_6", "macc-iba-formplugin", new Object[0]));
        columnMap.put(FIELD_DISPLAYFASINDEXTEXT, ResManager.loadKDString("指标", "RiskEventEdit_7", "macc-iba-formplugin", new Object[0]));
        columnMap.put(FIELD_DISPLAYPERIOD, ResManager.loadKDString("期间", "RiskEventEdit_8", "macc-iba-formplugin", new Object[0]));
        columnMap.put(FIELD_DISPLAYVALUE, ResManager.loadKDString("指标值", "RiskEventEdit_9", "macc-iba-formplugin", new Object[0]));
        if (StringUtils.isNotEmpty(unitCode) && !"0".equals(unitCode)) {
            columnMap.put(FIELD_UNIT, ResManager.loadKDString("单位", "RiskEventEdit_10", "macc-iba-formplugin", new Object[0]));
            columnMap.put("agentunit", ResManager.loadKDString("单位", "RiskEventEdit_10", "macc-iba-formplugin", new Object[0]));
        }
        columnMap.put(FIELD_DISPLAYRANG, ResManager.loadKDString("风险等级值范围", "RiskEventEdit_11", "macc-iba-formplugin", new Object[0]));
        return columnMap;
    }


    /**
     * Sequence column: a hidden number field marked isColPageFixed, 100 wide.
     */
    private Map<String, Object> genSeqColumn() {
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", "fseq");
        map.put("header", new LocaleString(ResManager.loadKDString("序号", "RiskEventEdit_12", "macc-iba-formplugin", new Object[0])));
        map.put("isColPageFixed", true);
        map.put("visible", false);
        map.put("type", "numberfield");
        map.put("width", 100);
        return map;
    }

    /**
     * Hidden row-key column, 50 wide, whose dataIndex matches the "rk" entry in the outer map.
     */
    private Map<String, Object> genRKColumn() {
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", "rk");
        map.put("header", new LocaleString("rk"));
        map.put("visible", false);
        map.put("width", 50);
        return map;
    }

    /**
     * Each column gets a 100px width, filtering on and sorting off; a column keyed "accountingorg"
     * is widened to 200px, and isNumber adds right alignment.
     */
    private Map<String, Object> genColumn(String key, String name, Map<String, Object> editor, boolean isNumber) {
        Map<String, Object> map = new HashMap<>();

        //列的字段key
        map.put("dataIndex", key);

        //列的过滤按钮、隐藏等属性
        map.put("filter", true);
        map.put("l", 0);
        map.put("vi", 63);
        map.put("sort", false);
        map.put("w", new LocaleString("100px"));
        if ("accountingorg".equals(key)) {
            map.put("w", new LocaleString("200px"));
        }
        //列的名称
        map.put("header", new LocaleString(name));

        //列的编辑器
        map.put("editor", editor);

        if (isNumber) {
            map.put("text-align", "right");
        }
        return map;
    }

    /**
     * Text editor description with a length range of 0 to 255, shared by fixed and dimension
     * columns alike.
     */
    private Map<String, Object> genTextEditor() {
        Map<String, Object> map = new HashMap<>();
        map.put("maxlength", 255);
        map.put("minlength", 0);
        map.put("mi", false);
        map.put("type", "text");
        return map;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // For the process item the bill is reloaded from cache to check its current status. A
        // closed bill gets an error and a refresh; otherwise the marking dialog opens only when
        // both pk and org id are present.
        String key = evt.getItemKey();
        if (ACTION_PROCESS.equals(key)) {
            final Object pk = this.getModel().getValue("id");
            final Object orgId = this.getModel().getValue("org_id");

            final DynamicObject riskEvent = BusinessDataServiceHelper.loadSingleFromCache(pk, "iba_riskevent");
            if (riskEvent != null && RiskEventStatusEnum.CLOSE.getCode().equals(riskEvent.getString("status"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅允许对未处理和处理中事件做状态标注。", "RiskEventEdit_13", "macc-iba-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                return;
            }
            if (pk != null && orgId != null) {
                // The single pk is wrapped in an array, and ACTION_PROCESS is passed on, matching
                // the action id that closedCallBack checks for.
                EventHandleFormPlugin.openHandle(new Object[]{pk}, this, ACTION_PROCESS, (Long) orgId);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The marking dialog counts as confirmed only when it returns the string "btnok"; any
        // other return data falls through to the branches below.
        if (ACTION_PROCESS.equals(actionId) && "btnok".equals(returnData)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("标注成功。", "RiskEventEdit_14", "macc-iba-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        } else if ("closewarn".equals(actionId)) {
            returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                Map<String, Object> returnDataMap = (Map) closedCallBackEvent.getReturnData();
                // "pkid" holds a JSON set of bill primary keys and "closeexplain" the text that is
                // stored as the remark.
                Set<Long> pkIds = (Set<Long>) SerializationUtils.fromJsonString(returnDataMap.get("pkid").toString(), Set.class);
                String closeExplain = returnDataMap.get("closeexplain").toString();
                // Every listed bill is set to the close code and gets a new remark row carrying
                // the close status, the explanation, the current time and the current user id.
                DynamicObject[] load = BusinessDataServiceHelper.load(pkIds.toArray(), MetadataServiceHelper.getDataEntityType("iba_riskevent"));
                for (DynamicObject dyn : load) {
                    dyn.set("status", RiskEventStatusEnum.CLOSE.getCode());
                    DynamicObjectCollection remarkEntryEntity = dyn.getDynamicObjectCollection("remarkentryentity"); //获取分录实体集合对象
                    DynamicObject entry = new DynamicObject(remarkEntryEntity.getDynamicObjectType()); //声明一个实体集合行
                    entry.set("remarkstatus", RiskEventStatusEnum.CLOSE.getCode()); //对实体集合行的字段赋值
                    entry.set("processremark", closeExplain);
                    entry.set("remarkdate", new Date());
                    entry.set("remarkuser", RequestContext.get().getCurrUserId());
                    remarkEntryEntity.add(entry); //添加到实体集合中
                }
                // All loaded bills are saved in one call, then the form is refreshed so the new
                // status and remark row appear.
                SaveServiceHelper.save(load);
                this.getView().invokeOperation("refresh");
            }

        } else {
            super.closedCallBack(closedCallBackEvent);
        }
    }
}
