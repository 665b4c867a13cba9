/*
 * Runs a trial calculation of an analysis index as a report and lets the user drill into its
 * source data or open light analysis. openBy opens the form with the index key and use-org id.
 * afterCreateNewData then loads the index and fills the dimension entry with one row per index
 * dimension. The user edits each row's compare type and values through propertyChanged, click and
 * closedCallBack. verifyQuery packs the rows and form flags into the query's custom params, which
 * afterQuery, showCalculateProcess and openQingPage read back by the same keys. hyperLinkClick
 * turns a clicked result row into a filter for the data query report.
 */
package kd.macc.iba.system.index;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.index.CIndex;
import kd.macc.iba.faf.bservice.index.EIndex;
import kd.macc.iba.faf.bservice.index.Index;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.common.OpLogProxy;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.dto.TagTextFiledData;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.iba.faf.fas.FafIndexRollupPeriodHelper;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.iba.faf.fas.enums.FAFSystemVariableEnum;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.system.qing.IndexQingDataProvider;

public class IBAIndexTestRptPlugin extends AbstractReportFormPlugin
  implements BeforeF7SelectListener, HyperLinkClickListener
{
  private static final Log logger = LogFactory.getLog(IBAIndexTestRptPlugin.class);
  private static final String FORMID = "iba_fasindex_testcalc";

  private static final String P_FASINDEX = "fasindex";

  private static final String F_FASINDEX = "fasindex";
  private static final String F_COMPARISONTYPE = "comparisontypes";
  private static final String F_INCLUDEPROCESS = "includeProcess";
  private static final String ENTRY_PARAMS = "entryentityparams";
  private static final String F_E_DIMENSION = "dimension";
  private static final String F_E_COMPARETYPE = "comparetype";
  private static final String F_E_VALUETEXT = "valuetext";
  private static final String F_E_VALUEIDS = "valueids";
  private static final String ACTION_SET_MATCH_VAR = "setmatchvariable";
  private static final String F_INDEX_ROLL_UP = "indexrollup";
  private static final String F_INDEX_ANALYSISSCENE = "index_analysisscene";

  /**
   * Opens the report in a new main tab, passing the index key as "fasindex" and the org as
   * "useOrgId". afterCreateNewData and getUseOrg read these custom params back. The close callback
   * returns to the calling plugin under actionId. Nothing opens if validField rejects the key.
   */
  public static void openBy(AbstractFormPlugin plugin, Object pkValue, String useOrgId, String actionId)
  {
    if (validField(plugin.getView(), pkValue)) {
      ReportShowParameter fsp = new ReportShowParameter();
      fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      fsp.setFormId("iba_fasindex_testcalc");
      fsp.setCaption(ResManager.loadKDString("试计算", "IBAIndexTestRptPlugin_0", "macc-iba-formplugin", new Object[0]));

      fsp.setCustomParam("fasindex", pkValue);
      fsp.setCustomParam("useOrgId", useOrgId);

      fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
      plugin.getView().showForm(fsp);
    }
  }

  /**
   * Builds an FAFIndexDynamicObject only to find out whether the key yields a usable index. A
   * KDBizException is shown as an error notification and becomes false; any other exception
   * propagates to the caller.
   */
  private static boolean validField(IFormView view, Object pkValue) {
    try {
      FAFIndexDynamicObject.create(pkValue);
      return true;
    } catch (KDBizException ex) {
      view.showErrorNotification(ex.getMessage());
    }return false;
  }

  /**
   * Toolbar items, clicks on the value text field (handled in click), hyperlinks in the report
   * list, and F7 lookups on index, dimension and compare type are all routed back to this plugin.
   */
  public void registerListener(EventObject evt)
  {
    addItemClickListeners(new String[] { "toolbarap" });
    addClickListeners(new String[] { "valuetext" });
    ((ReportList)getControl("reportlistap")).addHyperClickListener(this);
    ((BasedataEdit)getControl("fasindex")).addBeforeF7SelectListener(this);
    ((BasedataEdit)getControl("dimension")).addBeforeF7SelectListener(this);
    ((BasedataEdit)getControl("comparetype")).addBeforeF7SelectListener(this);
  }

  public void beforeF7Select(BeforeF7SelectEvent event)
  {
    // Any exception raised while narrowing a lookup cancels that lookup and is shown as a
    // notification instead of escaping.
    try {
      String key = event.getProperty().getName();
      switch (key) {
      case "fasindex":
        ((ListShowParameter)event.getFormShowParameter()).setUseOrgId(getUseOrg());
        break;
      case "dimension": {
        Index index = getFASIndex();
        if (index == null) {
          event.setCancel(true);
          return;
        }
        // The picker offers only the index's own dimensions that no entry row uses yet. Because
        // getDimensionSettingIds also includes the current row, that row's present dimension is
        // hidden as well.
        Set dimensionPks = index.getDimensionPks();

        List hidePks = getDimensionSettingIds();

        hidePks.forEach(dimensionPks::remove);

        event.getCustomQFilters().add(new QFilter("id", "in", dimensionPks));
        break;
      }
      case "comparetype": {
        // Without a dimension on the row, only compare type "0" passes the filter, and a tip asks
        // the user to choose the dimension first.
        Object value = getModel().getValue("dimension", event.getRow());
        if (!(value instanceof DynamicObject)) {
          event.addCustomQFilter(new QFilter("number", "in", new String[] { "0" }));
          getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "IBAIndexTestRptPlugin_1", "macc-iba-formplugin", new Object[0]));
          return;
        }
        Index index = BusinessDynamicFactory.createIndex(getModel().getValue("fasindex_id"));
        Dimension dimension = Dimension.create(((DynamicObject)value).getPkValue());
        // The allowed compare types depend on the row's dimension. The index's org dimension
        // allows "0", "2" and "A"; a date dimension allows only "0"; any other dimension allows
        // "0" and "2".
        if (index.getOrg().equals(dimension)) {
          event.addCustomQFilter(new QFilter("number", "in", new String[] { "0", "2", "A" }));
        }
        else if (dimension.isDate())
          event.addCustomQFilter(new QFilter("number", "in", new String[] { "0" }));
        else
          event.addCustomQFilter(new QFilter("number", "in", new String[] { "0", "2" }));
      }
      }
    }
    catch (Exception ex) {
      event.setCancel(true);
      ViewHelper.showNotification(getView(), "", ex);
    }
  }

  public void afterCreateNewData(EventObject e)
  {
    super.afterCreateNewData(e);
    try {
      // A key of 0 is treated like no key: the index field stays editable and the rows are left
      // empty.
      Object pkValue = getView().getFormShowParameter().getCustomParam("fasindex");
      if ((pkValue != null) && (!pkValue.equals(Long.valueOf(0L)))) {
        getModel().setValue("fasindex", pkValue);
        // The index is locked so the entry rows built next always belong to the index the caller
        // passed in.
        getView().setEnable(Boolean.FALSE, new String[] { "fasindex" });
        initSetting();
      }
    } catch (Exception ex) {
      ViewHelper.showNotification(getView(), ResManager.loadKDString("指标配置错误：", "IBAIndexTestRptPlugin_2", "macc-iba-formplugin", new Object[0]), ex);
    }
  }

  /**
   * Only the first entry of the change set is examined.
   */
  public void propertyChanged(PropertyChangedArgs e)
  {
    String name = e.getProperty().getName();
    IDataModel model = getModel();
    ChangeData changeData = e.getChangeSet()[0];
    if ("valuetext".equals(name)) {
      // A null or empty new text clears the ids, so picked values never outlive their display.
      if (changeData.getNewValue() == null || StringUtils.isEmpty(String.valueOf(changeData.getNewValue()))) {
        // Value text and compare type changes use the entry's current row, while a dimension
        // change uses the row carried in the change data.
        int rowIndex = model.getEntryCurrentRowIndex("entryentityparams");
        model.setValue("valueids", null, rowIndex);
      }
    }
    else if ("fasindex".equals(name)) {
      initSetting();
    } else if ("comparetype".equals(name)) {
      int rowIndex = model.getEntryCurrentRowIndex("entryentityparams");
      model.setValue("valuetext", null, rowIndex);
      model.setValue("valueids", null, rowIndex);
    } else if ("dimension".equals(name)) {
      int rowIndex = changeData.getRowIndex();
      // A new dimension resets the row to compare type "in" and clears its values, because the old
      // values and operator belonged to the previous dimension.
      getModel().setValue("comparetype", FAFParamsCompareEnum.COMPARE_IN_0.getId(), rowIndex);
      getModel().setValue("valuetext", null, rowIndex);
      getModel().setValue("valueids", null, rowIndex);
    } else if ("indexrollup".equals(name)) {
      // The new value is unboxed directly, so it must be a non-null Boolean.
      boolean rollUp = ((Boolean)changeData.getNewValue()).booleanValue();
      if (rollUp) {
        // With roll-up on, the analysis scene becomes visible and required, matching
        // validateRollUpParam, which rejects a query without it. Turning roll-up off changes only
        // the field's visibility.
        getView().setVisible(Boolean.valueOf(true), new String[] { "index_analysisscene" });
        ((FieldEdit)getControl("index_analysisscene")).setMustInput(true);
      } else {
        getView().setVisible(Boolean.valueOf(false), new String[] { "index_analysisscene" });
      }
    }
  }
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    // The Qing page starts from an empty ReportQueryParam. openQingPage fills it from the form
    // through verifyQuery.
    if (("baritemapqing".equals(args.getOperateKey())) && (args.getOperationResult().isSuccess()))
      openQingPage(new ReportQueryParam());
  }

  public void click(EventObject evt)
  {
    String key = ((Control)evt.getSource()).getKey();
    IDataModel model = getModel();
    // The picker depends on the row's compare type. Matching variable "A" opens a combo dialog of
    // system variables; any other type opens the member F7 of the row's dimension; a row without a
    // dimension only gets a tip. Both pickers carry a TagTextFiledData that names the text and ids
    // fields, so closedCallBack knows where to write the result.
    if ("valuetext".equals(key)) {
      int rowIndex = model.getEntryCurrentRowIndex("entryentityparams");
      Object pkvalue = model.getValue("dimension_id", rowIndex);
      DynamicObject comparetype = (DynamicObject)getModel().getValue("comparetype", rowIndex);
      if ((comparetype != null) && (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(comparetype.getString("number")))) {
        TagTextFiledData data = new TagTextFiledData("valuetext", "valueids");
        data.pickValue(getModel());
        data.setCaption(ResManager.loadKDString("系统变量", "IBAIndexTestRptPlugin_3", "macc-iba-formplugin", new Object[0]));
        // The combo items are passed to the dialog as a Base64 serialized string inside its
        // params.
        data.getParams().put("items", SerializationUtils.serializeToBase64(FAFSystemVariableEnum.getComboItems()));
        ViewHelper.openBy(this, "iba_combodialog", data);
      } else if ((pkvalue != null) && (!pkvalue.equals(Long.valueOf(0L)))) {
        TagTextFiledData data = new TagTextFiledData("valuetext", "valueids");
        data.pickValue(getModel());
        ViewHelper.showDimensionF7(this, pkvalue, data);
      } else {
        getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "IBAIndexTestRptPlugin_1", "macc-iba-formplugin", new Object[0]));
      }
    }
  }

  public void closedCallBack(ClosedCallBackEvent e)
  {
    String actionId = e.getActionId();
    // Write-back happens between beginInit and endInit, and the entry grid is then refreshed
    // explicitly with updateView.
    getModel().beginInit();
    // Only the value dialog's action id with non-null return data writes anything; other callbacks
    // just refresh the grid.
    if (("actionid_set_value_by_dialog".equals(actionId)) && (e.getReturnData() != null)) {
      TagTextFiledData data = new TagTextFiledData("valuetext", "valueids").cast(e.getReturnData());
      data.callBackValue(e.getReturnData());
      data.fillValue(getModel());
    }

    getModel().endInit();
    getView().updateView("entryentityparams");
  }

  private void openQingPage(ReportQueryParam queryParam)
  {
    // verifyQuery fills queryParam's custom params, which are read back below by key; a false
    // result stops here without a message from this method.
    if (!verifyQuery(queryParam)) {
      return;
    }

    Map<String,Object> customParam = queryParam.getCustomParam();

    Map<Long, Object[]> params = (Map)FAFUtils.cast(customParam.get("params"));
    String comparisontype = (String)customParam.get("comparisontype");

    IndexCalcParam indexCalcParam = new IndexCalcParam();
    indexCalcParam.setParams(params);
    indexCalcParam.setComparisonType(comparisontype);

    // The mixed calculation is used here for its org and period dimensions.
    FAFIndex fasIndex = FAFIndexDynamicObject.create(customParam
      .get("pkValue")).calculateMix(indexCalcParam, indexCalcParam.getComparisonType());
    DynamicObject dimensionOrg = fasIndex.getDimensionOrg();

    // A null org means, as the message says, that the analysis models taking part in the index do
    // not share the same required org dimension.
    if (dimensionOrg == null) {
      getView().showTipNotification(
        ResManager.loadKDString("当前指标参与计算的分析模型的必要维度“组织”不同，无法进入轻分析。", "IBAIndexTestRptPlugin_4", "macc-iba-formplugin", new Object[0]));

      return;
    }

    List<Map<String,Object>> matchs = (List)FAFUtils.cast(customParam.get("matchs"));
    if (matchs != null) {
      // This keeps only matching-variable entries, so date between-and entries are dropped. The
      // list already stored in customParam is changed in place.
      matchs.removeIf(map -> !FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(map.getOrDefault("comparetype", "")));
    }

    Set<Long> dimensionIds = params.keySet();
    boolean selectedOrg = false;
    // Every selected dimension except the period (when the index needs one) gets an empty value
    // array. For example, params {org:[1,2], period:[7], dept:[5]} becomes {org:[], period:[7],
    // dept:[]}, and selectedOrg is true. Replacing values of existing keys does not change the
    // map's structure, so iterating over keySet stays valid.
    for (Long dimensionId : dimensionIds) {
      if (fasIndex.needPeriod()) {
        DynamicObject period = fasIndex.getDimensionPeriod();
        if (dimensionId.equals(period.getPkValue())) {
          continue;
        }

      }

      if (dimensionId.equals(dimensionOrg.getPkValue())) {
        selectedOrg = true;
      }
      params.put(dimensionId, new Object[0]);
    }

    if (!selectedOrg) {
      getView().showTipNotification(
        String.format(
        ResManager.loadKDString("进入轻分析要求维度设置添加维度“%s”。", "IBAIndexTestRptPlugin_5", "macc-iba-formplugin", new Object[0]), new Object[] { dimensionOrg
        .getString("name") }));

      return;
    }
    customParam.put("params", params);

    // getFASIndex returns null only when no index is chosen, and verifyQuery has already ruled
    // that out.
    FormShowParameter parameter = IndexQingDataProvider.buildFsp(queryParam,
      Objects.requireNonNull(getFASIndex()).getPkValue());
    getView().showForm(parameter);
  }

  /**
   * Also used by the Qing flow. It returns false when no index or comparison type is chosen, or
   * when fillDimensionSetting rejects a row. The custom params are still written in that last
   * case. Roll-up errors are thrown as KDBizException rather than returned as false.
   */
  public boolean verifyQuery(ReportQueryParam queryParam)
  {
    Index index = getFASIndex();
    if (index == null)
      return false;
    String comparisontype = (String)getModel().getValue("comparisontypes");

    if (comparisontype == null) {
      return false;
    }
    Map<String,Object> customParam = queryParam.getCustomParam();
    boolean fill = fillDimensionSetting(customParam);
    customParam.put("comparisontype", comparisontype);
    customParam.put("pkValue", index.getPkValue());

    Boolean includeProcess = (Boolean)getModel().getValue("includeProcess");
    // The flags are stored as "true"/"false" strings, and showCalculateProcess compares them
    // against "true". Both fields are unboxed, so they must hold non-null values.
    customParam.put("includeProcess", includeProcess.toString());
    Boolean indexRollUp = (Boolean)getModel().getValue("indexrollup");
    customParam.put("indexRollUp", indexRollUp.toString());
    if (fill && indexRollUp.booleanValue())
      validateRollUpParam(customParam);
    return fill;
  }

  /**
   * Requires an analysis scene, then looks for a filled dimension whose source is
   * "iba_analysisperiod". Exactly one value is allowed for it. For example, period dimension
   * number "p" with values ["7"] stores analysisPeriodField "p" and analysisPeriodValue 7. If no
   * such dimension has a value, or the value is 0, the query is rejected with a KDBizException.
   */
  private void validateRollUpParam(Map<String, Object> customParam)
  {
    DynamicObject indexAnalysisScene = (DynamicObject)getModel().getValue("index_analysisscene");
    if (Objects.isNull(indexAnalysisScene)) {
      throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString("开启卷算，指标口径不能为空。", "IBAIndexTestRptPlugin_6", "macc-iba-formplugin", new Object[0])), new Object[0]);
    }

    customParam.put("indexAnalysisScene", indexAnalysisScene);

    Map<Long, Object[]> inParams = (Map)customParam.get("params");
    String sceneType = ((DynamicObject)customParam.get("indexAnalysisScene")).getString("number");
    String analysisPeriodField = "";
    Integer analysisPeriodValue = Integer.valueOf(0);

    for (Map.Entry<Long, Object[]> longEntry : inParams.entrySet()) {
      Long pk = longEntry.getKey();
      Object[] value = longEntry.getValue();
      // Empty arrays, which fillDimensionSetting writes for not-in, date and matching rows, are
      // skipped, so only "in" rows with chosen values are examined.
      if ((!Objects.isNull(pk)) && (value != null) && (value.length != 0)) {
        // Each candidate dimension is loaded from the cache to read its source object.
        DynamicObject paDimension = BusinessDataServiceHelper.loadSingleFromCache("iba_dimension",
          new QFilter[] { new QFilter("id", "=", pk) });
        DynamicObject dimensionsource = paDimension.getDynamicObject("dimensionsource");
        if (!Objects.isNull(dimensionsource))
        {
          String dimSourceNumber = dimensionsource.getString("number");
          if ("iba_analysisperiod".equals(dimSourceNumber)) {
            if (value.length > 1) {
              throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString("卷算不支持同时多个分析期间", "IBAIndexTestRptPlugin_7", "macc-iba-formplugin", new Object[0])), new Object[0]);
            }

            analysisPeriodField = paDimension.getString("number");
            // The value is parsed as an Integer, so the single id must be a numeric string within
            // int range. If several analysis-period dimensions are filled, the last one in entry
            // order wins.
            analysisPeriodValue = Integer.valueOf(value[0].toString());
            FafIndexRollupPeriodHelper.transformAnalysisPeriod(sceneType, analysisPeriodValue);
          }
        }
      }
    }

    if ((StringUtils.isBlank(analysisPeriodField)) || (analysisPeriodValue.intValue() == 0)) {
      throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString("开启卷算需要指定分析期间。", "IBAIndexTestRptPlugin_8", "macc-iba-formplugin", new Object[0])), new Object[0]);
    }

    customParam.put("analysisPeriodField", analysisPeriodField);
    customParam.put("analysisPeriodValue", analysisPeriodValue);
  }

  /**
   * Turns the entry rows into three params: "params" (dimension id to values), "notIn" and
   * "matchs". Rows without a dimension are skipped. Compare type "0" puts the row's ids in params.
   * "2" puts an empty array in params and the ids in notIn. "1" and "A" put an empty array in
   * params and add a match map. LinkedHashMap keeps row order, and a repeated dimension overwrites
   * its earlier entry.
   */
  private boolean fillDimensionSetting(Map<String, Object> customParam)
  {
    DynamicObjectCollection entries = 
      getModel().getEntryEntity("entryentityparams");
    Map inMap = new LinkedHashMap(entries.size());
    Map notInMap = new LinkedHashMap(entries.size());
    List<Map<String,Object>> matchs = new ArrayList(2);
    for (DynamicObject entry : entries) {
      DynamicObject dimension = entry.getDynamicObject("dimension");
      if (dimension != null)
      {
        String compareType = entry.getString("comparetype.number");
        if (FAFParamsCompareEnum.COMPARE_IN_0.eq(compareType)) {
          inMap.put(Long.valueOf(dimension.getLong("id")), parseFEvalueIds(entry));
        } else if (FAFParamsCompareEnum.COMPARE_NOT_IN_2.eq(compareType)) {
          inMap.put(Long.valueOf(dimension.getLong("id")), new String[0]);
          notInMap.put(Long.valueOf(dimension.getLong("id")), parseFEvalueIds(entry));
        } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(compareType)) {
          inMap.put(Long.valueOf(dimension.getLong("id")), new String[0]);
          Map match = new HashMap(3);
          match.put("dimensionid", Long.valueOf(dimension.getLong("id")));
          match.put("comparetype", compareType);
          match.put("variable", parseFEvalueIds(entry));
          matchs.add(match);
          inMap.put(Long.valueOf(dimension.getLong("id")), new String[0]);
        } else if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType)) {
          // A matching variable is kept as the raw valueids string wrapped in a one-element array,
          // not split by commas.
          String matchvariable = entry.getString("valueids");
          if (StringUtils.isNotEmpty(matchvariable)) {
            inMap.put(Long.valueOf(dimension.getLong("id")), new String[0]);
            Map match = new HashMap(3);
            match.put("dimensionid", Long.valueOf(dimension.getLong("id")));
            match.put("comparetype", compareType);
            match.put("variable", new Object[] { matchvariable });
            matchs.add(match);
          }
          else {
            getView().showTipNotification(
              String.format(
              ResManager.loadKDString("维度“%s”匹配变量的值不能为空。", "IBAIndexTestRptPlugin_9", "macc-iba-formplugin", new Object[0]), new Object[] { dimension
              .getString("name") }));
            // An empty matching variable stops the whole fill, so no params are written by this
            // method.
            return false;
          }
        }
      }
    }
    customParam.put("params", inMap);
    customParam.put("notIn", notInMap);
    customParam.put("matchs", matchs);
    return true; } 
  /**
   * Splits stored ids on commas after dropping one leading comma. For example, ",12,34" gives
   * ["12","34"], and "12,34," also gives ["12","34"] because split drops trailing empty strings.
   * Null or empty input gives an empty array.
   */
  private Object[] parseFEvalueIds(DynamicObject entry) { String valueIds = entry.getString("valueids");
    String[] split;
    if (StringUtils.isNotEmpty(valueIds)) {
      if (valueIds.startsWith(","))
      {
        valueIds = valueIds.substring(1); }
      split = valueIds.split(",");
    } else {
      split = new String[0];
    }
    return split;
  }

  /**
   * Splits the comma list of comparison codes, skips empty pieces, and joins each code's
   * FAFComparisonEnum description with commas, for the operation log.
   */
  private String getComparisontypeDesc(String comparisonTypes) {
    String[] split = comparisonTypes.split(",");
    return Stream.of(split).filter(StringUtils::isNotEmpty).map(s -> FAFComparisonEnum.getEnum(s).getDescription())
      .collect(Collectors.joining(","));
  }

  public void afterQuery(ReportQueryParam queryParam)
  {
    super.afterQuery(queryParam);
    Index index = getFASIndex();

    // The comparison type is read from the form, not from queryParam.
    String comparisonTypes = (String)getModel().getValue("comparisontypes");

    // An operation log entry is written only when an index is chosen. The entry includes the index
    // number and the comparison type descriptions.
    if (index != null) {
      OpLogProxy.create(getView().getEntityId()).setOpName("refresh",
          ResManager.loadKDString("指标试计算", "IBAIndexTestRptPlugin_10", "macc-iba-formplugin", new Object[0]))
        .setOpDesc(new MultiLangEnumBridge(
          ResManager.loadKDString("试计算成功。指标：%1$s，值类型：%2$s。", "IBAIndexTestRptPlugin_11", "macc-iba-formplugin", new Object[0]), "FAFIndexTestRptPlugin_10", "macc-iba-formplugin"), new String[] { index
          .getNumber(), getComparisontypeDesc(comparisonTypes) }).saveLog();
    }

    showCalculateProcess(queryParam);
  }

  /**
   * The label is cleared first so a query without roll-up does not keep text from an earlier run.
   * Text appears only when both the "indexRollUp" and "includeProcess" params are "true". For each
   * filled analysis-period dimension, its ids are expanded through the scene number into the
   * rolled-up periods, whose names are shown comma-separated after a prefix.
   */
  private void showCalculateProcess(ReportQueryParam queryParam) {
    Map<String,Object> customParam = queryParam.getCustomParam();

    Label labelap2 = (Label)getView().getControl("labelap2");
    labelap2.setText("");

    if (("true".equals(customParam.get("indexRollUp"))) && ("true".equals(customParam.get("includeProcess")))) {
      // The cast relies on verifyQuery having stored the LinkedHashMap from fillDimensionSetting,
      // whose values are String arrays.
      LinkedHashMap<Long, String[]> params = (LinkedHashMap)customParam.get("params");
      DynamicObject indexAnalysisScene = (DynamicObject)customParam.get("indexAnalysisScene");

      for (Map.Entry<Long, String[]> entry : params.entrySet()) {
        Long key = entry.getKey();
        String[] value = entry.getValue();
        // Each id string is parsed as a long, so a non-numeric id throws NumberFormatException.
        Long[] longArray = Arrays.stream(value).map(s -> Long.valueOf(Long.parseLong(s))).toArray(Long[]::new);

        if ((value != null) && (value.length != 0) && (!Objects.isNull(key))) {
          DynamicObject paDimension = BusinessDataServiceHelper.loadSingleFromCache("iba_dimension",
            new QFilter[] { new QFilter("id", "=", key) });

          DynamicObject dimensionsource = paDimension.getDynamicObject("dimensionsource");
          if (!Objects.isNull(dimensionsource)) {
            String dimSourceNumber = dimensionsource.getString("number");
            if (!"iba_analysisperiod".equals(dimSourceNumber))
            {
              continue;
            }
            DynamicObjectCollection dynamicObjectCollection = FafIndexRollupPeriodHelper.transformAnalysisPeriod(
              indexAnalysisScene.getString("number"), longArray);

            StringBuilder stringBuilder = new StringBuilder(
              ResManager.loadKDString("分析期间（卷算月份）：", "IBAIndexTestRptPlugin_12", "macc-iba-formplugin", new Object[0]));
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
              String name = dynamicObject.getString("name");

              stringBuilder.append(name).append(",");
            }

            if (stringBuilder.length() > 0) {
              // Removes the comma appended after the last period name.
              stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            labelap2.setText(stringBuilder.toString());
          }
        }
      }
    }
  }

  public void packageData(PackageDataEvent e)
  {
    // Only report column cells are reformatted. The rule applies to "decimal" columns and to any
    // other column whose cell holds a BigDecimal. BigDecimal.equals is scale-sensitive, so 0.00 is
    // not equal to ZERO and keeps its normal format.
    if (ReportColumn.class.isAssignableFrom(e.getSource().getClass())) {
      String fieldType = ((ReportColumn)e.getSource()).getFieldType();
      String key = ((ReportColumn)e.getSource()).getFieldKey();
      Object value = e.getRowData().get(key);
      // Zero or empty decimal values are displayed as #DIV/0!
      if ("decimal".equals(fieldType)) {
        BigDecimal bigDecimalVal = (BigDecimal)value;
        if ((BigDecimal.ZERO.equals(bigDecimalVal)) || (value == null))
          e.setFormatValue("#DIV/0!");
      }
      else if ((value instanceof BigDecimal)) {
        BigDecimal bigDecimalVal = (BigDecimal)value;
        if ((BigDecimal.ZERO.equals(bigDecimalVal)) || (value == null))
          e.setFormatValue("#DIV/0!");
      }
    }
  }

  /**
   * Returns the dimension ids of all entry rows in row order, including the current row. The
   * dimension F7 uses them to hide dimensions already in use.
   */
  private List<Long> getDimensionSettingIds()
  {
    DynamicObjectCollection entries = 
      getModel().getEntryEntity("entryentityparams");
    return entries.stream().map(dynamicObject -> Long.valueOf(dynamicObject.getLong("dimension_id")))
      .collect(Collectors.toList());
  }

  /**
   * Rows are rebuilt before the formula info. Both read the index currently in the model.
   */
  private void initSetting()
  {
    initDimensionSetting();
    initFormulaInfo();
  }

  /**
   * The entry and org are always cleared first, so choosing no index leaves an empty grid.
   * Otherwise the org and period fields are set, and one row is created per index dimension with
   * compare type "in". For example, an index with three dimensions gets three rows, with row i
   * holding dimension i.
   */
  private void initDimensionSetting()
  {
    Object obj = getModel().getValue("fasindex_id");

    getModel().deleteEntryData("entryentityparams");
    getModel().setValue("necessityorg", null);
    if ((obj != null) && (!obj.equals(Long.valueOf(0L)))) {
      getModel().beginInit();
      Index index = BusinessDynamicFactory.createIndex(obj);
      getModel().setValue("necessityorg", index.getOrg().getPkValue());
      getModel().setValue("necessityperiod", index.getPeriod().getPkValue());
      List dimensions = index.getDimensions();
      // batchCreateNewEntryRow returns the new rows' indexes, which are used to address each row,
      // so the rows line up with the order of getDimensions.
      int[] rowIndexes = getModel().batchCreateNewEntryRow("entryentityparams", 
        dimensions.size());
      for (int i = 0; i < rowIndexes.length; i++) {
        getModel().setValue("dimension", ((Dimension)dimensions.get(i))
          .getPkValue(), rowIndexes[i]);
        getModel().setValue("comparetype", 
          FAFParamsCompareEnum.COMPARE_IN_0.getId(), rowIndexes[i]);
      }
    }
    getModel().endInit();
    getView().updateView("entryentityparams");
  }

  /**
   * Only a CIndex shows formula fields: its stored formula is translated with the index's system
   * id, and its description is copied. For any other index, or none, both fields are hidden. The
   * CIndex branch sets values and makes both fields visible.
   */
  private void initFormulaInfo() {
    Index index = getFASIndex();
    if ((index instanceof CIndex)) {
      Long systemId = index.getSystemPk();
      getModel().setValue("formulatranslation", 
        FAFFormulaCalculationDataHelper.translateFormulaExpression(
        index.getDynamic().getString("indexformula"), systemId));
      getModel().setValue("formuladesc", 
        index.getDynamic().getString("indexformuladesc"));
      getView().setVisible(Boolean.TRUE, new String[] { "formulatranslation", "formuladesc" });
    } else {
      getView().setVisible(Boolean.FALSE, new String[] { "formulatranslation" });
      getView().setVisible(Boolean.FALSE, new String[] { "formuladesc" });
    }
  }

  /**
   * openBy passes useOrgId as a String, which is parsed here. Any other type in that param would
   * fail the cast. Without the param, the org of the current request is used.
   */
  private long getUseOrg() {
    Object useOrgId = getView().getFormShowParameter().getCustomParams()
      .get("useOrgId");
    if (useOrgId == null) {
      return RequestContext.get().getOrgId();
    }
    return Long.parseLong((String)useOrgId);
  }

  /**
   * Returns null after showing a tip when no index is chosen, so callers treat null as a signal to
   * stop.
   */
  private Index getFASIndex() {
    DynamicObject dy = (DynamicObject)getModel().getValue("fasindex");
    if (dy == null) {
      getView().showTipNotification(ResManager.loadKDString("请先选择“指标”。", "IBAIndexTestRptPlugin_13", "macc-iba-formplugin", new Object[0]));
      return null;
    }
    return BusinessDynamicFactory.createIndex(dy.getPkValue());
  }

  public void hyperLinkClick(HyperLinkClickEvent e)
  {
    String fieldName = e.getFieldName();
    // Drill-down works only from the FAFComparisonEnum.C_00 column and only for an EIndex.
    if (!FAFComparisonEnum.C_00.getFieldName().equals(fieldName)) {
      return;
    }
    Index index = BusinessDynamicFactory.createIndex(getModel().getValue("fasindex_id"));
    if (!(index instanceof EIndex)) {
      return;
    }
    EIndex eIndex = (EIndex)index;

    DynamicObject rowData = e.getRowData();
    DynamicObjectCollection dimEntity = getModel().getEntryEntity("entryentityparams");
    QFilter qFilter = buildQFilter(eIndex, rowData, dimEntity);

    DynamicObject system = eIndex.getDynamic().getDynamicObject("system");
    IndexSourceModel model = eIndex.getModel();
    // The model is either a ModelBusinessDynamic or is cast to GetValueModelBusinessDynamic; its
    // name is used only in the log line.
    String modelName = model instanceof ModelBusinessDynamic ? ((ModelBusinessDynamic)model).getName() : ((GetValueModelBusinessDynamic)model).getName();
    ReportQueryParam param = new ReportQueryParam();
    // The target report receives the system and model as filter items, the row filter as a custom
    // filter, and a "from_linkquery" flag. It opens as a link query in a new main tab.
    param.getCustomParam().put("from_linkquery", "true");
    param.getFilter().addFilterItem("anasystem", system.getPkValue());
    param.getFilter().addFilterItem("anamodel", model.getPkValue());
    param.getCustomFilter().add(qFilter);
    logger.info("macc-iba，指标【{}】试计算跳转数据汇总，\n分析体系：{}，\n分析模型：{}，\n过滤条件：{}", new Object[] { eIndex
      .getName(), system.getString("name"), modelName, qFilter });

    ReportShowParameter rsp = new ReportShowParameter();
    rsp.setFormId("iba_data_query");
    rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    rsp.setLinkQuery(true);
    rsp.setQueryParam(param);
    getView().showForm(rsp);
  }

  /**
   * Starts from the index's condition filter, or from an always-true 1 = 1 filter when there is
   * none. Without row data, only that base filter is returned. Otherwise each entry row adds a
   * condition on its dimension, using the clicked row's value for that dimension's number.
   */
  private QFilter buildQFilter(EIndex eIndex, DynamicObject rowData, DynamicObjectCollection dimEntity) {
    QFilter baseFilter = Optional.ofNullable(eIndex.getCRCondition().getConditionQFilter()).orElseGet(() -> new QFilter("1", "=", Integer.valueOf(1)));
    if (rowData == null) {
      return baseFilter;
    }
    boolean isIndexRollUp = Boolean.TRUE.equals(getModel().getValue("indexrollup"));
    Dimension period = eIndex.getPeriod();

    // The analysis scene is only needed (and only required) when roll-up is enabled
    DynamicObject analysisSceneObj = (DynamicObject)getModel().getValue("index_analysisscene");
    String analysisScene = analysisSceneObj == null ? null : analysisSceneObj.getString("number");

    for (DynamicObject dimObj : dimEntity) {
      Object dimId = dimObj.get("dimension_id");
      Object value;
      // With roll-up, the period cell's key is expanded through the scene number into the
      // rolled-up period ids, and the filter becomes period in those ids rather than period equal
      // to the cell value.
      if ((isIndexRollUp) && (period.getPkValue().equals(dimId))) {
        DynamicObjectCollection collection = FafIndexRollupPeriodHelper
          .transformAnalysisPeriod(analysisScene, ((DynamicObject)rowData.get(period.getNumber())).getPkValue());
        List idList = collection.stream().map(obj -> Long.valueOf(obj.getLong("id")))
          .collect(Collectors.toList());
        baseFilter.and(new QFilter(period.getNumber(), "in", idList));
      } else {
        Dimension dimension = Dimension.create(dimId);
        FAFDimensionTypeEnum type = dimension.getDimensiontype();
        if (FAFDimensionTypeEnum.DATE.eqScene(type)) {
          Date date = rowData.getDate(dimension.getNumber());
          if (date != null) {
            // A date becomes its whole local day in the system zone, from 00:00 up to
            // LocalTime.MAX. Date keeps milliseconds only, so the upper bound is 23:59:59.999. A
            // null date adds no condition for that dimension.
            LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            Date start = Date.from(
              localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
            Date end = Date.from(
              localDate.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
            baseFilter.and(dimension.getNumber(), ">=", start);
            baseFilter.and(dimension.getNumber(), "<=", end);
          }
        } else {
          value = extractDimensionValue(rowData, dimension);
          // An empty cell is matched against the dimension's field default value instead of null.
          baseFilter.and(dimension.getNumber(), "=", value != null ? value : dimension.getFieldDefaultValue());
        }
      }
    }
    return baseFilter;
  }

  /**
   * For base-data dimensions the cell holds a DynamicObject, and its primary key is returned, or
   * null when the cell is empty. Other types return the raw cell value.
   */
  private Object extractDimensionValue(DynamicObject rowData, Dimension dimension) {
    String number = dimension.getNumber();
    FAFDimensionTypeEnum type = dimension.getDimensiontype();

    if (type.isDataBaseType()) {
      return Optional.ofNullable((DynamicObject)rowData.get(number))
        .map(DataEntityBase::getPkValue)
        .orElse(null);
    }
    return rowData.get(number);
  }
}
