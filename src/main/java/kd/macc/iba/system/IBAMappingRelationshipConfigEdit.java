/*
 * Drives the edit form of a mapping between source and target dimensions of an analysis system.
 * The mapping rows are edited in an embedded sub form, whose page id is kept in the page cache.
 * Before a save, before an F7 dimension pick and after an Excel upload, each sub-form row is
 * turned into one JSON string per side, keyed in the order of the selected dimensions. These
 * strings are written into this form's entry together with a CRC32 of the source JSON. The same
 * dimension order fixes the Excel layout: row 0 holds the plan number and a hint, row 1 field
 * keys, row 2 display names, and rows from index 3 the data, with base and assistant data taking a
 * number column plus a name column. Download builds that sheet from the sub form, and upload
 * parses it column by column, converts numbers and enum titles to stored values, and appends the
 * rows that pass validation.
 */
package kd.macc.iba.system;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.iba.faf.dto.FAFMappingDimensionDTO;
import kd.macc.iba.faf.dto.MappingDataUploadDTO;
import kd.macc.iba.faf.dto.MappingRelationExcelCellStyleBuilder;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.enums.MappingUploadStatusEnum;
import kd.macc.iba.faf.enums.RelationShipMappingDimensionEnum;
import kd.macc.iba.faf.helper.FAFMappingRelationShipDataHelper;
import kd.macc.iba.faf.helper.OrgHelper;
import kd.macc.iba.faf.util.CRC32CodeUtils;
import kd.macc.iba.model.anasystem.Dimension;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Besides the usual bill form events, it handles F7 selection on the two dimension fields and
 * uploads from the main toolbar. State shared between calls lives only in the data models and the
 * page cache.
 */
public class IBAMappingRelationshipConfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, UploadListener {
    private static final Log logger = LogFactory.getLog(IBAMappingRelationshipConfigEdit.class);
    /**
     * Page-cache key holding the page id of the sub form currently shown.
     * initMappingRelationShipSubPage writes it, and every sub-page lookup and close reads it.
     */
    private static final String SUB_PAGE_ID = "subPageId";
    /**
     * Entry of this bill that stores the serialized rows: source JSON, its CRC32 and target JSON.
     * PostBackMappingEntryFromSubAsJson clears and rebuilds it completely on every write.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Same key as ENTRY_ENTITY but read from the sub form's model. There each row holds one field
     * per dimension instead of JSON text.
     */
    private static final String SUB_PAGE_ENTRY_ENTITY = "entryentity";
    /**
     * Fields made read-only in afterBindData once the record is referenced.
     * isReferencedAndChangeBaseData compares the same four values against the stored copy before a
     * save.
     */
    private final String[] flex_base = {"number", "anasystem", "sourcedim", "targetdim"};

    /**
     * 打开界面前事件，检测分析系统设置权限
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Only a FormShowParameter source can be checked; any other source lets the form open
        // without the permission test.
        super.preOpenForm(e);
        Object source = e.getSource();
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            if (!OrgHelper.checkPermission(showParameter, "iba_anasystemsetting")) {
                //显示无权限界面
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "iba_anasystemsetting"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both dimension fields use this plug-in as their F7 listener, so beforeF7Select can
        // restrict the list and copy the sub form's rows before a new pick.
        MulBasedataEdit sourceDim = this.getControl("sourcedim");
        MulBasedataEdit targetDim = this.getControl("targetdim");
        sourceDim.addBeforeF7SelectListener(this);
        targetDim.addBeforeF7SelectListener(this);

        addClickListeners("sourcedim", "targetdim");

        // Clicks on downloadtemplate and download arrive in itemClick, and files uploaded through
        // the tbmain toolbar arrive in upload.
        addItemClickListeners("downloadtemplate", "download");

        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // anaSystemId is an optional launch parameter. A positive value presets the analysis
        // system of a new record, and afterBindData then disables that field.
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId > 0) {
            this.getModel().setValue("anasystem", anaSystemId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The parameter is read again here because afterCreateNewData runs only for new records,
        // while the field must also be locked when an existing record opens.
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId > 0) {
            this.getView().setEnable(Boolean.FALSE, "anasystem");
        }
        // The sub form is rebuilt on every bind, which also closes any earlier sub form recorded
        // in the page cache.
        initMappingRelationShipSubPage();

        // A new record has primary key 0, so only saved records are checked for references. A
        // referenced one gets every field in flex_base disabled.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        //已引用，维度锁死
        if (pkValue > 0L && BaseDataRefrenceHelper.isRefrenced("iba_mappingrelationship", pkValue)) {
            this.getView().setEnable(Boolean.FALSE, this.flex_base);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // When no sub form is open, the change is accepted without the sameness check and nothing
        // is rebuilt.
        if ("sourcedim".equals(propertyName) || "targetdim".equals(propertyName)) {
            IDataModel subPageModel = getSubPageModel();
            if (subPageModel == null) {
                return;
            }
            // On an accepted pair the sub form is reopened so its columns follow the new dimension
            // lists.
            if (validateSourceAndTargetDimension()) {
                initMappingRelationShipSubPage();
            } else {
                // The old value is restored between beginInit and endInit so that writing it back
                // does not run through propertyChanged again. updateView then refreshes the field
                // on screen before the tip is shown.
                getModel().beginInit();
                getModel().setValue(propertyName, e.getChangeSet()[0].getOldValue());
                getModel().endInit();
                getView().updateView(propertyName);
                getView().showTipNotification(ResManager.loadKDString("源维度与目标维度完全相同，请重新选择。", "IBAMappingRelationshipConfigEdit_0", "macc-iba-formplugin"));
            }

        } else if ("anasystem".equals(propertyName)) {
            //分析系统发生变化时则清空已设置的维度
            getModel().setValue("sourcedim", null);
            getModel().setValue("targetdim", null);
        }
    }

    /**
     * 验证源维度和目标维度不得完全相同
     *
     * @return 验证是否相同 false,相同 true 不同
     */
    private boolean validateSourceAndTargetDimension() {
        // Compares the two sides by primary key regardless of order. It returns false only when
        // both lists are non-empty, equal in size and every target id is among the source ids.
        // Example: source [11, 12] with target [12, 11] gives false; source [11, 12] with target
        // [11, 13] gives true. An empty side always gives true, so a half-filled form passes.
        List<FAFMappingDimensionDTO> sourceDimensionList = FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimensionList = FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.TARGET);
        if (CollectionUtils.isEmpty(sourceDimensionList) || CollectionUtils.isEmpty(targetDimensionList)) {
            return true;
        } else {
            List<Long> sourceDimensionIds = sourceDimensionList.stream().map(FAFMappingDimensionDTO::getPkId).collect(Collectors.toList());
            List<Long> targetDimensionIds = targetDimensionList.stream().map(FAFMappingDimensionDTO::getPkId).collect(Collectors.toList());
            return sourceDimensionIds.size() != targetDimensionIds.size() || !(sourceDimensionIds.containsAll(targetDimensionIds));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the save operation is handled. The checks run in order: reference lock, sub form
        // present, at least one row, then source-side validation. Any failure cancels the save
        // before the entry is rewritten.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            if (isReferencedAndChangeBaseData()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前映射关系已被引用，不能修改基本信息。", "IBAMappingRelationshipConfigEdit_1", "macc-iba-formplugin"));
                args.setCancel(true);
                return;
            }

            IDataModel subPageModel = this.getSubPageModel();
            if (subPageModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("映射值分录不存在，请重新打开页面。", "IBAMappingRelationshipConfigEdit_2", "macc-iba-formplugin"));
                args.setCancel(true);
                return;
            }

            IDataModel model = getModel();
            DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
            if (CollectionUtils.isEmpty(currentSubPageEntryEntity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少添加一行映射值分录。", "IBAMappingRelationshipConfigEdit_3", "macc-iba-formplugin"));
                args.setCancel(true);
                return;
            }

            // Dimension lists come from this form's model, so JSON keys and their order follow the
            // currently selected source and target dimensions.
            List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.SOURCE);
            List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.TARGET);

            List<String> sourceDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, sourceDimDTOs);
            List<String> targetDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, targetDimDTOs);
            // Each row's source JSON is hashed as UTF-8 bytes by CRC32CodeUtils and stored beside
            // the text in sourcedimcrc. Identical source JSON always yields the same hash value.
            List<Long> sourceDimCRC32List = sourceDimJsonList.stream().map(jsonStr -> CRC32CodeUtils.encode(jsonStr.getBytes(StandardCharsets.UTF_8))).collect(Collectors.toList());

            // The empty pattern is built from the same dimension list, so a row with nothing set
            // on the source side produces exactly that string and is rejected.
            boolean isValidated = validate(sourceDimJsonList, getEmptyDimJsonStr(sourceDimDTOs));
            if (isValidated) {
                // The entry is replaced only after validation passes, so a cancelled save leaves
                // the previously written entry rows untouched.
                PostBackMappingEntryFromSubAsJson(sourceDimCRC32List, sourceDimJsonList, targetDimJsonList);
            } else {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // The parent page refresh runs only when the save result reports success. Other operations
        // and failed saves do not trigger it.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            IBAAnalysisSystemConfigEdit.refreshParentPageAfterSave(this.getView());
        }
    }

    /**
     * 保存校验源维度不能为空，源维度不能重复
     *
     * @param sourceDimJsonList  源维度json数组
     * @param emptySourceDimJson 空源维度
     * @return true-通过；false-未通过
     */
    private boolean validate(List<String> sourceDimJsonList, String emptySourceDimJson) {
        // 重复的源维度
        String repeatedJson = null;
        // 已出现的源维度
        HashSet<String> set = new HashSet<>();
        // Rows are checked in order and the first problem ends the scan. An all-empty source row
        // returns at once, and since no earlier row can equal it, indexOf gives the current row.
        // Otherwise the first JSON that the set already holds marks a repeat. Example: rows A, B,
        // A stop at the third row with first = 0 and last = 2, reported as rows 1 and 3.
        for (String json : sourceDimJsonList) {
            if (json.equals(emptySourceDimJson)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s条映射关系源维度不能为空，请修改后再进行保存。", "IBAMappingRelationshipConfigEdit_4", "macc-iba-formplugin"),
                        (sourceDimJsonList.indexOf(json) + 1)));
                return false;
            }

            boolean succeed = set.add(json);
            if (!succeed) {
                repeatedJson = json;
                break;
            }
        }
        if (repeatedJson != null) {
            int first = sourceDimJsonList.indexOf(repeatedJson);
            int last = sourceDimJsonList.lastIndexOf(repeatedJson);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s条和第%2$s条映射关系源维度重复，请修改后再进行保存。", "IBAMappingRelationshipConfigEdit_5", "macc-iba-formplugin"),
                    (first + 1), (last + 1)));
            return false;
        }
        return true;
    }

    private String getEmptyDimJsonStr(List<FAFMappingDimensionDTO> dimDTOs) {
        // Builds the JSON a row has when no dimension is set, using the same key order as
        // transferDimEntry2JsonList, so rows can be compared as plain strings. Example: a
        // long-keyed base data dimension D1 and a text dimension D2 give {"D1":0,"D2":""}.
        // Dimensions whose type code maps to no enum value are left out of the pattern.
        LinkedHashMap<String, Object> emptyDimJsonMap = new LinkedHashMap<>();
        for (FAFMappingDimensionDTO dimDTO : dimDTOs) {
            String number = dimDTO.getNumber();
            DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimDTO.getType());
            String entityId = dimDTO.getBaseDataSourceNumber();
            if (type == null) {
                continue;
            }
            switch (type) {
                case DATABASE:
                    // For base data the empty value follows the entity's primary key type: string
                    // keys use an empty string, any other key type uses 0.
                    Class<?> propertyType = EntityMetadataCache.getDataEntityType(entityId).getPrimaryKey().getPropertyType();
                    if (String.class.isAssignableFrom(propertyType)) {
                        emptyDimJsonMap.put(number, "");
                    } else {
                        emptyDimJsonMap.put(number, 0L);
                    }
                    break;
                case ASSISTANTDATA:
                    emptyDimJsonMap.put(number, 0L);
                    break;
                case OTHER:
                case DENUMS:
                    //文本类型默认空串
                    emptyDimJsonMap.put(number, "");
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "IBAMappingRelationshipConfigEdit_6", "macc-iba-formplugin"));
            }
        }

        return JSON.toJSONString(emptyDimJsonMap);
    }

    private void PostBackMappingEntryFromSubAsJson(List<Long> sourceDimCRC32List, List<String> sourceDimJsonList, List<String> targetDimJsonList) {
        IDataModel model = getModel();

        // The entry is cleared first, so the three lists fully replace earlier rows. They are read
        // in parallel by index and must have the same length. An empty CRC list leaves the entry
        // cleared.
        model.deleteEntryData(ENTRY_ENTITY);

        if (!CollectionUtils.isEmpty(sourceDimCRC32List)) {
            // Rows are created and filled in init mode through setValueFast, which writes values
            // straight onto the row objects without per-field change handling.
            model.beginInit();
            model.batchCreateNewEntryRow(ENTRY_ENTITY, sourceDimCRC32List.size());
            DynamicObjectCollection dynamicObjects = model.getEntryEntity(ENTRY_ENTITY);
            DynamicProperty sourceDimCRC = dynamicObjects.getDynamicObjectType().getProperty("sourcedimcrc");
            DynamicProperty sourceDimJson = dynamicObjects.getDynamicObjectType().getProperty("sourcedimtext");
            DynamicProperty targetDimJson = dynamicObjects.getDynamicObjectType().getProperty("targetdimtext");
            for (int i = 0; i < sourceDimCRC32List.size(); i++) {
                DynamicObject entry = dynamicObjects.get(i);
                sourceDimCRC.setValueFast(entry, sourceDimCRC32List.get(i));
                sourceDimJson.setValueFast(entry, sourceDimJsonList.get(i));
                targetDimJson.setValueFast(entry, targetDimJsonList.get(i));
            }
            model.endInit();
        }
    }

    private List<String> transferDimEntry2JsonList(DynamicObjectCollection currentSubPageEntryEntity, List<FAFMappingDimensionDTO> dimDTOs) {
        // Produces one JSON string per sub-form row, containing only the dimensions passed in and
        // keyed by dimension number in list order. Base and assistant data store the referenced
        // record's id, or 0 when nothing is selected. Text and enum dimensions store the field's
        // string. Example: D1 pointing at id 501 and D2 = "A" gives {"D1":501,"D2":"A"}.
        int size = currentSubPageEntryEntity.size();
        List<String> dimJsonList = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            Map<String, Object> dimJsonMap = new LinkedHashMap<>();
            DynamicObject subPageEntryDynamicObject = currentSubPageEntryEntity.get(i);
            for (FAFMappingDimensionDTO dimensionDTO : dimDTOs) {
                String number = dimensionDTO.getNumber();
                String fieldNumber = dimensionDTO.getFieldNumber();
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDTO.getType());
                switch (type) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        DynamicObject baseData = subPageEntryDynamicObject.getDynamicObject(fieldNumber);
                        dimJsonMap.put(number, baseData != null ? baseData.get("id") : 0L);
                        break;
                    case OTHER:
                    case DENUMS:
                        String textValue = subPageEntryDynamicObject.getString(fieldNumber);
                        dimJsonMap.put(number, textValue);
                        break;
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "IBAMappingRelationshipConfigEdit_6", "macc-iba-formplugin"));
                }
            }
            dimJsonList.add(JSON.toJSONString(dimJsonMap));
        }
        return dimJsonList;
    }

    private IDataModel getSubPageModel() {
        // Returns null when no view is found for the cached page id. Most callers then skip their
        // work, while save cancels with a message.
        IFormView view = getSubPageView();
        if (view == null) {
            return null;
        }
        return view.getModel();
    }

    private IFormView getSubPageView() {
        return this.getView().getView(this.getPageCache().get(SUB_PAGE_ID));
    }

    private void initMappingRelationShipSubPage() {
        shutHistorySubPage();
        // Opens the mapping sub form inside the flex_mapping_setting container. The new page id is
        // cached before showForm, so later lookups resolve to this instance. The previous sub form
        // is closed first, so only one sub form id is tracked at a time.
        FormShowParameter subFormShowParameter = new FormShowParameter();
        subFormShowParameter.setFormId("iba_anasystemmappingsett");
        subFormShowParameter.getOpenStyle().setTargetKey("flex_mapping_setting");
        subFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        this.getPageCache().put(SUB_PAGE_ID, subFormShowParameter.getPageId());
        this.getView().showForm(subFormShowParameter);
    }

    private void shutHistorySubPage() {
        // A blank cached id means no sub form was opened yet. Otherwise the close is pushed to the
        // client through sendFormAction when the view is still found. The cache entry is then
        // overwritten by the caller rather than cleared here.
        String subPageId = this.getPageCache().get(SUB_PAGE_ID);
        if (StringUtils.isNotBlank(subPageId)) {
            IFormView subView = getView().getView(subPageId);
            if (subView != null) {
                subView.close();
                this.getView().sendFormAction(subView);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        MulBasedataProp prop = (MulBasedataProp) beforeF7SelectEvent.getProperty();
        // The property name tells which field opened the list, and only the two dimension fields
        // are filtered. The list is limited to dimensions of this form's analysis system, and
        // dimension type "5" is excluded.
        String propertyName = prop.getName();
        //全局维度过滤掉日期维度
        if ("sourcedim".equals(propertyName) || "targetdim".equals(propertyName)) {
            QFilter systemFilter = new QFilter("system", "=", this.getModel().getValue("anasystem_id"));
            QFilter nonDateDimension = new QFilter("dimensiontype", "!=", "5");
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(systemFilter.and(nonDateDimension));

            // The sub form's rows are copied into this form's entry before the pick, because a
            // changed dimension list makes propertyChanged reopen the sub form.
            saveSubPageEntryInParentEntry();
        }
    }

    /**
     * 工具栏按钮点击
     *
     * @param evt ItemClickEvent
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // Both buttons need at least one source and one target dimension, since the sheet layout
        // is derived from them. downloadtemplate writes only the header rows, while download also
        // writes the current sub-form rows.
        if ("downloadtemplate".equals(itemKey)) {
            List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.SOURCE);
            List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.TARGET);
            if (CollectionUtils.isEmpty(sourceDimDTOs) || CollectionUtils.isEmpty(targetDimDTOs)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "IBAMappingRelationshipConfigEdit_7", "macc-iba-formplugin"));
                return;
            }

            downLoad(true);
        }

        if ("download".equals(itemKey)) {
            List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.SOURCE);
            List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.TARGET);
            if (CollectionUtils.isEmpty(sourceDimDTOs) || CollectionUtils.isEmpty(targetDimDTOs)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "IBAMappingRelationshipConfigEdit_7", "macc-iba-formplugin"));
                return;
            }

            downLoad(false);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);

        // Upload needs both dimension sides, like the downloads, because parsing reads columns in
        // the same dimension order.
        List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.TARGET);
        if (CollectionUtils.isEmpty(sourceDimDTOs) || CollectionUtils.isEmpty(targetDimDTOs)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "IBAMappingRelationshipConfigEdit_7", "macc-iba-formplugin"));
            return;
        }

        // Only the first uploaded URL is read. The text after the last dot picks the format: .xls
        // opens an HSSF workbook and .xlsx an XSSF one. Any other ending leaves workbook null,
        // which is rejected below. A URL without a dot fails inside the try and is reported as an
        // import failure.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String) urls[0];
            FileService service = FileServiceFactory.getAttachmentFileService();
            Workbook workbook = null;
            try (InputStream is = service.getInputStream(url)) {
                String extStr = url.substring(url.lastIndexOf("."));
                if (".xls".equals(extStr)) {
                    workbook = new HSSFWorkbook(is);
                } else if (".xlsx".equals(extStr)) {
                    workbook = new XSSFWorkbook(is);
                }
            } catch (Exception e) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("映射规则导入Excel数据失败：%s。", "IBAMappingRelationshipConfigEdit_8", "macc-iba-formplugin"), e.getMessage()));
            }

            if (workbook == null) {
                throw new KDBizException(ResManager.loadKDString("文件格式错误，必须为xls或xlsx文件。", "IBAMappingRelationshipConfigEdit_9", "macc-iba-formplugin"));
            }

            MappingDataUploadDTO mappingDataUploadDTO;
            try {
                // Any parsing failure is rethrown with its own message. When that message is
                // blank, a hint to download a fresh template is used instead.
                mappingDataUploadDTO = appendExcelRowToMappingEntry(workbook);
            } catch (Exception e) {
                throw new KDBizException(
                        StringUtils.isBlank(e.getMessage()) ? ResManager.loadKDString("导入Excel文件错误，请从对应的映射规则方案下载最新模板。", "IBAMappingRelationshipConfigEdit_10", "macc-iba-formplugin") : e.getMessage());
            } finally {
                try {
                    workbook.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            // The merged rows are already in this form's entry at this point. The sub form is then
            // reopened, and the result dialog receives the successful and failed rows.
            this.initMappingRelationShipSubPage();
            IBAMappingUploadResultFormPlugin.open(this.getView(), mappingDataUploadDTO);
        }
    }

    private MappingDataUploadDTO appendExcelRowToMappingEntry(Workbook wb) {
        // A loaded sub form is required because imported rows are appended after its current rows.
        // Only rows that passed validation are merged; failed ones stay in the returned DTO.
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            throw new KDBizException(ResManager.loadKDString("映射方案列表加载失败，请重新打开页面。", "IBAMappingRelationshipConfigEdit_11", "macc-iba-formplugin"));
        }

        MappingDataUploadDTO mappingDataUploadDTO = validateAndTransformRowData(wb);

        List<List<Object>> entryDataList =
                mappingDataUploadDTO.getSuccessDataRows().stream().map(MappingDataUploadDTO.SuccessRowData::getSuccessDataRows).collect(Collectors.toList());
        saveSubPageEntryWithImportDataInParentEntry(entryDataList);

        return mappingDataUploadDTO;
    }

    private MappingDataUploadDTO validateAndTransformRowData(Workbook wb) {
        // Works in three passes over column-major data: read cells as strings per dimension,
        // convert numbers and titles to stored values, then regroup into rows and validate. The
        // source-then-target dimension list fixes the column order in every pass.
        List<FAFMappingDimensionDTO> allDimensionDTOs = getAllDimensionDTOs();
        List<List<String>> rowDataList = handleExcelRowData(wb, allDimensionDTOs);
        List<List<Object>> entryColumnList = transferEntryFieldColumnList(rowDataList, allDimensionDTOs);
        return analyzeEntryColumnList(entryColumnList, allDimensionDTOs);
    }

    private List<List<String>> handleExcelRowData(Workbook wb, List<FAFMappingDimensionDTO> allDimensionDTOs) {
        // Holds one list per dimension, not one per row. Each Excel data row appends one value to
        // every list, so all lists end with the same length.
        List<List<String>> rowDataList = new ArrayList<>(allDimensionDTOs.size());
        for (int i = 0; i < allDimensionDTOs.size(); i++) {
            rowDataList.add(new ArrayList<>());
        }

        Sheet firstSheet = wb.getSheetAt(0);
        int rowNumber = firstSheet.getPhysicalNumberOfRows();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // getPhysicalNumberOfRows counts the rows present. The three header rows at indexes 0 to 2
        // are required, and at most 10003 rows pass, which leaves 10000 data rows.
        if (rowNumber < 3) {
            throw new KDBizException(ResManager.loadKDString("导入规则模板与方案实体不一致，请从映射规则方案下载最新模板。", "IBAMappingRelationshipConfigEdit_12", "macc-iba-formplugin"));
        }
        if (rowNumber >= 10004) {
            throw new KDBizException(ResManager.loadKDString("单次上传最大数量不能超过10000条。", "IBAMappingRelationshipConfigEdit_13", "macc-iba-formplugin"));
        }

        // Indexes 0 to rowNumber - 1 are visited, so a gap in the sheet shows up as a null row. A
        // missing header row is reported as a template mismatch, and a missing data row by its
        // 1-based number.
        for (int i = 0; i < rowNumber; i++) {
            Row row = firstSheet.getRow(i);
            if (row == null) {
                if (i <= 2) {
                    throw new KDBizException(ResManager.loadKDString("导入规则模板与方案实体不一致，请从映射规则方案下载最新模板。", "IBAMappingRelationshipConfigEdit_12", "macc-iba-formplugin"));
                }
                throw new KDBizException(String.format(ResManager.loadKDString("上传Excel文件第%s行数据不能为空数据。", "IBAMappingRelationshipConfigEdit_14", "macc-iba-formplugin"), i + 1));
            }
            // Row 1 must repeat the keys written by createFieldColumns. Base and assistant data
            // expect "<number>.number" and skip the following name column; other types expect the
            // plain dimension number. A wrong suffix leaves fieldNumber empty, so it also fails
            // the comparison and rejects the file.
            if (i == 1) {
                int columnIndex = 0;
                for (FAFMappingDimensionDTO fafMappingDimensionDTO : allDimensionDTOs) {
                    DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(fafMappingDimensionDTO.getType());
                    String fieldNumber = "";
                    if (dimensionTypeEnum == DimensionTypeEnum.DATABASE || dimensionTypeEnum == DimensionTypeEnum.ASSISTANTDATA) {
                        String[] fieldNumberSplit = row.getCell(columnIndex).getStringCellValue().split("\\.");
                        if (fieldNumberSplit.length == 2 && "number".equals(fieldNumberSplit[1])) {
                            fieldNumber = fieldNumberSplit[0];
                            columnIndex += 2;
                        }
                    } else {
                        fieldNumber = row.getCell(columnIndex).getStringCellValue();
                        columnIndex += 1;
                    }
                    if (!fafMappingDimensionDTO.getNumber().equals(fieldNumber)) {
                        throw new KDBizException(ResManager.loadKDString("导入规则模板源或目标维度与方案实体不一致，请从映射规则方案下载最新模板。", "IBAMappingRelationshipConfigEdit_15", "macc-iba-formplugin"));
                    }
                }
            } else if (i >= 3) {
                // For base and assistant data only the number column is read and the next column
                // is skipped, so names typed into the sheet are ignored on import.
                int columnIndex = 0;
                for (int j = 0; j < allDimensionDTOs.size(); j++) {
                    List<String> columnData = rowDataList.get(j);
                    Cell cell = row.getCell(columnIndex);
                    String cellStrValue = "";
                    if (cell != null) {
                        // Codes follow POI's CellType: 0 numeric, 1 string, 3 blank and 4 boolean.
                        // Formula and error cells reach the default branch and abort the import,
                        // reporting the row and the dimension position.
                        int cellTypeCode = cell.getCellType().getCode();
                        // 支持数字、字符串、布尔和空
                        switch (cellTypeCode) {
                            case 0:
                                // Date-formatted numbers become yyyy-MM-dd text. Other numbers go
                                // through BigDecimal so whole values lose the trailing zero:
                                // 1001.0 becomes "1001" and 2.50 becomes "2.5".
                                if (DateUtil.isCellDateFormatted(cell)) {
                                    cellStrValue = simpleDateFormat.format(cell.getDateCellValue());
                                } else {
                                    cellStrValue = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
                                }
                                break;
                            case 1:
                                cellStrValue = cell.getStringCellValue();
                                break;
                            case 4:
                                cellStrValue = String.valueOf(cell.getBooleanCellValue());
                                break;
                            case 3:
                                cellStrValue = "";
                                break;
                            default:
                                throw new KDBizException(
                                        String.format(ResManager.loadKDString("不支持的数据类型：%1$s。（第%2$s行，第%3$s列）", "IBAMappingRelationshipConfigEdit_16", "macc-iba-formplugin"),
                                                cell.getCellType().name(), (i + 1), (j + 1)));
                        }
                    } else {
                        // A missing cell still adds an empty value, so every dimension list keeps
                        // one entry per data row.
                        cellStrValue = "";
                    }

                    columnData.add(cellStrValue);

                    DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(allDimensionDTOs.get(j).getType());
                    // 为基础资料/辅助资料维度时，映射关系Excel模板中 多申明一个name字段
                    if (dimensionTypeEnum == DimensionTypeEnum.DATABASE || dimensionTypeEnum == DimensionTypeEnum.ASSISTANTDATA) {
                        columnIndex += 2;
                    } else {
                        columnIndex += 1;
                    }
                }
            }
        }

        return rowDataList;
    }

    /**
     * 基础资料/辅助资料维度需从编号，转换为主键
     *
     * @param rowDataList     Excel每列行编号集合 ,（按list顺序对应维度）
     * @param allDimensionDTOs 方案下的维度DTO集合
     * @return 基础资料/辅助资料维度 已转为主键
     */
    private List<List<Object>> transferEntryFieldColumnList(List<List<String>> rowDataList, List<FAFMappingDimensionDTO> allDimensionDTOs) {
        List<List<Object>> entryDataList = new ArrayList<>(rowDataList.size());
        for (int i = 0; i < rowDataList.size(); i++) {
            List<String> columnData = rowDataList.get(i);
            FAFMappingDimensionDTO dimensionDTO = allDimensionDTOs.get(i);
            DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(dimensionDTO.getType());
            if (typeEnum == null) {
                throw new KDBizException("[mapping-upload] DimensionTypeEnum is not exist");
            }
            switch (typeEnum) {
                case DATABASE:
                    // One cache query per dimension loads every record whose number appears in the
                    // column. The query also applies the filter Dimension builds for this
                    // dimension, and the results are mapped from number to id.
                    QFilter numberFilter = new QFilter("number", "in", columnData);
                    Dimension dimension = new Dimension(dimensionDTO.getPkId());
                    QFilter typeFilter = dimension.buildDimensionTypeQFilter();
                    Map<String, Object> numberPkMap;
                    try {
                        // Collectors.toMap throws IllegalStateException when two loaded records
                        // share a number. The catch reloads the same records to find the first
                        // repeated number for the message.
                        numberPkMap = BusinessDataServiceHelper.loadFromCache(dimensionDTO.getBaseDataSourceNumber(), "id,number",
                                        new QFilter[]{numberFilter, typeFilter}).values().stream()
                                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.get("id")));
                    } catch (IllegalStateException e) {
                        String duplicateNumber = "";
                        List<String> numberList = new ArrayList<>();
                        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache(dimensionDTO.getBaseDataSourceNumber(), "id,number",
                                new QFilter[]{numberFilter, typeFilter}).values();
                        for (DynamicObject value : values) {
                            String number = value.getString("number");
                            if (numberList.contains(number)) {
                                duplicateNumber = number;
                                break;
                            }
                            numberList.add(number);

                        }
                        logger.error("PAMappingRelationshipConfigEdit#validateAndTransformRowData 基础资料:" + e);
                        throw new KDBizException(String.format(ResManager.loadKDString("无法根据维度（%1$s）的编号（%2$s）确定数据的唯一性。",
                                "IBAMappingRelationshipConfigEdit_17", "macc-iba-formplugin"), dimensionDTO.getName(), duplicateNumber));
                    }

                    // Blank cells become 0, the same value as an empty selection. Numbers that
                    // matched no record become -1, so the two cases stay distinct. Example: column
                    // [A01, blank, ZZ] with A01 mapped to 100 gives [100, 0, -1].
                    List<Object> entryData = columnData.stream().map(s -> {
                        if (StringUtils.isBlank(s)) {
                            return 0L;
                        }
                        return numberPkMap.getOrDefault(s, -1L);
                    }).collect(Collectors.toList());
                    entryDataList.add(entryData);
                    break;
                case ASSISTANTDATA:
                    QFilter numberFilter2 = new QFilter("number", "in", columnData);
                    // Assistant data is looked up in bos_assistantdata_detail, limited to the
                    // dimension's assistant data group. The blank and unmatched rules are the same
                    // as for base data.
                    QFilter groupFilter = new QFilter("group", "=", dimensionDTO.getAssistantDataTypeId());
                    Map<String, Object> numberPkMap2;
                    try {
                        numberPkMap2 = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail", "id,number",
                                        new QFilter[]{numberFilter2, groupFilter}).values().stream()
                                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.get("id")));
                    } catch (IllegalStateException e) {
                        String duplicateNumber = "";
                        List<String> numberList = new ArrayList<>();
                        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail", "id,number",
                                new QFilter[]{numberFilter2, groupFilter}).values();
                        for (DynamicObject value : values) {
                            String number = value.getString("number");
                            if (numberList.contains(number)) {
                                duplicateNumber = number;
                                break;
                            }
                            numberList.add(number);
                        }
                        logger.error("PAMappingRelationshipConfigEdit#validateAndTransformRowData 辅助资料:" + e);
                        throw new KDBizException(String.format(ResManager.loadKDString("无法根据维度（%1$s）的编号（%2$s）确定数据的唯一性。",
                                "IBAMappingRelationshipConfigEdit_17", "macc-iba-formplugin"), dimensionDTO.getName(), duplicateNumber));
                    }
                    List<Object> entryData2 = columnData.stream().map(s -> {
                        if (StringUtils.isBlank(s)) {
                            return 0L;
                        }
                        return numberPkMap2.getOrDefault(s, -1L);
                    }).collect(Collectors.toList());
                    entryDataList.add(entryData2);
                    break;
                // 其他类型维度数据无需转换，合并时再转Json
                case OTHER:
                    // Text values are copied unchanged. They become JSON only when merged into the
                    // entry.
                    entryDataList.add(new ArrayList<>(columnData));
                    break;
                case DENUMS:
                    // Enum cells hold display titles. Each title maps back to the first enum key
                    // whose title equals it, or to an empty string when none does. Example: with
                    // the map {1: Yes}, Yes becomes 1 and Maybe becomes an empty string.
                    List<Object> columnDataInEnumSet = columnData.stream().map(ev -> {
                        Optional<Map.Entry<String, String>> first = dimensionDTO.getEnumMap().entrySet().stream()
                                .filter(s -> s.getValue().equals(ev))
                                .findFirst();
                        return first.isPresent() ? first.get().getKey() : "";
                    }).collect(Collectors.toList());

                    entryDataList.add(columnDataInEnumSet);
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "IBAMappingRelationshipConfigEdit_6", "macc-iba-formplugin"));
            }
        }

        return entryDataList;
    }

    /**
     * 数据验证，收集验证通过、不通过数据
     *
     * @param entryColumnList  维度数据编号转换主键
     * @param allDimensionDTOs Excel中行顺序(按维度list顺序)
     * @return MappingDataUploadDTO 导入Excel行数据校验
     */
    private MappingDataUploadDTO analyzeEntryColumnList(List<List<Object>> entryColumnList, List<FAFMappingDimensionDTO> allDimensionDTOs) {
        MappingDataUploadDTO mappingDataUploadDTO = new MappingDataUploadDTO(allDimensionDTOs);
        // With no dimension columns at all, the DTO is returned without any status set.
        if (CollectionUtils.isEmpty(entryColumnList)) {
            return mappingDataUploadDTO;
        }
        // The row count comes from the first column list, which has the same length as every other
        // list. The first sourceDimDTOs.size() lists are source values and the rest are target
        // values.
        int excelRowCount = entryColumnList.get(0).size();
        List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.TARGET);
        for (int i = 0; i < excelRowCount; i++) {
            List<Object> rowData = new ArrayList<>(allDimensionDTOs.size());
            for (int j = 0; j < sourceDimDTOs.size(); j++) {
                Object data = entryColumnList.get(j).get(i);

                rowData.add(data);
            }
            for (int j = 0; j < targetDimDTOs.size(); j++) {
                Object data = entryColumnList.get(j + sourceDimDTOs.size()).get(i);

                rowData.add(data);
            }

            // i + 4 is the 1-based Excel row of the data row, since data starts at sheet index 3.
            // The first data row is reported as row 4.
            mappingDataUploadDTO.validateAndAddRowData(rowData, i + 4);
        }

        // No failed rows gives SUCCESS, which includes a sheet without data rows. Only failed rows
        // gives FAIL, and a mix gives PARTIAL_SUCCESS.
        if (CollectionUtils.isEmpty(mappingDataUploadDTO.getFailedDataRows())) {
            mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.SUCCESS);
        } else if (CollectionUtils.isEmpty(mappingDataUploadDTO.getSuccessDataRows())) {
            mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.FAIL);
        } else {
            mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.PARTIAL_SUCCESS);
        }
        return mappingDataUploadDTO;
    }

    /**
     * @param onlyTemplate 是否仅下载模板
     */
    private void downLoad(boolean onlyTemplate) {
        // The workbook is written to a temporary .xlsx file and then read back into the temp file
        // cache with 60 as its timeout. The cache returns the URL the view downloads.
        OutputStream fos = null;
        InputStream fis = null;
        SXSSFWorkbook workbook = null;
        File temp = null;
        try {
            workbook = buildWorkBook(onlyTemplate);
            temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");
            fos = new FileOutputStream(temp);
            workbook.write(fos);
            fis = new FileInputStream(temp);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsFullUrl(ResManager.loadKDString("映射规则模板Excel.xlsx", "IBAMappingRelationshipConfigEdit_18", "macc-iba-formplugin"), fis, 60);
            fis.close();
            this.getView().download(url);
        } catch (Exception e) {
            // Any failure is rethrown as a business exception carrying the original message. The
            // finally block closes both streams, disposes the workbook and deletes the temporary
            // file, and only logs errors raised while closing.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (workbook != null) {
                workbook.dispose();
            }
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * 将子页面分录数据回写到当前单据分录
     */
    private void saveSubPageEntryInParentEntry() {
        // Nothing happens when the sub form is not loaded, and an empty sub form clears this
        // form's entry. Otherwise it does the same JSON and CRC conversion as save but without
        // validation, so empty or repeated rows are written as they are.
        IDataModel model = getModel();
        IDataModel subPageModel = this.getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            return;
        }

        DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(currentSubPageEntryEntity)) {
            getModel().deleteEntryData(ENTRY_ENTITY);
            return;
        }

        List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.TARGET);

        List<String> sourceDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, sourceDimDTOs);
        List<String> targetDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, targetDimDTOs);
        List<Long> sourceDimCRC32List = sourceDimJsonList.stream().map(jsonStr -> CRC32CodeUtils.encode(jsonStr.getBytes(StandardCharsets.UTF_8))).collect(Collectors.toList());

        PostBackMappingEntryFromSubAsJson(sourceDimCRC32List, sourceDimJsonList, targetDimJsonList);
    }

    private void saveSubPageEntryWithImportDataInParentEntry(List<List<Object>> entryDataList) {
        // Starts from the sub form's current rows as JSON, removes trailing all-empty rows, then
        // appends the imported rows. Example: current rows [R1, empty, empty] plus two imported
        // rows give [R1, I1, I2].
        IDataModel model = getModel();
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            return;
        }

        List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.TARGET);
        List<String> sourceDimJsonList = new ArrayList<>(100);
        List<String> targetDimJsonList = new ArrayList<>(100);

        DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
        if (!CollectionUtils.isEmpty(currentSubPageEntryEntity)) {
            sourceDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, sourceDimDTOs);
            targetDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, targetDimDTOs);
        }
        filterEmptyDataInLast(sourceDimJsonList, targetDimJsonList, sourceDimDTOs, targetDimDTOs);

        // 将导入的数据追加到当前分录列表的后面
        int rowNumber = entryDataList.size();
        for (int i = 0; i < rowNumber; i++) {
            Map<String, Object> sourceDimJsonMap = new LinkedHashMap<>(sourceDimDTOs.size());
            Map<String, Object> targetDimJsonMap = new LinkedHashMap<>(targetDimDTOs.size());
            List<Object> rowData = entryDataList.get(i);
            // Each imported row holds source values first and target values after them, so target
            // values are read at offset sourceDimDTOs.size(). Keys follow the same dimension order
            // as the existing rows.
            for (int j = 0; j < sourceDimDTOs.size(); j++) {
                FAFMappingDimensionDTO dimensionDTO = sourceDimDTOs.get(j);
                String number = dimensionDTO.getNumber();
                Object data = rowData.get(j);
                sourceDimJsonMap.put(number, data);
            }
            sourceDimJsonList.add(JSON.toJSONString(sourceDimJsonMap));
            for (int j = 0; j < targetDimDTOs.size(); j++) {
                FAFMappingDimensionDTO dimensionDTO = targetDimDTOs.get(j);
                String number = dimensionDTO.getNumber();
                Object data = rowData.get(j + sourceDimDTOs.size());
                targetDimJsonMap.put(number, data);
            }
            targetDimJsonList.add(JSON.toJSONString(targetDimJsonMap));
        }

        // CRC values are computed for the whole merged list, and the entry is replaced in one
        // write.
        List<Long> sourceDimCRC32List = sourceDimJsonList.stream().map(jsonStr -> CRC32CodeUtils.encode(jsonStr.getBytes(StandardCharsets.UTF_8))).collect(Collectors.toList());
        PostBackMappingEntryFromSubAsJson(sourceDimCRC32List, sourceDimJsonList, targetDimJsonList);
    }

    /**
     * 过滤最后的空数据，只针对最底部数据
     */
    private void filterEmptyDataInLast(List<String> sourceDimJsonList,
                                       List<String> targetDimJsonList,
                                       List<FAFMappingDimensionDTO> sourceDimDTOs,
                                       List<FAFMappingDimensionDTO> targetDimDTOs) {
        // Walks backwards from the last row and removes rows whose source and target JSON both
        // equal the empty pattern. It stops at the first row with any value, so empty rows in the
        // middle stay. Both lists are edited in place and must have the same length.
        String emptySourceDimJsonStr = getEmptyDimJsonStr(sourceDimDTOs);
        String emptyTargetDimJsonStr = getEmptyDimJsonStr(targetDimDTOs);
        for (int i = sourceDimJsonList.size() - 1; i >= 0; i--) {
            String sourceDimJsonOfIndex = sourceDimJsonList.get(i);
            String targetDimJsonOfIndex = targetDimJsonList.get(i);
            if (!sourceDimJsonOfIndex.equals(emptySourceDimJsonStr) || !targetDimJsonOfIndex.equals(emptyTargetDimJsonStr)) {
                break;
            }
            //移除末尾空数据
            sourceDimJsonList.remove(i);
            targetDimJsonList.remove(i);
        }
    }

    private SXSSFWorkbook buildWorkBook(boolean onlyTemplate) {
        // The streaming workbook is filled in increasing row order. Row 0 gets the plan number in
        // column 0 and a filling hint in column 1.
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet1 = workbook.createSheet("sheet1");

        MappingRelationExcelCellStyleBuilder mappingRelationExcelCellStyleBuilder = new MappingRelationExcelCellStyleBuilder();
        SXSSFRow mappingNumberRow = getRow(sheet1, 0);
        createCell(mappingNumberRow, 0, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
                .setCellValue(String.format(ResManager.loadKDString("映射方案:%s", "IBAMappingRelationshipConfigEdit_19", "macc-iba-formplugin"), this.getModel().getValue("number")));
        createCell(mappingNumberRow, 1, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, true, false))
                .setCellValue(ResManager.loadKDString("基础资料和辅助资料类型的维度，请填写对应数据的编号；枚举类型的维度，请填写对应的枚举值。", "IBAMappingRelationshipConfigEdit_20", "macc-iba-formplugin"));

        createFieldColumns(workbook, sheet1, mappingRelationExcelCellStyleBuilder);

        // With onlyTemplate the sheet has just the three header rows. Otherwise the current
        // sub-form rows follow from row index 3.
        if (!onlyTemplate) {
            // 将映射数据写入单元格
            createMappingData(workbook, sheet1, mappingRelationExcelCellStyleBuilder);
        }

        return workbook;
    }

    private void createMappingData(SXSSFWorkbook workbook, SXSSFSheet sheet1, MappingRelationExcelCellStyleBuilder mappingRelationExcelCellStyleBuilder) {
        // Each sub-form row becomes one sheet row starting at index 3, laid out exactly as
        // createFieldColumns lays out its columns, so a downloaded file can be uploaded again.
        // Base and assistant data write number and name only when a value is set, but always move
        // two columns. Enum keys are written as their titles.
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            return;
        }

        DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
        int rowIndex = 3;
        for (DynamicObject subPageEntryDynamicObject : currentSubPageEntryEntity) {
            SXSSFRow mappingDataRow = getRow(sheet1, rowIndex++);
            int columnIndex = 0;
            for (FAFMappingDimensionDTO dimensionDTO : getAllDimensionDTOs()) {
                String fieldNumber = dimensionDTO.getFieldNumber();
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDTO.getType());
                switch (type) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        DynamicObject baseData = subPageEntryDynamicObject.getDynamicObject(fieldNumber);
                        if (baseData != null) {
                            createCell(mappingDataRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, false))
                                    .setCellValue(baseData.getString("number"));
                            createCell(mappingDataRow, columnIndex + 1, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, false))
                                    .setCellValue(baseData.getString("name"));
                        }

                        columnIndex += 2;
                        break;
                    case OTHER:
                        String textValue = subPageEntryDynamicObject.getString(fieldNumber);
                        createCell(mappingDataRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, false))
                                .setCellValue(StringUtils.isNotBlank(textValue) ? textValue : "");

                        columnIndex += 1;
                        break;
                    case DENUMS:
                        String enumValue = subPageEntryDynamicObject.getString(fieldNumber);
                        String title = dimensionDTO.getEnumMap().get(enumValue);
                        createCell(mappingDataRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, false))
                                .setCellValue(title != null ? title : "");

                        columnIndex += 1;
                        break;
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "IBAMappingRelationshipConfigEdit_6", "macc-iba-formplugin"));
                }
            }
        }
    }

    private void createFieldColumns(SXSSFWorkbook workbook, SXSSFSheet sheet1, MappingRelationExcelCellStyleBuilder mappingRelationExcelCellStyleBuilder) {
        // Row 1 carries the keys that handleExcelRowData checks on import. Row 2 carries readable
        // names, marked source or target by whether the field number starts with "source". The
        // column that is read back is the one marked with an asterisk.
        SXSSFRow dimensionNumberRow = getRow(sheet1, 1);
        SXSSFRow dimensionNameRow = getRow(sheet1, 2);

        int columnIndex = 0;
        List<FAFMappingDimensionDTO> dimDTOs = getAllDimensionDTOs();
        for (FAFMappingDimensionDTO dimensionDTO : dimDTOs) {
            String number = dimensionDTO.getNumber();
            String name = dimensionDTO.getName();
            String fieldNumber = dimensionDTO.getFieldNumber();
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionDTO.getType());
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                    createCell(dimensionNumberRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true)).setCellValue(number + ".number");
                    createCell(dimensionNameRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, true, true))
                            .setCellValue(name + (fieldNumber.startsWith("source") ? ResManager.loadKDString(".编号(源)*", "IBAMappingRelationshipConfigEdit_21",
                                    "macc-iba-formplugin") : ResManager.loadKDString(".编号(目标)*", "IBAMappingRelationshipConfigEdit_22", "macc-iba-formplugin")));

                    createCell(dimensionNumberRow, columnIndex + 1, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true)).setCellValue(number + ".name");
                    createCell(dimensionNameRow, columnIndex + 1, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
                            .setCellValue(name + (fieldNumber.startsWith("source") ? ResManager.loadKDString(".名称(源)", "IBAMappingRelationshipConfigEdit_23", "macc-iba-formplugin") :
                                    ResManager.loadKDString(".名称(目标)", "IBAMappingRelationshipConfigEdit_24", "macc-iba-formplugin")));
                    columnIndex += 2;
                    break;
                case OTHER:
                    createCell(dimensionNumberRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true)).setCellValue(number);
                    createCell(dimensionNameRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, true, true))
                            .setCellValue(name + (fieldNumber.startsWith("source") ? ResManager.loadKDString("(源)*", "IBAMappingRelationshipConfigEdit_25",
                                    "macc-iba-formplugin") : ResManager.loadKDString("(目标)*", "IBAMappingRelationshipConfigEdit_26", "macc-iba-formplugin")));
                    columnIndex += 1;
                    break;
                case DENUMS:
                    createCell(dimensionNumberRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true)).setCellValue(number);
                    createCell(dimensionNameRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, true, true))
                            .setCellValue(name + (fieldNumber.startsWith("source") ? ResManager.loadKDString("(源)*", "IBAMappingRelationshipConfigEdit_25",
                                    "macc-iba-formplugin") : ResManager.loadKDString("(目标)*", "IBAMappingRelationshipConfigEdit_26", "macc-iba-formplugin")));

                    // Enum columns get an in-cell list of their titles for row indexes 3 to 10003,
                    // the same 10000 data rows that import accepts.
                    String[] comboValues = dimensionDTO.getEnumMap().values().toArray(new String[0]);
                    DataValidationHelper dataValidationHelper = sheet1.getDataValidationHelper();
                    DataValidationConstraint explicitListConstraint = dataValidationHelper.createExplicitListConstraint(comboValues);
                    CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(3, 10003, columnIndex, columnIndex);
                    DataValidation validation = dataValidationHelper.createValidation(explicitListConstraint, cellRangeAddressList);
                    // The flag is set per implementation. For the XSSF validations that SXSSF
                    // creates, true is the value that shows the drop-down arrow, and an error box
                    // rejects values outside the list.
                    if (validation instanceof HSSFDataValidation) {
                        validation.setSuppressDropDownArrow(false);
                    } else {
                        validation.setSuppressDropDownArrow(true);
                        validation.setShowErrorBox(true);
                    }
                    sheet1.addValidationData(validation);

                    columnIndex += 1;
                    break;
                default:
                    throw new KDBizException(String.format(ResManager.loadKDString("不支持的维度类型：%s。", "IBAMappingRelationshipConfigEdit_27", "macc-iba-formplugin"), dimensionTypeEnum.getCode()));
            }
        }
    }

    private List<FAFMappingDimensionDTO> getAllDimensionDTOs() {
        // Source dimensions come first, then target. The Excel column order, the import column
        // lists and the row regrouping all rely on this order.
        List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.TARGET);
        List<FAFMappingDimensionDTO> dimDTOs = new ArrayList<>();
        dimDTOs.addAll(sourceDimDTOs);
        dimDTOs.addAll(targetDimDTOs);
        return dimDTOs;
    }

    /**
     * Returns the existing row or creates it, so a row can be fetched several times without being
     * recreated.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        // 获得所需行
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            // 行不存在则创建
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * 创建单元格并设置样式
     */
    private SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * 判断引用&&修改了基本资料。
     *
     * @return true 是 false 否
     */
    private boolean isReferencedAndChangeBaseData() {
        // An unsaved record, with id 0, never counts as changed. For a referenced record the
        // stored copy is reloaded and compared in order: number, analysis system id, then each
        // dimension list by id.
        Long pkId = (Long) this.getModel().getValue("id");
        if (pkId.longValue() == 0) {
            return false;
        }
        boolean isReferenced = BaseDataRefrenceHelper.isRefrenced("iba_mappingrelationship", pkId);
        if (isReferenced) {
            DynamicObject currentMapping = BusinessDataServiceHelper.loadSingle("iba_mappingrelationship",
                    "number,name,anasystem,sourcedim,targetdim", new QFilter("id", "=", pkId).toArray());
            boolean isNumberChanged = !this.getModel().getValue("number").equals(currentMapping.getString("number"));
            if (isNumberChanged) {
                return true;
            }
            boolean isAnaSystemChanged = ((Long) this.getModel().getValue("anasystem_id")).longValue() != currentMapping.getLong("anasystem_id");
            if (isAnaSystemChanged) {
                return true;
            }
            for (String dimNumber : new String[]{"sourcedim", "targetdim"}) {
                // Multi-select values are rows whose fbasedataid holds the chosen dimension. Equal
                // size plus containment counts as unchanged regardless of order, so [7, 8] against
                // [8, 7] is unchanged.
                List<Long> dimIdsInModel = ((DynamicObjectCollection) this.getModel().getValue(dimNumber))
                        .stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                List<Long> dimIdsInDataSet = currentMapping.getDynamicObjectCollection(dimNumber)
                        .stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                boolean isDimChanged = dimIdsInModel.size() != dimIdsInDataSet.size()
                        || !dimIdsInModel.containsAll(dimIdsInDataSet);
                if (isDimChanged) {
                    return true;
                }

            }
        }

        return false;
    }
}
