/*
 * Edits a value-fetching model. The user picks an analysis system and either source bills (source
 * type "0") or an external metric model or dataset (types "1" and "2"), then fills filter,
 * dimension and measure entries. Framework events (registerListener, beforeF7Select,
 * propertyChanged, click) open modal pickers, and their results come back through closedCallBack,
 * keyed by action id. Changes that wipe data go through a confirm dialog, which confirmCallBack
 * replays from a serialized ChangeDataDTO. For type "0", the bill configuration is serialized as a
 * JoinTableDTO into getdataconfig_tag on save and read back in beforeBindData. The page cache key
 * "periodMatchParam" carries the period matching choice between the billfield dialog, save and
 * reload.
 */
package kd.macc.iba.system.getmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.faf.bservice.EntityFieldTreeBuilderImpl;
import kd.macc.iba.faf.bservice.MatchParam;
import kd.macc.iba.faf.bservice.getv.join.JoinTableDTO;
import kd.macc.iba.faf.bservice.getv.join.JoinTableRelation;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.faf.dto.ChangeDataDTO;
import kd.macc.iba.faf.dto.TagTextFiledData;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;

/**
 * One instance is both the form plugin and the F7 listener for several basedata fields, so a
 * single beforeF7Select dispatches on the property name.
 */
public class GetValueModelEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * 初始化数据行
     */
    private final Map<String, String[]> initRowMetaMap = new LinkedHashMap<>();
    {
        // Maps each entry key to the column order used when rows are flattened to Object[] in
        // filldatas and rebuilt in beforeBindData. A key ending in ".id" names a basedata field
        // whose primary key is stored. LinkedHashMap keeps the filter, dimension, measure order
        // when the map is copied into a DTO.
        initRowMetaMap.put("entryentityfilter", new String[]{"filterbill.id","filterdesc","filterv"});
        initRowMetaMap.put("entryentitydimension", new String[]{"dimension.id",
                "mapbill.id","billfield","billfieldv"});
        initRowMetaMap.put("entryentitymeasure", new String[]{"measure.id",
                "measuremapbill.id","measuremapbillfield","measuremapbillfieldv"});
    }
    /**
     * One callback id serves both the "system" and "sourcebill" confirm dialogs. confirmCallBack
     * tells them apart by the property name inside the serialized ChangeDataDTO passed as the
     * dialog's custom value.
     */
    private static final String CALLBACKID_changedata="callbackid_changedata";

    /**
     * 设置值对话框回调
     */
    private static final String ACTIONID_SET_VALUE_BY_DIALOG="actionid_set_value_by_dialog";

    /**
     * Opens formid as a modal with the tag/value pair serialized under "TagTextFiledData_json".
     * The dialog's return comes back to closedCallBack under ACTIONID_SET_VALUE_BY_DIALOG, where
     * fillValue writes it into the model. Any exception is shown as a tip instead of being thrown.
     */
    public void openTo(String formid, TagTextFiledData data) {
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId(formid);
            fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
            fsp.setCloseCallBack(new CloseCallBack(this, ACTIONID_SET_VALUE_BY_DIALOG));
            getView().showForm(fsp);
        }catch (Exception ex){
            ViewHelper.showTip(getView(),ex);
        }
    }

    /**
     * True only when sourcedatatype is exactly the string "0". Null and every other value take the
     * branches for the model or dataset source types.
     */
    private boolean isQueryFuncDefine(){
        return Objects.equals("0",getModel().getValue("sourcedatatype"));
    }

    /**
     * The click and F7 listeners added here depend on sourcedatatype at the time this runs. The
     * sourcedatatype handler in propertyChanged only calls refreshVisible and does not repeat this
     * registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");

        // These three lookups are filtered by the chosen analysis system, so they get the F7
        // listener whatever the source type is.
        BasedataEdit muldimension = this.getControl("muldimension");
        muldimension.addBeforeF7SelectListener(this);
        BasedataEdit mulmeasure = this.getControl("mulmeasure");
        mulmeasure.addBeforeF7SelectListener(this);
        BasedataEdit dimension = this.getControl("dimension");
        dimension.addBeforeF7SelectListener(this);
        if (isQueryFuncDefine()){


            // Type "0": the tag fields open configuration dialogs on click, and the bill lookups
            // are narrowed to the chosen source bills in beforeF7Select.
            addClickListeners("jointablerelation");
            addClickListeners("filterdesc");
            addClickListeners("billfield");
            addClickListeners("measuremapbillfield");

            BasedataEdit sourcebill = this.getControl("sourcebill");
            sourcebill.addBeforeF7SelectListener(this);
            BasedataEdit filterbill = this.getControl("filterbill");
            filterbill.addBeforeF7SelectListener(this);
            BasedataEdit mapbill = this.getControl("mapbill");
            mapbill.addBeforeF7SelectListener(this);

            BasedataEdit measuremapbill = this.getControl("measuremapbill");
            measuremapbill.addBeforeF7SelectListener(this);
        }else {
            // Other types: the model, dataset and source-dimension fields open their external
            // pickers, and linkfield opens the field selector.
            addClickListeners("qingindexmodel");
            addClickListeners("datasetdesc");
            addClickListeners("qingdimension");
            addClickListeners("linkfield");
        }
    }

    /**
     * Narrows each lookup by property name. For the three system-bound fields a missing analysis
     * system cancels the lookup; getFsystem has already shown the tip, so the return only stops
     * further filtering.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        switch (name) {
            case "dimension":  {
                DynamicObject dy = getFsystem();
                if (dy==null){
                    evt.setCancel(true);
                    return;
                }
                // Limits candidates to the chosen system. The next filter excludes dimensions
                // whose number starts with index_.
                evt.getCustomQFilters().add(new QFilter("system", "=", dy.getPkValue()));
                evt.getCustomQFilters().add(new QFilter("number", "not like", "index_%"));  //指标维度不能选择

                //前两行是必要维度：第一行为地区，第二行为期间
                int rowIndex = getModel().getEntryCurrentRowIndex("entryentitydimension");
                // The allowed set depends on the current row. Row 0 accepts only dimensions
                // sourced from bos_org. Row 1 gets the OR filter below. Rows 2 and later get no
                // extra filter. For example, with row 1 current, a dimension passes if its
                // dimensiontype is "4" or its source is bd_period or iba_analysisperiod.
                if(rowIndex==0){
                    //按地区分析时,只能选地区维度组的维度
                    evt.getCustomQFilters().add(new QFilter("dimensionsource","=","bos_org"));
                } else if (rowIndex==1){
                    //按期间分析时,只能选期间维度组的维度
                    QFilter or = new QFilter("dimensionsource", "=", "bd_period")
                            .or("dimensionsource", "=", "iba_analysisperiod");
                    // The OR joins the type "4" test with the two period sources, so matching
                    // either side is enough.
                    QFilter qFilter = new QFilter("dimensiontype", "=", "4").or(or);
                    evt.getCustomQFilters().add(qFilter);
                }
                // getDataEntity(true) brings the entry rows, so the "not in" filter below excludes
                // dimensions already chosen on any row and the same dimension cannot be picked
                // twice.
                GetValueModelBusinessDynamic dynamic = GetValueModelBusinessDynamic.create(getModel().getDataEntity(true));

                evt.getCustomQFilters().add(new QFilter("id","not in",dynamic.getDimensionPkIds()));
                break;
            }
            case "mulmeasure": {
                DynamicObject dy = getFsystem();
                if (dy==null){
                    evt.setCancel(true);
                    return;
                }
                evt.getCustomQFilters().add(new QFilter("system", "=",  dy.getPkValue()));
                // Besides the system filter, only measures with measuretype "1" are offered.
                evt.getCustomQFilters().add(new QFilter("measuretype", "=",  "1"));//只能选择基础度量

                // Measures already present in the measure entry are excluded in the same way as
                // dimensions.
                GetValueModelBusinessDynamic dynamic = GetValueModelBusinessDynamic.create(getModel().getDataEntity(true));
                evt.getCustomQFilters().add(new QFilter("id","not in",dynamic.getMeasurePkIds()));
                // Routes the multi-select result to closedCallBack under the action id
                // "mulmeasure", where addMeasureToEntry appends one row per selection.
                showF7CloseCallBack(evt);
                break;
            }
            case "muldimension": {
                DynamicObject dy = getFsystem();
                if (dy==null){
                    evt.setCancel(true);
                    return;
                }
                evt.getCustomQFilters().add(new QFilter("system", "=", dy.getPkValue()));

                // Same exclusion as for the single dimension lookup. The result is routed to
                // closedCallBack under "muldimension".
                GetValueModelBusinessDynamic dynamic = GetValueModelBusinessDynamic.create(getModel().getDataEntity(true));
                evt.getCustomQFilters().add(new QFilter("id","not in",dynamic.getDimensionPkIds()));
                showF7CloseCallBack(evt);

                break;
            }
            case "filterbill":  {

                // Offers only bills that are in the sourcebill multi-basedata collection, whose
                // element pk is fbasedataid_id. With no source bills the "in" set is empty.
                DynamicObjectCollection collection = (DynamicObjectCollection)getModel().getValue("sourcebill");
                Set<Object> collect = collection.stream()
                        .map(dynamicObject -> dynamicObject.get("fbasedataid_id")).collect(Collectors.toSet());
                evt.addCustomQFilter(new QFilter("id","in",collect));
                //过滤已选，不能选择重复的
                DynamicObjectCollection entryentityfilter = getModel().getEntryEntity("entryentityfilter");
                // Rows without a filterbill are skipped, so blank rows add no null to the
                // exclusion set. Each source bill can appear on only one filter row.
                Set<Object> filterbill = entryentityfilter.stream().filter(dynamicObject -> dynamicObject.getDynamicObject("filterbill")!=null)
                        .map(dynamicObject -> dynamicObject.getDynamicObject("filterbill").getPkValue()).collect(Collectors.toSet());
                evt.addCustomQFilter(new QFilter("id","not in",filterbill));

                break;
            }
            case "mapbill": {
                // The same source-bill restriction as filterbill, but already used bills are not
                // excluded, so several dimension rows can map to the same bill.
                DynamicObjectCollection collection = (DynamicObjectCollection)getModel().getValue("sourcebill");
                Set<Object> collect = collection.stream()
                        .map(dynamicObject -> dynamicObject.get("fbasedataid_id")).collect(Collectors.toSet());
                evt.addCustomQFilter(new QFilter("id","in",collect));

                break;
            }
            case "measuremapbill": {
                // Allows only the single bill from getFirstBill. That is null when there are
                // several source bills and no join relation yet, or when there are no source
                // bills.
                evt.addCustomQFilter(new QFilter("id","in",getFirstBill()));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * A new record starts with an empty measure entry and only the two required dimension rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        clearAndResetEntry();
    }

    /**
     * Restores the type-"0" settings stored as JSON in getdataconfig_tag before the controls bind.
     * A blank tag, as on a new record or for the other source types, skips the whole restore.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {

            String getdataconfigTag = (String)getModel().getValue("getdataconfig_tag");
            if (StringUtils.isNotBlank(getdataconfigTag)){
                JoinTableDTO dto=SerializationUtils.fromJsonString(getdataconfigTag,JoinTableDTO.class);
                // Caches the saved period match so the billfield dialog can reopen with it and the
                // next save writes it back.
                getPageCache().put("periodMatchParam", SerializationUtils.toJsonString(dto.getPeriodMatchParam()));

                // The restore runs inside beginInit/endInit, the same bracket this plugin uses for
                // all bulk programmatic writes. The stored sourcebill is set from an array of bill
                // pks.
                getModel().beginInit();
                getModel().setValue("sourcebill",dto.getSourcebill().toArray());

                getModel().setValue("jointablerelation",dto.getJointablerelation());
                getModel().setValue("jointablerelationv",dto.getJointablerelationv());


                // Without saved column metadata, the default columns from initRowMetaMap are used.
                Map<String, String[]> rowMetaMap = dto.getRowMetaMap();
                if (rowMetaMap==null||rowMetaMap.isEmpty()){
                    dto.getRowMetaMap().putAll(initRowMetaMap);
                    rowMetaMap=dto.getRowMetaMap();
                }
                // datasMap holds the rows for each entry key, and every Object[] lines up with
                // that key's rowMeta columns.
                Map<String, List<Object[]>> datasMap = dto.getDatasMap();
                Set<Map.Entry<String, String[]>> entries = rowMetaMap.entrySet();
                for (Map.Entry<String, String[]> entry:entries) {

                    String entryentityKey = entry.getKey();
                    List<Object[]> datas = datasMap.get(entryentityKey);
                    String[] rowMeta = entry.getValue();

                    // Only the filter entry is rebuilt from the stored rows. The dimension and
                    // measure entries keep what the model loaded.
                    if (Objects.equals("entryentityfilter",entryentityKey)){
                        // Existing filter rows are deleted first so the stored rows replace them
                        // rather than being added. A missing row list leaves the entry empty.
                        getModel().deleteEntryData(entryentityKey);
                        if (datas==null){
                            continue;
                        }
                        // The entry was just emptied, so the returned indexes run 0..n-1 and each
                        // index also picks the stored row. For example, two stored rows give
                        // indexes 0 and 1.
                        int[] rowIndexes = getModel().batchCreateNewEntryRow(entryentityKey, datas.size());

                        for (int row:rowIndexes) {
                            Object[] rowDatas = datas.get(row);
                            for (int col=0;col<rowMeta.length;col++) {
                                String fieldKey = rowMeta[col];
                                //字段以.id结尾时，按基础资料字段赋值
                                if (fieldKey.endsWith(".id")){
                                    // Strips ".id" and sets the basedata field by its pk. For
                                    // example, "filterbill.id" (14 characters, minus 3) becomes
                                    // "filterbill".
                                    getModel().setValue(fieldKey.substring(0,fieldKey.length()-3),rowDatas[col],row);
                                }else {
                                    getModel().setValue(fieldKey,rowDatas[col],row);
                                }
                            }
                        }
                    }
                }
                // Clears the changed flag, so a freshly opened record does not block syncdata or
                // viewdata with the save-first tip.
                getModel().setDataChanged(false);
                getModel().endInit();
            }
        }catch (Exception ex){
            // Malformed JSON or any other failure is shown as a tip, and binding goes on with
            // whatever was restored so far.
            ViewHelper.showTip(getView(),ex);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Sets field visibility and required flags first, then locks system and source type if the
        // record is referenced, then enables linkfield per dimension row.
        refreshVisible();
        refreshLock();
        refreshLockEntryDimension();
    }

    /**
     * Most handlers return once they finish. Only qingindexmodelv, and a datasetv change to a
     * different id, break out to the shared tail below, which clears the source dimension on every
     * dimension row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        try{

            String name = e.getProperty().getName();
            // ChangeDataDTO captures the property name, old and new value and the row index. It is
            // serialized into the confirm dialog and replayed in confirmCallBack.
            ChangeDataDTO dto=new ChangeDataDTO(e);

            switch (name) {
                case "sourcedatatype":
                    refreshVisible();
                    return;
                case "system": {

                    // The first assignment (old value null) needs no confirmation. Any later
                    // change asks first: Yes clears the dimension and measure entries, and No
                    // restores the old value through resetToOldValue.
                    if (dto.getOldValue()!=null){
                        ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_changedata, this);
                        //切换分析体系会清空已选维度和度量，请确认是否继续操作。
                        getView().showConfirm(ResManager.loadKDString("切换分析体系会清空已选维度和度量，请确认是否继续操作。",
                                        "GetValueModelEdit_2", "macc-iba-formplugin", new Object[0]),
                                (String) null, MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, null,
                                SerializationUtils.toJsonString(dto));
                    }
                    return;
                }
                case "dimension": {
                    int rowIndex = dto.getRowIndex();
                    // necessitydim "1" marks the second required row created by
                    // clearAndResetEntry. Changing that row's dimension drops the cached period
                    // match, so an old period scope is neither offered by the billfield dialog nor
                    // saved by buildJoinTableDTO.
                    Object value = getModel().getValue("necessitydim", rowIndex);
                    if("1".equals(value)){
                        getPageCache().remove("periodMatchParam");
                    }
                    //清空当前行的对应字段和关联字段
                    getModel().setValue("billfield",null,rowIndex);
                    getModel().setValue("billfieldv",null,rowIndex);
                    getModel().setValue("linkfield",null,rowIndex);
                    getModel().setValue("linkfieldv",null,rowIndex);
                    // Enabling linkfield depends on the dimension type of each row, so it is
                    // worked out again for the new dimension.
                    refreshLockEntryDimension();
                    return;
                }
                case "sourcebill": {
                    //已有来源单据时，需确认后才清空相关配置
                    if (dto.getOldValue() instanceof List && !((List<Map<String,String>>)dto.getOldValue()).isEmpty()){
                        // A previous non-empty selection arrives as a list of maps. The change
                        // then waits for the user: Yes runs clearAndResetData after the same
                        // three-bill check, and No restores the old bills.
                        ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_changedata, this);
                        getView().showConfirm(ResManager.loadKDString("更改来源单据将清空所有相关配置，是否确认更改？",
                                "GetValueModelEdit_0", "macc-iba-formplugin", new Object[0]), null,
                                MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, null, SerializationUtils.toJsonString(dto));
                    }else {
                        // The first selection is checked and applied at once, with no
                        // confirmation.
                        Object newValue = dto.getNewValue();
                        if (newValue instanceof List){
                            int size = ((List) newValue).size();

                            // At most three source bills. For example, picking four shows the tip
                            // with 4 and restores the previous value, and nothing else is reset.
                            if (size>3){
                                getView().showTipNotification(String.format(ResManager.loadKDString("当前选择%s个，数据来源的对象数量限制为3个。",
                                        "GetValueModelEdit_1", "macc-iba-formplugin", new Object[0]),size));
                                resetToOldValue(dto);
                                return;
                            }
                        }
                        // Rebuilds the filter rows and remaps the dimension and measure bills.
                        // refreshVisible then shows the join relation only when more than one bill
                        // is selected.
                        clearAndResetData();
                        refreshVisible();
                    }
                    return;
                }
                case "jointablerelation": {
                    // Clearing the join relation text also clears its JSON value. Every dimension
                    // and measure row then loses its mapped bill and field, because there is no
                    // first left bill anymore.
                    if (StringUtils.isBlank(dto.getNewValue())){
                        getModel().setValue("jointablerelationv",null);
                        reUpdateEntry(null);
                    }
                    return;
                }
                case "filterdesc": {
                    // Each tag field pairs a display text with a hidden value field. Blanking the
                    // text blanks the value, and a non-blank text leaves the value as the dialog
                    // set it.
                    if (StringUtils.isBlank(dto.getNewValue())){
                        getModel().setValue("filterv",null);
                    }
                    return;
                }
                case "mapbill": {
                    // A field path chosen for the old bill means nothing for the new one, so the
                    // row's field text and value are cleared.
                    getModel().setValue("billfield",null,dto.getRowIndex());
                    getModel().setValue("billfieldv",null,dto.getRowIndex());
                    return;
                }
                case "billfield": {
                    if (StringUtils.isBlank(dto.getNewValue())){
                        getModel().setValue("billfieldv",null,dto.getRowIndex());
                    }
                    return;
                }
                case "linkfield": {
                    if (StringUtils.isBlank(dto.getNewValue())){
                        getModel().setValue("linkfieldv",null,dto.getRowIndex());
                    }
                    return;
                }
                case "measuremapbillfield": {
                    if (StringUtils.isBlank(dto.getNewValue())){
                        getModel().setValue("measuremapbillfieldv",null,dto.getRowIndex());
                    }
                    return;
                }
                case "measuremapbill": {
                    // Blanking the measure bill clears that row's field pair. Choosing another
                    // bill leaves the field as it was.
                    if (StringUtils.isBlank(dto.getNewValue())){
                        getModel().setValue("measuremapbillfield",null,dto.getRowIndex());
                        getModel().setValue("measuremapbillfieldv",null,dto.getRowIndex());
                    }
                    return;
                }
                case "qingindexmodel": {
                    if (StringUtils.isBlank(dto.getNewValue())){
                        getModel().setValue("qingindexmodelv",null);
                    }
                    return;
                }
                case "qingindexmodelv": {
                    // Any change to the model number goes to the shared tail, so source dimensions
                    // picked from the previous model are cleared.
                    break;
                }
                case "qingdimension": {
                    if (StringUtils.isBlank(dto.getNewValue())){
                        getModel().setValue("qingdimensionv",null,dto.getRowIndex());
                    }
                    return;
                }
                case "datasetv": {
                    // datasetv holds a JSON map. Only when both old and new values exist and their
                    // "id" entries match does the handler return early. A first selection, a
                    // clearing, or a different id falls through to the tail.
                    if (StringUtils.isNotBlank(dto.getNewValue()) && StringUtils.isNotBlank(dto.getOldValue())){
                        Map<String,String> newMap=(Map<String,String>)SerializationUtils.fromJsonString(String.valueOf(dto.getNewValue()), Map.class);
                        Map<String,String> oldMap=(Map<String,String>)SerializationUtils.fromJsonString(String.valueOf(dto.getOldValue()), Map.class);
                        if (Objects.equals(newMap.get("id"),oldMap.get("id"))){
                            return;
                        }
                    }
                    break;
                }
                case "datasetdesc":  {
                    if (StringUtils.isBlank(dto.getNewValue())){
                        getModel().setValue("datasetv",null);
                    }
                    return;
                }
                default: {

                    // All other properties need no follow-up here.
                    return;
                }
            }

            //指标模型或数据集变化后，清空维度分录的源维度
            getModel().beginInit();
            // Source dimensions belong to the previous model or dataset, so the pair is blanked on
            // every dimension row, and the entry is refreshed afterwards so the blank cells show.
            int entryRowCount = getModel().getEntryRowCount("entryentitydimension");
            for(int i=0; i<entryRowCount; i++){
                getModel().setValue("qingdimension",null,i);
                getModel().setValue("qingdimensionv",null,i);
            }
            getModel().endInit();
            getView().updateView("entryentitydimension");
        }catch (Exception ex){
            ViewHelper.showTip(getView(),ex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The plain add-row operation is replaced by opening the multi-select dimension lookup.
        // Cancelling it means dimension rows are only added through addDimensionToEntry.
        if ("newentry".equals(operateKey)) {
            BasedataEdit muldimension = this.getControl("muldimension");
            muldimension.click();
            args.setCancel(true);
        } else if ("newentrymeasure".equals(operateKey)) {
            BasedataEdit mulmeasure = this.getControl("mulmeasure");
            mulmeasure.click();
            args.setCancel(true);
        } else if ("save".equals(operateKey)) {
            // For type "0" the whole bill configuration is serialized into getdataconfig_tag
            // before the save runs. A KDBizException from filldatas for a blank required cell is
            // not caught here.
            if (isQueryFuncDefine()) {
                getModel().setValue("getdataconfig_tag",SerializationUtils.toJsonString(buildJoinTableDTO()));
            }
        } else if ("deleteentry".equals(operateKey)) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentitydimension");
            // Rows 0 and 1 are the required region and period rows created by clearAndResetEntry,
            // so deleting them is refused.
            if (rowIndex<2){
                //前两行是必要维度，不能删除
                getView().showTipNotification(ResManager.loadKDString("“必要维度”不允许删除。",
                        "GetValueModelEdit_3", "macc-iba-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("moveentryup".equals(operateKey)||"moveentrydown".equals(operateKey)) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentitydimension");
            if (rowIndex<2){
                //前两行是必要维度，不能移动
                getView().showTipNotification(ResManager.loadKDString("“必要维度”不允许移动。",
                        "GetValueModelEdit_4", "macc-iba-formplugin", new Object[0]));
                args.setCancel(true);
            }else if (rowIndex==2&&"moveentryup".equals(operateKey)){
                getView().showTipNotification(ResManager.loadKDString("不允许继续移动。",
                        "GetValueModelEdit_5", "macc-iba-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("syncdata".equals(operateKey)) {
            // Sync works on saved data only, so unsaved edits cancel it with a tip.
            if (getModel().getDataChanged()) {
                getView().showTipNotification(ResManager.loadKDString("请先保存数据以便进行同步操作。",
                        "GetValueModelEdit_6", "macc-iba-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // After a successful sync or save the base info group is redrawn to show the values the
        // operation wrote. A failed save leaves it as it is.
        if ("syncdata".equals(operateKey) && (operationResult.isSuccess())) {
            getView().updateView("fs_baseinfo");
        } else if ("save".equals(operateKey)) {
            if (operationResult.isSuccess()) {
                getView().updateView("fs_baseinfo");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        try{
            super.click(evt);
            Control control = (Control)evt.getSource();
            String key = control.getKey();
            switch (key) {
                // The stored relation JSON is first enriched with the current source bills'
                // id-to-name map, so the dialog can offer every selected bill.
                case "jointablerelation": {
                    //拼接关系
                    TagTextFiledData data = new TagTextFiledData("jointablerelation", "jointablerelationv").pickValue(getModel());
                    String value = data.getValue();
                    data.setValue(buildInitJoinTableRelation(value));
                    openTo("iba_jointablerelation", data);
                    break;
                }
                case "filterdesc":{
                    //取数条件
                    TagTextFiledData data = new TagTextFiledData("filterdesc", "filterv");
                    data.pickValue(getModel(),"entryentityfilter");
                    // Passes the filterbill pk read from the model as the dialog's entity number.
                    data.getParams().put("entitynumber",getModel().getValue("filterbill_id"));
                    openTo("iba_jointableqfitler", data);
                    break;
                }
                case "billfield": {
                    //对应字段
                    TagTextFiledData data = new TagTextFiledData("billfield", "billfieldv");
                    data.pickValue(getModel(),"entryentitydimension");
                    int rowIndex = getModel().getEntryCurrentRowIndex("entryentitydimension");
                    Object value = getModel().getValue("mapbill_id", rowIndex);
                    // A dimension row can only pick a field after both its mapped bill and its
                    // dimension are set. Each missing one stops with its own tip.
                    if (StringUtils.isBlank(value)){
                        //请先选择当前行的“单据”。
                        getView().showTipNotification(ResManager.loadKDString("请先选择当前行的“单据”。",
                                "GetValueModelEdit_7", "macc-iba-formplugin", new Object[0]));
                        return;
                    }
                    DynamicObject dimension = (DynamicObject) getModel().getValue("dimension",rowIndex);
                    if (dimension==null){
                        //请先选择当前行的“维度”。
                        getView().showTipNotification(ResManager.loadKDString("请先选择当前行的“维度”。",
                                "GetValueModelEdit_8", "macc-iba-formplugin", new Object[0]));
                        return;
                    }
                    //初始化MatchParam
                    MatchParam param = new MatchParam();
                    // Defaults: match type -1, and match level 2 for every case except the period
                    // one.
                    param.setMatchtype(-1);
                    // Only row 1 with a dimension sourced from bd_period uses period selection. It
                    // copies the cached scope and start/end periods so the dialog reopens with the
                    // earlier choice. Row 1 with iba_analysisperiod takes the default branch.
                    if (rowIndex==1&&Objects.equals("bd_period",dimension.getString("dimensionsource.id"))){
                        param.setSelectMode("bd_period");
                        param.setDimensionPk(dimension.getLong("id"));

                        String periodMatchParamTxt=getPageCache().get("periodMatchParam");
                        if (StringUtils.isNotEmpty(periodMatchParamTxt) ){
                            MatchParam cacheMatchParam = SerializationUtils.fromJsonString(periodMatchParamTxt, MatchParam.class);
                            if (cacheMatchParam != null) {
                                param.setPeriodMatchscope(cacheMatchParam.getPeriodMatchscope());
                                param.setStartPeriod(cacheMatchParam.getStartPeriod());
                                param.setEndPeriod(cacheMatchParam.getEndPeriod());
                            }
                        }
                        param.setMatchLevel(0);
                        param.getExtMatchDataType().add(6);
                    }else {
                        param.setMatchLevel(2);

                    }
                    //定位到已选维度
                    param.setMatched(dimension.getLong("id"));
                    DynamicObjectCollection collection = (DynamicObjectCollection)getModel().getValue("sourcebill");
                    // With several source bills the field paths depend on the join relation, so it
                    // must be defined first.
                    if (collection.size()>1) {
                        String jointablerelationv = (String) getModel().getValue("jointablerelationv");
                        if (StringUtils.isBlank(jointablerelationv)) {
                            getView().showTipNotification(ResManager.loadKDString("请先定义“拼接关系”。",
                                    "GetValueModelEdit_9", "macc-iba-formplugin", new Object[0]));
                            return;
                        }
                    }
                    // Narrows the selectable fields to the entry already used by the other rows.
                    // The bill number passed is the mapped bill's pk as a string.
                    fillMatchentryentity(param,"entryentitydimension");
                    param.setBillnumber(String.valueOf(value));
                    data.getParams().put("MatchParam",SerializationUtils.toJsonString(param));
                    openTo("iba_entityfieldselect", data);
                    break;
                }
                case "measuremapbillfield": {
                    //对应字段
                    TagTextFiledData data = new TagTextFiledData("measuremapbillfield", "measuremapbillfieldv");
                    data.pickValue(getModel(),"entryentitymeasure");
                    // Reads measuremapbill_id without a row index, unlike the dimension case.
                    Object value = getModel().getValue("measuremapbill_id" );
                    DynamicObjectCollection collection = (DynamicObjectCollection)getModel().getValue("sourcebill");
                    // No source bill stops with a tip. Several source bills also need the join
                    // relation before a field can be chosen.
                    if (collection.isEmpty()){
                        //请先选择“来源单据”。
                        getView().showTipNotification(ResManager.loadKDString("请先选择“来源单据”。",
                                "GetValueModelEdit_10", "macc-iba-formplugin", new Object[0]));
                        return;
                    }else if (collection.size()>1) {
                        String jointablerelationv = (String) getModel().getValue("jointablerelationv");
                        if (StringUtils.isBlank(jointablerelationv)) {
                            getView().showTipNotification(ResManager.loadKDString("请先填写“拼接关系”。",
                                    "GetValueModelEdit_11", "macc-iba-formplugin", new Object[0]));
                            return;
                        }
                    }

                    MatchParam param = new MatchParam();
                    // Uses fixed match settings. fillMatchentryentity may then set MatchHead to
                    // "false" when the other rows already use an entry.
                    param.setMatchtype(5);
                    param.setMatchLevel(2);
                    fillMatchentryentity(param,"entryentitymeasure");
                    param.setBillnumber(String.valueOf(value));
                    data.getParams().put("MatchParam",SerializationUtils.toJsonString(param));

                    openTo("iba_entityfieldselect", data);
                    break;
                }
                case "qingindexmodel": {
                    //轻分析模型
                    TagTextFiledData data = new TagTextFiledData("qingindexmodel", "qingindexmodelv").pickValue(getModel());
                    // Opens the metric model picker preselected with the current model number. The
                    // choice returns under the first model action id.
                    openToQingModeler(data);
                    break;
                }
                case "datasetdesc": {
                    //数据集
                    TagTextFiledData data = new TagTextFiledData("datasetdesc", "datasetv").pickValue(getModel());
                    // Opens the dataset picker. The stored dataset JSON is passed so the current
                    // dataset is preselected.
                    openToChatBI(data);
                    break;
                }
                case "qingdimension":{
                    // Type "1" needs a chosen model number and type "2" needs chosen dataset JSON
                    // before a source dimension can be picked. Each case returns after opening its
                    // picker, so only other types reach the case below.
                    if(Objects.equals("1",getModel().getValue("sourcedatatype"))) {
                        //源维度
                        TagTextFiledData data = new TagTextFiledData("qingdimension", "qingdimensionv");
                        data.pickValue(getModel(),"entryentitydimension");
                        String qingindexmodelv = (String) getModel().getValue("qingindexmodelv");
                        if (StringUtils.isBlank(qingindexmodelv)) {
                            //请先选择“轻建模指标模型”。
                            getView().showTipNotification(ResManager.loadKDString("请先选择“轻建模指标模型”。",
                                    "GetValueModelEdit_12", "macc-iba-formplugin", new Object[0]));
                            return;
                        }
                        openToSourceDimension(data, qingindexmodelv);
                        return;
                    }else if(Objects.equals("2",getModel().getValue("sourcedatatype"))){
                        //源维度
                        TagTextFiledData data = new TagTextFiledData("qingdimension", "qingdimensionv");
                        data.pickValue(getModel(),"entryentitydimension");
                        String datasetv = (String) getModel().getValue("datasetv");
                        if (StringUtils.isBlank(datasetv)) {
                            //请先选择“ChatBI数据集”。
                            getView().showTipNotification(ResManager.loadKDString("请先选择“ChatBI数据集”。",
                                    "GetValueModelEdit_13", "macc-iba-formplugin", new Object[0]));
                            return;
                        }
                        openToSourceDimension(data, datasetv);
                        return;
                    }
                    //其他来源数据类型按关联字段处理
                }
                case "linkfield": {
                    //关联字段
                    TagTextFiledData data = new TagTextFiledData("linkfield", "linkfieldv");
                    data.pickValue(getModel(),"entryentitydimension");
                    // Offers only header fields of the dimension's base entity. Types 6 and 200
                    // are excluded, and the match type is fixed at 100.
                    MatchParam param = new MatchParam();
                    param.setMatchEntryEntity("#");
                    param.setMatchHead("true");
                    param.setMatchtype(100);
                    param.getNotMatchType().add(6);
                    param.getNotMatchType().add(200);

                    int rowIndex = getModel().getEntryCurrentRowIndex("entryentitydimension");
                    // The base entity comes from the current row's dimension pk through
                    // Dimension.create.
                    Dimension dimension = Dimension.create(getModel().getValue("dimension_id",rowIndex));
                    param.setBillnumber(dimension.getBaseEntityNumber());
                    data.getParams().put("MatchParam",SerializationUtils.toJsonString(param));
                    openTo("iba_entityfieldselect", data);
                    break;
                }
                default:
                    return;
            }
        }catch (Exception ex){
            ViewHelper.showTip(getView(),ex);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bartest".equals(itemKey)){
            // The test report gets a DTO built from the current, possibly unsaved, form state. A
            // blank required cell throws from filldatas, and this method does not catch it.
            JoinTableQueryTestRptPlugin.openBy(this,buildJoinTableDTO());
        }else if (evt.getItemKey().equals("viewdata")) {
            //业务数据查看
            showViewData();
        }
    }

    /**
     * 打开业务数据列表
     */
    private void showViewData() {
        // A pk of 0 or less, or unsaved edits, stop with a save-first tip. The list needs the
        // stored table of a saved model.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if (pkValue <= 0 || this.getModel().getDataChanged()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存。", "GetValueModelEdit_16", "macc-iba-formplugin", new Object[0]));
        } else {
            try {

                try {
                    // validToUse can throw for an unusable model, and the catch shows that as a
                    // notification. Otherwise the generated table's list opens in a new main tab,
                    // with getTableNumber as the bill form id.
                    GetValueModelBusinessDynamic dynamic = GetValueModelBusinessDynamic.create(getModel().getDataEntity(false));
                    dynamic.validToUse();
                    ListShowParameter lsp = new ListShowParameter();
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    lsp.setBillFormId(dynamic.getTableNumber());
                    lsp.setFormId("bos_list");
                    this.getView().showForm(lsp);
                } catch (Exception ex) {
                    ViewHelper.showNotification(getView(), "", ex);
                }
            } catch (Exception ex) {
                ViewHelper.showNotification(getView(), "", ex);
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        try{
            Object returnData = event.getReturnData();
            // A dialog closed without a result returns null and changes nothing.
            if (returnData==null){
                return;
            }
            String actionId = event.getActionId();

            if (ACTIONID_SET_VALUE_BY_DIALOG.equals(actionId)) {
                //根据关闭返回值，设置值TagTextFiledData data

                TagTextFiledData data = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(event.getReturnData()), TagTextFiledData.class);
                // The return data is sent through JSON to get a typed TagTextFiledData whatever
                // shape the dialog returned. fillValue writes the text and value fields back to
                // the model.
                if (data != null) {
                    data.fillValue(getModel());

                    // A field chosen in period mode also caches its MatchParam, so
                    // buildJoinTableDTO saves it and the next billfield dialog reuses it.
                    if (Objects.equals("billfieldv",data.getValuenumber())){
                        String  paramStr = (String)data.getParams().get("MatchParam");
                        MatchParam param=SerializationUtils.fromJsonString(paramStr,MatchParam.class);
                        if (Objects.equals(param.getSelectMode(),"bd_period")){
                            getPageCache().put("periodMatchParam",paramStr);
                        }
                    }else if (Objects.equals("jointablerelationv",data.getValuenumber())){

                        // A new join relation remaps every dimension and measure row to its first
                        // left bill and clears their fields. A relation that fails to parse to an
                        // object clears the mappings.
                        JoinTableRelation joinTableRelation = data.getValueT(JoinTableRelation.class);
                        if (joinTableRelation!=null) {

                            reUpdateEntry(joinTableRelation.getFirstleftbill());
                        }else {
                            reUpdateEntry(null);
                        }

                    }
                }
            }else if (actionId.equals("muldimension")) {
                //通过处理多选基础资料的回调处理维度确定
                if (returnData instanceof ListSelectedRowCollection){
                    // Selections from the multi-select lookups arrive as
                    // ListSelectedRowCollection. Anything else is ignored.
                    addDimensionToEntry(((ListSelectedRowCollection)returnData).getPrimaryKeyValues());
                }
            }else if (actionId.equals("mulmeasure")) {
                //通过处理多选基础资料的回调处理度量确定
                if (returnData instanceof ListSelectedRowCollection){
                    addMeasureToEntry(((ListSelectedRowCollection)returnData).getPrimaryKeyValues());
                }
            }else if (actionId.equals("actionid_qingmodeler_1")) {
                // The model picker returns a JSON string of a list of maps. Only the first element
                // is used, and its name and number fill the text and value fields.
                List<?> objects = SerializationUtils.fromJsonStringToList(String.valueOf(returnData), Map.class);
                if (!objects.isEmpty()){
                    Map<String, ?> map = FAFUtils.cast(objects.get(0));

                    getModel().beginInit();
                    getModel().setValue("qingindexmodel",String.valueOf(map.get("modelName")));
                    getModel().endInit();
                    getModel().setValue("qingindexmodelv",String.valueOf(map.get("number")));
                    getView().updateView("fs_baseinfo1");
                }
            }else if (actionId.equals("actionid_qingmodeler_2")) {
                List<?> objects = SerializationUtils.fromJsonStringToList(String.valueOf(returnData), Map.class);
                if (!objects.isEmpty()){
                    // The source dimension's name and number fill the text and value fields. The
                    // entry is then refreshed so they show.
                    Map<String, ?> map = FAFUtils.cast(objects.get(0));
                    getModel().beginInit();
                    getModel().setValue("qingdimension",String.valueOf(map.get("name")));
                    getModel().setValue("qingdimensionv",String.valueOf(map.get("number")));
                    getModel().endInit();
                    getView().updateView("entryentitydimension");
                }
            }else if (actionId.equals("actionid_chatbi_1")) {
                // The dataset picker returns the list itself, not a JSON string. These writes
                // happen outside beginInit/endInit, so the datasetv change goes through
                // propertyChanged and clears row source dimensions when the dataset id differs.
                List<Map<String, Object>> objects=(List<Map<String, Object>>)FAFUtils.cast(returnData);
                if (!objects.isEmpty()){
                    Map<String, ?> map = FAFUtils.cast(objects.get(0));

                    getModel().setValue("datasetdesc",String.valueOf(map.get("name")));
                    // The whole selected map is stored as JSON. openToChatBI and
                    // openToSourceDimension later read its "id".
                    getModel().setValue("datasetv",SerializationUtils.toJsonString(map));
                    getView().updateView("fs_baseinfo1");
                }

            }else if (actionId.equals("actionid_chatbi_2")) {
                List<Map<String, Object>> objects=(List<Map<String, Object>>)FAFUtils.cast(returnData);
                if (!objects.isEmpty()){
                    Map<String, ?> map = FAFUtils.cast(objects.get(0));

                    getModel().beginInit();
                    //源维度只保存字段名称和字段编码
                    getModel().setValue("qingdimension",String.valueOf(map.get("fieldName")));
                    getModel().setValue("qingdimensionv",String.valueOf(map.get("fieldCode")));
                    getModel().endInit();
                    getView().updateView("entryentitydimension");
                }
            }
        }catch (Exception ex){
            ViewHelper.showTip(getView(),ex);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        try{

            String callBackId = event.getCallBackId();
            if (CALLBACKID_changedata.equals(callBackId)) {
                String customVaule = event.getCustomVaule();
                // Rebuilds the change saved when the dialog was shown. The model already holds the
                // new value at this point.
                ChangeDataDTO dto=SerializationUtils.fromJsonString(customVaule,ChangeDataDTO.class);
                MessageBoxResult result = event.getResult();
                // Yes on a source bill change repeats the three-bill limit, because the confirm
                // path in propertyChanged skipped it. Yes on a system change empties the dimension
                // and measure entries and recreates the two required rows.
                if (MessageBoxResult.Yes.equals(result)){

                    if (Objects.equals("sourcebill",dto.getPropName())){
                        Object newValue = dto.getNewValue();
                        if (newValue instanceof List){
                            int size = ((List) newValue).size();

                            if (size>3){
                                getView().showTipNotification(String.format(ResManager.loadKDString("当前选择%s个，数据来源的对象数量限制为3个。",
                                        "GetValueModelEdit_1", "macc-iba-formplugin", new Object[0]),size));
                                resetToOldValue(dto);
                                return;
                            }
                        }
                        clearAndResetData();
                    }else if (Objects.equals("system",dto.getPropName())){
                        clearAndResetEntry();
                    }
                }else {
                    // Any answer other than Yes restores the previous value of either property.
                    if (Objects.equals("sourcebill",dto.getPropName())){
                        resetToOldValue(dto);
                    }else if (Objects.equals("system",dto.getPropName())){
                        resetToOldValue(dto);
                    }
                }
                // Runs for every answer, since the source bill count decides whether the join
                // relation is shown.
                refreshVisible();
            }
        }catch (Exception ex){
            ViewHelper.showNotification(getView(),"",ex);
        }
    }

    /**
     * F7选择后，将选中的维度新建行至维度分录中
     *
     * @param primaryKeyValues 选中项的ID数组
     */
    private void addDimensionToEntry(Object[] primaryKeyValues) {
        // A null or empty selection adds nothing.
        if (primaryKeyValues == null || primaryKeyValues.length == 0) {
            return;
        }
        List<Object> pkList = new ArrayList<>(Arrays.asList(primaryKeyValues));
        getModel().beginInit();
        // Creates one row per selected pk. The returned indexes pair with pkList in order, so each
        // new row gets one dimension.
        int[] indexArr = getModel().batchCreateNewEntryRow("entryentitydimension", pkList.size());
        for (int i = 0; i < indexArr.length; i++) {
            getModel().setValue("dimension", pkList.get(i), indexArr[i]);
        }
        getModel().endInit();
        // linkfield enablement depends on each new row's dimension type.
        refreshLockEntryDimension();
    }

    /**
     * F7选择后，将选中的度量新建行至度量分录中
     *
     * @param primaryKeyValues 选中项的ID数组
     */
    private void addMeasureToEntry(Object[] primaryKeyValues) {
        if (primaryKeyValues == null || primaryKeyValues.length == 0) {
            return;
        }
        List<Object> pkList = new ArrayList<>(Arrays.asList(primaryKeyValues));
        getModel().beginInit();
        int[] indexArr = getModel().batchCreateNewEntryRow("entryentitymeasure", pkList.size());
        for (int i = 0; i < indexArr.length; i++) {
            getModel().setValue("measure", pkList.get(i), indexArr[i]);
            // Each new measure row starts mapped to getFirstBill, or null when no single first
            // bill can be worked out.
            getModel().setValue("measuremapbill", getFirstBill(), indexArr[i]);
        }
        getModel().endInit();
        getView().updateView("entryentitymeasure");
    }

    /**
     * Sets every dimension and measure row's bill to firstLeftBill, where null clears it. The
     * field paths are cleared because they were chosen against the previous bill. Both entries are
     * refreshed after endInit.
     */
    private void reUpdateEntry(Object firstLeftBill) {
        getModel().beginInit();
        int entryRowCount = getModel().getEntryRowCount("entryentitydimension");
        for(int i=0; i<entryRowCount; i++){
            getModel().setValue("mapbill",firstLeftBill,i);
            getModel().setValue("billfield",null,i);
            getModel().setValue("billfieldv",null,i);
        }
        int measureentryCount = getModel().getEntryRowCount("entryentitymeasure");
        for(int i=0; i<measureentryCount; i++){
            getModel().setValue("measuremapbill",firstLeftBill,i);
            getModel().setValue("measuremapbillfield",null,i);
            getModel().setValue("measuremapbillfieldv",null,i);
        }
        getModel().endInit();
        getView().updateView("entryentitymeasure");
        getView().updateView("entryentitydimension");
    }

    /**
     * 取首个来源单据：多个来源单据时取拼接关系的首个左表单据
     */
    private Object getFirstBill() {
        // Results: one source bill gives its pk; several bills with a relation give the relation's
        // first left bill; several without a relation, or none, give null.
        DynamicObjectCollection collection = (DynamicObjectCollection)getModel().getValue("sourcebill");
        if (collection.size()>1) {
            String jointablerelationv = (String) getModel().getValue("jointablerelationv");
            if (StringUtils.isBlank(jointablerelationv)) {
                return null;
            }
            JoinTableRelation relation = SerializationUtils.fromJsonString(jointablerelationv, JoinTableRelation.class);
            return relation.getFirstleftbill();
        }else if (collection.size()==1){
            //只有一个来源单据时直接取该单据
            return collection.get(0).get("fbasedataid_id");
        }else {
            return null;
        }
    }

    /**
     * Runs after the source bills change. It drops the join relation and refills the filter entry
     * with one row per source bill, in selection order. For example, choosing bills A and B gives
     * two filter rows, A then B.
     */
    private void clearAndResetData() {
        getModel().beginInit();
        getModel().deleteEntryData("entryentityfilter");
        getModel().setValue("jointablerelation",null);
        getModel().setValue("jointablerelationv",null);
        DynamicObjectCollection collection = (DynamicObjectCollection)getModel().getValue("sourcebill");
        Object billPk=null;
        // Only a single source bill can be mapped at once. With several, billPk stays null and
        // reUpdateEntry clears the row mappings until a join relation is defined.
        if (collection.size()==1){
            //只有一个来源单据时直接取该单据
            billPk=collection.get(0).get("fbasedataid_id");
        }
        if(!collection.isEmpty()){
            //自动把来源单据的信息带入到过滤条件中
            List<Object> collect = collection.stream().map(dynamicObject -> dynamicObject.get("fbasedataid_id"))
                    .collect(Collectors.toList());
            int[] newEntryRow = getModel().batchCreateNewEntryRow("entryentityfilter", collect.size());
            for (int i = 0; i < newEntryRow.length; i++) {
                getModel().setValue("filterbill",collect.get(i),newEntryRow[i]);
            }
        }

        getModel().endInit();
        getView().updateView("fs_baseinfo1");
        getView().updateView("entryentityfilter");

        // Called after endInit because reUpdateEntry opens its own beginInit/endInit bracket.
        reUpdateEntry(billPk);
    }

    /**
     * Sets visibility and required flags from the source type. Type "0" requires the bill and
     * field mappings. The other types require the model and source dimension and hide their value
     * columns.
     */
    private void refreshVisible() {
        if (isQueryFuncDefine()){

            ((FieldEdit)getControl("sourcebill")).setMustInput(true);
            ((FieldEdit)getControl("mapbill")).setMustInput(true);
            ((FieldEdit)getControl("billfield")).setMustInput(true);
            ((FieldEdit)getControl("billfieldv")).setMustInput(true);
            ((FieldEdit)getControl("measuremapbill")).setMustInput(true);
            ((FieldEdit)getControl("measuremapbillfield")).setMustInput(true);

            DynamicObjectCollection sourcebill =  (DynamicObjectCollection)getModel().getValue("sourcebill");
            // The join relation is shown and required only for two or more source bills. For one
            // bill it is hidden and optional.
            if (sourcebill.size()>1){
                //多个来源单据时才需要拼接关系
                getView().setVisible(Boolean.TRUE,"jointablerelation");
                ((FieldEdit)getControl("jointablerelation")).setMustInput(true);
            }else {
                getView().setVisible(Boolean.FALSE,"jointablerelation");
                ((FieldEdit)getControl("jointablerelation")).setMustInput(false);
            }
            ((FieldEdit)getControl("qingdimension")).setMustInput(false);
        }else {
            getView().setVisible(Boolean.FALSE,"jointablerelation");
            ((FieldEdit)getControl("sourcebill")).setMustInput(false);
            ((FieldEdit)getControl("jointablerelation")).setMustInput(false);
            ((FieldEdit)getControl("mapbill")).setMustInput(false);
            ((FieldEdit)getControl("billfield")).setMustInput(false);
            ((FieldEdit)getControl("billfieldv")).setMustInput(false);
            ((FieldEdit)getControl("measuremapbill")).setMustInput(false);
            ((FieldEdit)getControl("measuremapbillfield")).setMustInput(false);
            ((FieldEdit)getControl("qingindexmodel")).setMustInput(true);
            ((FieldEdit)getControl("qingdimension")).setMustInput(true);
            getView().setVisible(Boolean.FALSE,"qingindexmodelv","qingdimensionv");
        }

    }

    /**
     * Applies only to the non-"0" types. Row i of the collection is also row i of the grid.
     * linkfield is enabled when the row's dimension type fits the database scene or is assistant
     * data, and disabled otherwise, including rows with no dimension. Type "0" just refreshes the
     * entry.
     */
    private void refreshLockEntryDimension(){
        if (!isQueryFuncDefine()){
            DynamicObjectCollection collection = getModel().getEntryEntity("entryentitydimension");
            for (int i=0;i<collection.size();i++) {
                DynamicObject entry = collection.get(i);
                String dimensionType = entry.getString("dimension.dimensiontype");
                if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)) {
                    //数据库类和辅助资料类维度可编辑关联字段
                    getView().setEnable(Boolean.TRUE, i,"linkfield");
                } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType)) {
                    getView().setEnable(Boolean.TRUE, i,"linkfield");
                } else {
                    getView().setEnable(Boolean.FALSE, i,"linkfield");
                }
            }
        }
        getView().updateView("entryentitydimension");
    }

    /**
     * The old value has three shapes. A map (single basedata) is restored by its "id". A list
     * (multi basedata) is restored from each element's fbasedataid id. Anything else is set back
     * as is.
     */
    private void resetToOldValue(ChangeDataDTO dto) {
        getModel().beginInit();
        // The changed flag is kept as it was, and the write is bracketed by beginInit/endInit, so the
        // rollback itself is not a user edit. updateView then shows the reverted field.
        boolean dataChanged = getModel().getDataChanged();
        Object oldValue=dto.getOldValue();
        if (oldValue instanceof Map){
            getModel().setValue(dto.getPropName(),((Map<String,String>)oldValue).get("id"));
        }else if(oldValue instanceof List){
             Object[] array = ((List<Map<String,Object>>)oldValue).stream().map(o -> {
                Map<String, String> fbasedataid = (Map<String, String>) o.get("fbasedataid");
                return fbasedataid.get("id");
            }).toArray();
            getModel().setValue(dto.getPropName(), array);
        }else {
            getModel().setValue(dto.getPropName(), oldValue);
        }
        getModel().endInit();
        getModel().setDataChanged(dataChanged);
        getView().updateView(dto.getPropName());
    }

    /**
     * 默认创建前两行必要维度
     */
    private void clearAndResetEntry() {
        // Empties both entries, then creates exactly two dimension rows. They get fresh global ids
        // and necessitydim "0" and "1", and their dimension is left blank. The cast exposes the
        // batchCreateNewEntryRow overload that takes a TableValueSetter.
        getModel().beginInit();
        getModel().deleteEntryData("entryentitydimension");
        getModel().deleteEntryData("entryentitymeasure");
        TableValueSetter tvs = new TableValueSetter();
        //地区，期间
        tvs.addField("id", new Object[]{DB.genGlobalLongId(), DB.genGlobalLongId()});
        tvs.addField("necessitydim", new Object[]{"0", "1"});
        ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("entryentitydimension",tvs);

        getModel().endInit();
        getView().updateView("entryentitymeasure");
        getView().updateView("entryentitydimension");
    }

    /**
     * Starts from the stored relation, or an empty one when there is no value, and adds or
     * overwrites an id-to-name entry for each current source bill. Entries already in the stored
     * billMap are never removed here.
     */
    private String buildInitJoinTableRelation(String value) {
        JoinTableRelation relation;
        if (StringUtils.isEmpty(value) ) {
            relation=new JoinTableRelation();
        }else {
            relation=SerializationUtils.fromJsonString(value, JoinTableRelation.class);
        }
        DynamicObjectCollection sourcebill = (DynamicObjectCollection) getModel().getValue("sourcebill");
        for (DynamicObject dynamicObject : sourcebill) {
            DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
            relation.getBillMap().put(fbasedataid.getString("id"),fbasedataid.getString("name"));
        }
        return SerializationUtils.toJsonString(relation);
    }

    /**
     * Later writes win. The relation's first left entry is applied first, then the entry of each
     * other dimension row's field, then each measure row. A measure row whose field lies on no
     * entry resets both values to "".
     */
    private  void fillMatchentryentity(MatchParam param,String entryKey){

        int rowIndex = getModel().getEntryCurrentRowIndex(entryKey);

        //拼接关系中首个左表单据的分录
        String jointablerelationv=(String)getModel().getValue("jointablerelationv");
        if (StringUtils.isNotEmpty(jointablerelationv)){

            JoinTableRelation relation=SerializationUtils.fromJsonString(jointablerelationv, JoinTableRelation.class);
            String firstLeftFieldByEntry = relation.findFirstLeftFieldByEntry();
            if (StringUtils.isNotBlank(firstLeftFieldByEntry)) {
                param.setMatchEntryBill(relation.getFirstleftbill());
                param.setMatchEntryEntity(firstLeftFieldByEntry);
            }
        }
        DynamicObjectCollection entryentitydimension = getModel().getEntryEntity("entryentitydimension");
        for (int i=0;i<entryentitydimension.size();i++) {
            DynamicObject dynamicObject=entryentitydimension.get(i);
            if (Objects.equals("entryentitydimension",entryKey)&&i==rowIndex){
                //跳过当前行，不依赖当前行自身已选的值
                continue;
            }
            String billfieldv = dynamicObject.getString("billfieldv");//对应字段
            String mapbill = dynamicObject.getString("mapbill.id");//单据

            // Rows missing either the bill or the field path give no entry information.
            if (mapbill==null||billfieldv==null){
                continue;
            }
            // A blank parse result leaves the current choice in place. Only a field inside an
            // entry sets the bill and entry.
            String entryEntity = new EntityFieldTreeBuilderImpl(mapbill).parseEntryEntity(billfieldv);
            if (StringUtils.isNotBlank(entryEntity)){
                param.setMatchEntryBill(mapbill);
                param.setMatchEntryEntity(entryEntity);
            }
        }

        // 度量分录
        DynamicObjectCollection entryentitymeasure = getModel().getEntryEntity("entryentitymeasure");
        for (int i=0;i<entryentitymeasure.size();i++) {
            DynamicObject dynamicObject=entryentitymeasure.get(i);
            if (Objects.equals("entryentitymeasure",entryKey)&&i==rowIndex){
                //跳过当前行，不依赖当前行自身已选的值
                continue;
            }
            String measuremapbill = dynamicObject.getString("measuremapbill.id");//单据
            String measuremapbillfieldv = dynamicObject.getString("measuremapbillfieldv");//对应字段
            if (StringUtils.isNotEmpty(measuremapbill) && StringUtils.isNotEmpty(measuremapbillfieldv) ) {
                String entryEntity = new EntityFieldTreeBuilderImpl(measuremapbill).parseEntryEntity(measuremapbillfieldv);
                if (StringUtils.isNotBlank(entryEntity)) {
                    param.setMatchEntryBill(measuremapbill);
                    param.setMatchEntryEntity(entryEntity);
                } else {
                    param.setMatchEntryBill("");
                    param.setMatchEntryEntity("");
                }
            }
        }
        // For the measure picker, a fixed entry means fields should not come from the header, so
        // MatchHead is set to "false".
        if(Objects.equals("entryentitymeasure",entryKey)&&StringUtils.isNotEmpty(param.getMatchEntryEntity())){
            param.setMatchHead("false");
        }
    }

    /**
     * Shows the tip and returns null when no analysis system is set. Callers cancel the lookup on
     * null.
     */
    private DynamicObject getFsystem() {
        DynamicObject dy = (DynamicObject)getModel().getValue("system");
        if (dy==null){
            //请先选择“分析体系”。
            getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。",
                    "GetValueModelEdit_14", "macc-iba-formplugin", new Object[0]));
            return null;
        }
        return dy;
    }

    /**
     * Only list-style lookups are changed. The action id is the property name, which
     * closedCallBack matches as "muldimension" or "mulmeasure". Clearing the selected rows opens
     * the list with nothing preselected.
     */
    private void showF7CloseCallBack(BeforeF7SelectEvent evt) {
        FormShowParameter fsp = evt.getFormShowParameter();
        if (fsp instanceof ListShowParameter){
            CloseCallBack closeCallBack=new CloseCallBack(this,evt.getProperty().getName());
            fsp.setCloseCallBack(closeCallBack);
            ((ListShowParameter)fsp).setSelectedRows(new Object[0]);
        }
    }

    /**
     * Always uses the default columns from initRowMetaMap, so the saved metadata matches how
     * beforeBindData reads the rows. A ".id" column reads the referenced pk.
     */
    private void filldatas(JoinTableDTO dto,String entryentityKey) {
        String[] rowMeta = initRowMetaMap.get(entryentityKey);

        DynamicObjectCollection entryentityfilter = getModel().getDataEntity(true).getDynamicObjectCollection(entryentityKey);

        List<Object[]> datas = new ArrayList<>(entryentityfilter.size());
        for (int row = 0;row<entryentityfilter.size();row++) {
            DynamicObject dynamicObject=entryentityfilter.get(row);
            Object[] objects=new Object[rowMeta.length];
            for (int i=0;i< rowMeta.length;i++) {
                String field=rowMeta[i];
                objects[i]=dynamicObject.get(field);
                //校验行数据的所有列，根据单据模型的非空验证来判断
                if (StringUtils.isBlank(objects[i])){
                    IDataEntityProperty property=getModel().getProperty(field);
                    if (property instanceof FieldProp){
                        //对应字段即使未设必录也不能为空
                        if (((FieldProp)property).isMustInput()||"billfield".equals(field)||"measuremapbillfield".equals(field)){
                            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，“%2$s”值不能为空。",
                                    "GetValueModelEdit_15", "macc-iba-formplugin", new Object[0]),row+1,property.getDisplayName()));
                        }
                    }
                }
            }
            datas.add(objects);
        }
        // Overwrites any previous metadata and rows for this entry key.
        dto.getRowMetaMap().put(entryentityKey,rowMeta);
        dto.getDatasMap().put(entryentityKey,datas);
    }

    /**
     * Collects the source bill pks, the join relation text and value, and the three entries in
     * order. Any blank required cell throws before the DTO is returned.
     */
    private JoinTableDTO buildJoinTableDTO() {
        JoinTableDTO dto=new JoinTableDTO();

        DynamicObjectCollection collection = (DynamicObjectCollection)getModel().getValue("sourcebill");
        for (DynamicObject dynamicObject:collection) {
            dto.getSourcebill().add(dynamicObject.get("fbasedataid_id"));
        }
        dto.setJointablerelation((String)getModel().getValue("jointablerelation"));
        dto.setJointablerelationv((String)getModel().getValue("jointablerelationv"));


        //各分录数据
        filldatas(dto,"entryentityfilter");
        filldatas(dto,"entryentitydimension");
        filldatas(dto,"entryentitymeasure");
        String periodMatchParam=getPageCache().get("periodMatchParam");
        // The period match is included only when one is cached. Otherwise the DTO leaves it unset.
        if (StringUtils.isNotEmpty(periodMatchParam)){

            dto.setPeriodMatchParam(SerializationUtils.fromJsonString(periodMatchParam, MatchParam.class));
        }
        return dto;
    }

    private void refreshLock() {
        Long id = (Long)getModel().getValue("id");
        // A saved record (id not 0) that is referenced elsewhere gets its system and source type
        // locked, because changing them would reset entries that others depend on. The "reference"
        // flag is also set in the page cache.
        if (id!=0 && BaseDataRefrenceHelper.isRefrenced(getView().getEntityId(), id)) {
            getView().setEnable(Boolean.FALSE, new String[]{"system", "sourcedatatype"});
            getPageCache().put("reference","true");
        }
    }

    /**
     * A single-select model picker, preselected with the current model number as a one-element
     * JSON list. The callback is bound by class name and action id, and closedCallBack handles it.
     */
    private void openToQingModeler(TagTextFiledData data) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("qing_modeler_metric_f7");
        fsp.setCustomParam("F7type", "1");
        fsp.setCustomParam("isMutiSelect", "false");
        fsp.setCustomParam("isAdmin", "true");
        fsp.setCustomParam("selected", SerializationUtils.toJsonString(Collections.singletonList(data.getValue())));
        CloseCallBack closeCallBack = new CloseCallBack(GetValueModelEdit.class.getName(), "actionid_qingmodeler_1");
        fsp.setCloseCallBack(closeCallBack);
        getView().showForm(fsp);
    }

    /**
     * Type "1" passes the model number as metricModelNumber. Type "2" passes the dataset id parsed
     * from datasetv and asks for DIMENSION fields. Any other type opens nothing.
     */
    private void openToSourceDimension(TagTextFiledData data,String datasetv) {

        if(Objects.equals("1",getModel().getValue("sourcedatatype"))) {

            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("qing_modeler_metric_f7");
            fsp.setCustomParam("F7type", "2");
            fsp.setCustomParam("metricModelNumber", datasetv);
            fsp.setCustomParam("isPreset", "false");
            fsp.setCustomParam("isMutiSelect", "false");
            fsp.setCustomParam("isAdmin", "true");
            fsp.setCustomParam("selected", SerializationUtils.toJsonString(Collections.singletonList(data.getValue())));
            CloseCallBack closeCallBack = new CloseCallBack(GetValueModelEdit.class.getName(), "actionid_qingmodeler_2");
            fsp.setCloseCallBack(closeCallBack);
            getView().showForm(fsp);
        }else if(Objects.equals("2",getModel().getValue("sourcedatatype"))) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("chatbi_dataset_f7");
            fsp.setCustomParam("F7type", "FIELD");

            // datasetv must be the JSON map stored by closedCallBack. Only its "id" is sent to the
            // picker.
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(datasetv, Map.class);

            fsp.setCustomParam("id", map.get("id"));
            fsp.setCustomParam("indexType", "DIMENSION");

            fsp.setCustomParam("isMutiSelect", "false");
            fsp.setCustomParam("selected", data.getValue());

            CloseCallBack closeCallBack = new CloseCallBack(GetValueModelEdit.class.getName(), "actionid_chatbi_2");
            fsp.setCloseCallBack(closeCallBack);
            getView().showForm(fsp);
        }
    }

    private void openToChatBI(TagTextFiledData data) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("chatbi_dataset_f7");
        fsp.setCustomParam("F7type", "DATASET");
        fsp.setCustomParam("isMutiSelect", "false");
        // Preselects the stored dataset by the "id" in its JSON. With nothing stored, the picker
        // opens without a preselection.
        if (StringUtils.isNotEmpty(data.getValue())){

            Map<String,String> map=(Map<String,String>)SerializationUtils.fromJsonString(data.getValue(),Map.class);
            fsp.setCustomParam("selected", map.get("id"));
        }
        CloseCallBack closeCallBack = new CloseCallBack(GetValueModelEdit.class.getName(), "actionid_chatbi_1");
        fsp.setCloseCallBack(closeCallBack);
        getView().showForm(fsp);
    }
}
