/*
 * Drives an edit form that defines an agent index on top of an analysis system. The index is
 * either one index (fasindex) or, when mulaspect is on, rows of indexentry. Both feed a
 * derived-index entry with its own sub-entries and a dimension entry that is rebuilt from whatever
 * indices are chosen. Field events pass through propertyChanged, picker filtering through
 * beforeF7Select, and dialog results come back through confirmCallBack and closedCallBack. All
 * shared state lives in the form model, and the mulaspect flag decides which index fields count,
 * both while editing and when data is pruned on save or cleared on an analysis system switch.
 * Import hooks narrow base data matches to the row's analysis system and create a missing index
 * group.
 */
package kd.macc.iba.fas;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.faf.dto.ChangeDataDTO;
import kd.macc.iba.faf.enums.AgentIndexEnum;
import kd.macc.iba.faf.enums.DeriveIndexFetchTypeEnum;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;
import kd.macc.iba.model.anasystem.Dimension;
import kd.macc.iba.util.BaseDataUtil;

/**
 * Registers itself as the F7 listener of every index and dimension picker, so the single
 * beforeF7Select below filters all of them by property name; no state is kept in fields, every
 * handler rereads the model.
 */
public class AgentIndexFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String FIELD_ANASYSTEM = "anasystem";
	private static final String FIELD_MULASPECT = "mulaspect";
	private static final String FIELD_CHARTUNIT = "chartunit";

	/**
	 * fasindex is the single index used when mulaspect is off; index_fasindex lives in indexentry
	 * and is used when it is on; the derive and sub-derive sources belong to the derived entry and
	 * its sub-entry.
	 */
	private static final String FIELD_FASINDEX = "fasindex";
	private static final String FIELD_INDEX_FASINDEX = "index_fasindex";
	private static final String FIELD_SUBDERIVE_FASINDEX = "subderive_fasindex";
	private static final String FIELD_INDEX_ANALYSISSCENE = "index_analysisscene";

	/**
	 * Rows 0 and 1 of this entry are reserved by updateDimEntry for the organization and period
	 * dimensions, marked with dimnesstype "0" and "1".
	 */
	private static final String ENTRY_DIM = "dimentry";
	private static final String FIELD_DIMENSION = "dimension";
	private static final String FIELD_DIMNESSTYPE = "dimnesstype";

	private static final String ENTRY_INDEX = "indexentry";

	/**
	 * Each row of the derived-index entry owns a deriveindexsubentry collection, which only rows
	 * fetched by index value (FASINDEX) may fill.
	 */
	private static final String ENTRY_DERIVEINDEX = "entryentity";
	private static final String ENTRY_SUBDERIVEINDEX = "deriveindexsubentry";
	private static final String FIELD_DERIVE_INDEXNUM = "deriveindex";
	private static final String FIELD_DERIVE_INDEXNAME = "deriveindexname";
	private static final String FIELD_DERIVE_FASINDEX = "derive_fasindex";
	private static final String FIELD_DERIVE_COMPARISONTYPE = "comparisontype";
	private static final String FIELD_DERIVE_FETCHTYPE = "derive_fetchtype";
	private static final String FIELD_DERIVE_PRESET = "derive_preset";
	private static final String FIELD_DERIVE_INDEXTYPE = "derive_indextype";
	private static final String FIELD_DERIVE_CHARTUNIT = "derive_chartunit";

	/**
	 * Description and value id of a dimension's default member; setDimTotalValue always writes
	 * both on the same row.
	 */
	private static final String FIELD_DIM_TOTAL_DESC = "dimtotaldesc";
	private static final String FIELD_DIM_TOTAL_VALUE = "dimtotalvalue";

	// 切换分析体系确认回调参数
	private static final String CALLBACK_CHANGE_ANASYSTEM = "change_anasystem";
	/**
	 * Close-callback action id that routes the member picker opened by showF7FilterForm back into
	 * closedCallBack.
	 */
	private static final String ACTION_SETFILTER = "setfilter";

	/**
	 * Each cast assumes the form has a BasedataEdit under that key; the click listener on
	 * dimtotaldesc is what lets click() open the member picker.
	 */
	@Override
	public void registerListener(EventObject evt) {

		BasedataEdit anaSystem = (BasedataEdit) this.getControl(FIELD_ANASYSTEM);
		anaSystem.addBeforeF7SelectListener(this);

		BasedataEdit fasIndex = (BasedataEdit) this.getControl(FIELD_FASINDEX);
		fasIndex.addBeforeF7SelectListener(this);

		BasedataEdit indexFasIndex = (BasedataEdit) this.getControl(FIELD_INDEX_FASINDEX);
		indexFasIndex.addBeforeF7SelectListener(this);

		BasedataEdit deriveFasIndex = (BasedataEdit) this.getControl(FIELD_DERIVE_FASINDEX);
		deriveFasIndex.addBeforeF7SelectListener(this);

		BasedataEdit subDeriveFasIndex = (BasedataEdit) this.getControl(FIELD_SUBDERIVE_FASINDEX);
		subDeriveFasIndex.addBeforeF7SelectListener(this);

		BasedataEdit dimension = (BasedataEdit) this.getControl(FIELD_DIMENSION);
		dimension.addBeforeF7SelectListener(this);

		String[] keys = new String[] { FIELD_DIM_TOTAL_DESC };
		this.addClickListeners(keys);
	}

	/**
	 * Must-input flags, per-row enable states and roll-up visibility are control states, not data,
	 * so they are recomputed every time data is bound.
	 */
	@Override
	public void afterBindData(EventObject evt) {
		try {
			// 设置指标分录的单体和混合分析场景下的必录属性
			this.setIndexMustInput();
			// 衍生指标取值方式的值为系统计算时，比较关系禁用，反之启用
			this.setIndexEnable();
			// 合计指标控制
			this.setIndexRollUpVisible();
		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		// Only the first entry of the change set is read, giving the old and new value of the
		// changed property.
		String key = args.getProperty().getName();
		Object oldValue = args.getChangeSet()[0].getOldValue();
		Object newValue = args.getChangeSet()[0].getNewValue();
		IDataModel model = this.getModel();

		try {
			// Editing the code, name or main chart unit reruns updateDeriveIndexEntry, which
			// rewrites existing derived rows and appends missing preset ones.
			if ("number".equals(key) || "name".equals(key) || FIELD_CHARTUNIT.equals(key)) {
				// 标识 编码、名称、主图单位 变化时，需更新衍生指标的编码、名称、图表单位
				this.updateDeriveIndexEntry(key);
				return;
			}

			// At this point the new analysis system is already in the model; when there was no
			// previous value nothing is asked, and otherwise the change set is serialized into the
			// dialog's custom value so confirmCallBack can restore it on No.
			if (FIELD_ANASYSTEM.equals(key)) {
				// 切换分析体系会清空已选指标和维度，需二次确认后处理，取消则回退本次切换
				if (oldValue != null) {
					// 将本次变化保存到返回参数
					ChangeDataDTO changeDataDTO = new ChangeDataDTO(key, args.getChangeSet());
					ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACK_CHANGE_ANASYSTEM, this);
					this.getView().showConfirm(
							ResManager.loadKDString("切换分析体系会清空已选指标和维度，请确认是否继续操作？",
									"AgentIndexFormPlugin_0", "macc-iba-formplugin", new Object[0]),
							null, MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, null,
							SerializationUtils.toJsonString(changeDataDTO));
				}
				return;
			}

			// Any of the four index fields changing alters the set returned by
			// parseFAFIndexIdList, so the dimension entry is rebuilt first, before the
			// field-specific handling.
			if (FIELD_FASINDEX.equals(key)
					|| FIELD_INDEX_FASINDEX.equals(key)
					|| FIELD_DERIVE_FASINDEX.equals(key)
					|| FIELD_SUBDERIVE_FASINDEX.equals(key)) {
				// 标识指标变化时，需更新维度识别的分录表
				this.updateDimEntry();

				// 指标编码为空时，取所选指标的编码
				if (FIELD_FASINDEX.equals(key) && newValue != null) {
					// Code and name are copied from the chosen index only when still empty, so
					// values the user typed are never overwritten.
					String number = (String) model.getValue("number");
					if (StringUtils.isEmpty(number)) {
						model.setValue("number", ((DynamicObject) newValue).getString("number"));
					}

					// 指标名称为空时
					OrmLocaleValue name = (OrmLocaleValue) model.getValue("name");
					if (name == null || StringUtils.isEmpty(name.getLocaleValue())) {
						model.setValue("name", ((DynamicObject) newValue).getString("name"));
					}
					return;
				}

				// 标识衍生指标来源变化时，且变化的衍生指标为非预设指标时，设置指标名称为：所选的衍生指标的名称
				if (FIELD_DERIVE_FASINDEX.equals(key) && newValue != null) {
					// The changed cell is taken to be on the derived entry's current row; preset
					// rows keep their generated name and only user rows take the source index
					// name.
					int currentRow = model.getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
					Boolean preset = (Boolean) model.getValue(FIELD_DERIVE_PRESET, currentRow);
					// 不是预设指标的，才需要更新指标名称

					if (preset != null && preset == true) {
						return;
					}
					model.setValue(FIELD_DERIVE_INDEXNAME, ((DynamicObject) newValue).getString("name"),
							currentRow);
					return;
				}

				// 指标分录选中指标后，刷新合计指标的显示
				if (FIELD_INDEX_FASINDEX.equals(key) && newValue != null) {
					this.setIndexRollUpVisible();
				}
				return;
			}

			// Switching between single and mixed mode changes which index fields are required and
			// whether the roll-up column may show.
			if (FIELD_MULASPECT.equals(key)) {
				// 设置指标分录的单体和混合分析场景下的必录属性
				this.setIndexMustInput();
				// 衍生指标取值方式的值为系统计算时，比较关系禁用，反之启用
				this.setIndexEnable();
				// 合计指标控制
				this.setIndexRollUpVisible();

				return;
			}

			// 衍生指标取值方式的值为系统计算时，比较关系禁用，反之启用(且有默认值0=等于)
			if (FIELD_DERIVE_FETCHTYPE.equals(key)) {

				// Reads fetch type, index type and preset flag of the current derived row plus the
				// header chart unit before acting on them.
				int selectRow = model.getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
				String fetchType = (String) model.getValue(FIELD_DERIVE_FETCHTYPE, selectRow);
				String indexType = (String) model.getValue(FIELD_DERIVE_INDEXTYPE, selectRow);
				String chartUnit = (String) model.getValue(FIELD_CHARTUNIT);
				boolean preset = (Boolean) model.getValue(FIELD_DERIVE_PRESET);

				// System-calculated rows cannot have a source index or sub-rows, matching the
				// FASINDEX-only checks in beforeF7Select and beforeDoOperation, so both are
				// cleared and the sub-entry view is refreshed only when something was removed.
				if (DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(fetchType)) {
					model.setValue(FIELD_DERIVE_FASINDEX, null, selectRow);

					DynamicObjectCollection subDeriveIndexCol = (DynamicObjectCollection) model
							.getValue(ENTRY_SUBDERIVEINDEX, selectRow);
					if (subDeriveIndexCol != null && !subDeriveIndexCol.isEmpty()) {
						subDeriveIndexCol.clear();
						this.getView().updateView(ENTRY_SUBDERIVEINDEX);
					}

					// 系统计算且非混合分析时，预置的指标要根据主图单位填充
					Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);

					// In single mode a preset row gets its chart unit from
					// calculateDefaultChartUnit, e.g. an actual-value type copies the main chart
					// unit.
					if (preset && (mulAspect == null || !mulAspect)) {
						// 预置的绝对值、百分比指标，图表单位根据主图单位计算
						model.setValue(FIELD_DERIVE_CHARTUNIT, this.calculateDefaultChartUnit(indexType, chartUnit));
					}

				} else {
					// Leaving system calculation gives the comparison type the C_00 default before
					// the row is re-enabled.
					model.setValue(FIELD_DERIVE_COMPARISONTYPE, FAFComparisonEnum.C_00.getCode(), selectRow);
				}

				// For system calculation this also blanks and disables comparisontype on the row;
				// for any other non-empty fetch type it enables it.
				this.setIndexEnable(selectRow, fetchType);

				return;
			}

			if (FIELD_DIMNESSTYPE.equals(key)) {
				// Organization and period dimensions cannot carry a default member (click()
				// refuses them), so switching a row to either type drops the stored member.
				if (DimensionNecessityEnum.ORG.getCode().equals(newValue)
						|| DimensionNecessityEnum.PERIOD.getCode().equals(newValue)) {
					// 维度类型修改，清空之前选定的指标值
					this.setDimTotalValue(null, null);
				}

				return;
			}

			if (FIELD_DIM_TOTAL_DESC.equals(key)) {
				// 刷新合计指标的显示
				this.setIndexRollUpVisible();

				// Clearing the description also clears its value id so the pair never disagrees.
				if (StringUtils.isEmpty((String) newValue)) {
					this.setDimTotalValue(null, null);
				}

				return;
			}

			if (FIELD_DIMENSION.equals(key)) {
				// 切换维度后刷新合计指标的显示
				this.setIndexRollUpVisible();

				return;
			}

			// A changed analysis-scene selection resets and re-evaluates roll-up editability on
			// every index row.
			if (FIELD_INDEX_ANALYSISSCENE.equals(key)) {

				this.setRollUpEnable();

				return;

			}
		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// The filter list belongs to the show parameter, so filters added here narrow the picker
		// that is about to open.
		String key = event.getProperty().getName();
		ListShowParameter showParam = (ListShowParameter) event.getFormShowParameter();
		List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();

		try {
			if (FIELD_FASINDEX.equals(key)
					|| FIELD_INDEX_FASINDEX.equals(key)
					|| FIELD_DERIVE_FASINDEX.equals(key)
					|| FIELD_SUBDERIVE_FASINDEX.equals(key)) {
				// Index pickers need an analysis system; without one the picker is cancelled and a
				// tip is shown.
				DynamicObject anaSystemDy = (DynamicObject) this.getModel().getValue(FIELD_ANASYSTEM);
				if (anaSystemDy == null) {
					event.setCancel(true);
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("请先选择分析体系。", "AgentIndexFormPlugin_1",
											"macc-faf-formplugin", new Object[0]));
					return;
				}
				// 选择衍生指标来源时，取数方式必须为指标取值，否则不允许选择
				if (FIELD_DERIVE_FASINDEX.equals(key)) {
					int selectRow = this.getModel().getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
					String fetchType = (String) this.getModel().getValue(FIELD_DERIVE_FETCHTYPE, selectRow);
					if (!DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(fetchType)) {
						this.getView().showTipNotification(ResManager.loadKDString("取数方式为“指标取值”时，才能选取“衍生指标来源”。",
								"AgentIndexFormPlugin_2", "macc-faf-formplugin", new Object[0]));
						event.setCancel(true);
						return;
					}
				}
				// Restricts candidate indices to those whose system is the current analysis system
				// id.
				Long anaSystemId = anaSystemDy.getLong("id");
				qFilters.add(new QFilter("system", "=", anaSystemId));
				return;
			}

			if (FIELD_DIMENSION.equals(key)) {
				// The dimension picker works from the indices in effect; with none selected there
				// is nothing to offer.
				List<Long> fafIndexList = this.parseFAFIndexIdList();
				if (fafIndexList.isEmpty()) {
					event.setCancel(true);
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("请先选择指标。", "AgentIndexFormPlugin_3",
											"macc-faf-formplugin", new Object[0]));
					return;
				}

				// Ids already used in the dimension entry are collected to exclude them, so one
				// dimension is not picked twice.
				List<Long> selectedDimIdList = this.getModel().getEntryEntity(ENTRY_DIM).stream()
						.map(dy -> dy.getDynamicObject(FIELD_DIMENSION)).filter(Objects::nonNull)
						.map(dy -> dy.getLong("id")).collect(Collectors.toList());

				// 只保留维度类型为业务实体类型的维度
				List<Long> dimIdList = FAFIndexBusinessHelper.loadAllDimensions(fafIndexList.toArray()).stream()
						.filter(dy -> {
							FAFDimensionTypeEnum dimensionType = FAFDimensionTypeEnum.getEnum(dy.getString("dimensiontype"));
							return dimensionType.isDataBaseType();
						}).map(dy -> dy.getLong("id")).collect(Collectors.toList());

				qFilters.add(new QFilter("id", "in", dimIdList));
				qFilters.add(new QFilter("id", "not in", selectedDimIdList));
				return;
			}

		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		IDataModel model = this.getModel();

		try {
			// 设置维度的默认成员值
			if (FIELD_DIM_TOTAL_DESC.equals(key)) {
				// Works on the dimension row the user clicked, via the entry's current row.
				int rowIndex = model.getEntryCurrentRowIndex(ENTRY_DIM);
				String dimNessType = (String) model.getValue(FIELD_DIMNESSTYPE, rowIndex);
				// 维度为组织/期间的，不能设置维度值
				if (DimensionNecessityEnum.ORG.getCode().equals(dimNessType)
						|| DimensionNecessityEnum.PERIOD.getCode().equals(dimNessType)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("维度类型为“组织”或“时间/期间”时，不支持设置“默认成员值”。",
									"AgentIndexFormPlugin_4", "macc-iba-formplugin", new Object[0]));
					return;
				}

				// The stored value id is handed to the picker as its current selection; a
				// dimension id of null or 0 means no dimension was chosen yet.
				String dimValue = (String) model.getValue(FIELD_DIM_TOTAL_VALUE, rowIndex);
				Long dimId = (Long) model.getValue("dimension_id", rowIndex);

				if (dimId == null || dimId.equals(0L)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。",
							"AgentIndexFormPlugin_5", "macc-iba-formplugin", new Object[0]));
					return;
				}

				// showFilterForm throws a business exception for dimensions that are not of a
				// database type.
				Dimension dimension = new Dimension(dimId);
				this.showFilterForm(dimension, dimValue);
				return;
			}
		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();

		try {
			// Pruning runs before the save proceeds, so the pruned model is what gets saved.
			if (StringUtils.equals("save", operateKey)) {
				this.clearInvalidFieldValue();
			} else if (StringUtils.equals("delderive", operateKey)) {

				// 预设的不能删除
				int selectRow = this.getModel().getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
				Boolean preset = (Boolean) this.getModel().getValue(FIELD_DERIVE_PRESET, selectRow);
				if (preset != null && preset == true) {
					this.getView().showTipNotification(ResManager.loadKDString("预置的衍生指标不能删除。",
							"AgentIndexFormPlugin_6", "macc-faf-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}

			} else if (StringUtils.equals("addsubderive", operateKey)) {

				// 取数方式只有为FASINDEX才能添加子分录
				int deriveIndexSelectRow = this.getModel().getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
				// Sub-rows may only be added under a derived row fetched by index value; other
				// fetch types cancel the operation.
				String fetchType = (String) this.getModel().getValue(FIELD_DERIVE_FETCHTYPE, deriveIndexSelectRow);
				if (!DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(fetchType)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("只有取数方式为“指标取值”时，才能添加衍生指标子分录行。",
									"AgentIndexFormPlugin_7", "macc-faf-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}

			}
		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs evt) {
		IDataModel model = this.getModel();

		try {
			String key = evt.getEntryProp().getName();
			// Only new rows of the derived-index entry are numbered, and only once the header code
			// exists; until then they stay blank and get numbers when the code is entered.
			if (!ENTRY_DERIVEINDEX.equals(key)) {
				return;
			}

			String indexNumber = (String) model.getValue("number");
			if (StringUtils.isEmpty(indexNumber)) {
				return;
			}

			// 自动生成衍生指标编码
			RowDataEntity[] rowDataEntities = evt.getRowDataEntities();
			for (RowDataEntity rowEntity : rowDataEntities) {
				// Rows added by the user are numbered as user-defined (preset false), e.g. code
				// IDX01 gives IDX01 plus "1" plus four UUID characters.
				model.setValue(FIELD_DERIVE_INDEXNUM, createDeriveIndexNumber(indexNumber, false),
						rowEntity.getRowIndex());
			}

		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String callBackId = evt.getCallBackId();
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		try {
			if (CALLBACK_CHANGE_ANASYSTEM.equals(callBackId)) {
				String customValue = evt.getCustomVaule();
				// The custom value is the ChangeDataDTO JSON written in propertyChanged when the
				// dialog was shown.
				ChangeDataDTO dto = SerializationUtils.fromJsonString(customValue, ChangeDataDTO.class);
				MessageBoxResult result = evt.getResult();
				// Yes keeps the new system and clears what depends on it; any other result
				// restores the old value.
				if (MessageBoxResult.Yes.equals(result)) {
					// 切换分析体系
					switchAnaSystem();
				} else {

					// The restore is bracketed by beginInit/endInit, the same bracketing used for
					// bulk updates in this class, and the field view is refreshed explicitly
					// afterwards.
					model.beginInit();

					Object oldValue = dto.getOldValue();
					// After the JSON round trip a base data old value can arrive as a Map, in
					// which case its "id" entry is written back; other values are written as they
					// are.
					if (oldValue instanceof Map) {
						model.setValue(dto.getPropName(), ((Map<?, ?>) oldValue).get("id"));
					} else {
						model.setValue(dto.getPropName(), oldValue);
					}

					model.endInit();

					view.updateView(FIELD_ANASYSTEM);
				}
			}
		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();

		try {
			// Only the first selected row of the picker is used: its name becomes the description
			// and its primary key the value id on the current dimension row.
			if (ACTION_SETFILTER.equals(actionId) && evt.getReturnData() != null) {
				ListSelectedRowCollection data = (ListSelectedRowCollection) evt.getReturnData();
				if (data != null && !data.isEmpty()) {
					ListSelectedRow selectedRow = data.get(0);
					// 选择完合计值后前台设置合计值
					this.setDimTotalValue(selectedRow.getName(), selectedRow.getPrimaryKeyValue());
				}
			}
		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// The index group of the imported record is looked up and created if missing before the
		// record itself is imported.
		super.beforeImportData(e);
		try {
			Map<String, Object> currentModel = e.getSourceData();
			validAgentIndexGroup(currentModel);
		} catch (Exception exception) {
			PluginExceptionHelper.throwKDBizException(exception);
		}
	}

	/**
	 * 导入时匹配到多条指标或维度的，按分析体系过滤后定位到唯一的一条
	 * 
	 * @param e
	 */
	@Override
	public void queryImportBasedata(QueryImportBasedataEventArgs e) {
		super.queryImportBasedata(e);

		try {
			// Nothing to narrow when there is no source or the framework found no candidate ids.
			if (Objects.isNull(e.getSource()) || e.getSearchResult() == null || e.getSearchResult().isEmpty()) {
				return;
			}

			RowMapper source = (RowMapper) e.getSource();
			Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
			Object anaSystemNumber;
			// The analysis system number is read from the row's own source data, falling back to
			// its parent row's source, as rows below the header do not carry it.
			if(source.getSourceObj().get("anasystem") == null){
				anaSystemNumber =  ((JSONObject)source.getParent().getSourceObj().get("anasystem")).get("number");
			}else{
				anaSystemNumber = ((JSONObject)source.getSourceObj().get("anasystem")).get("number");
			}
			for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
				BasedataItem queryCriteria = entry.getKey();
				List<Object> idList = entry.getValue();
				if (!Objects.isNull(queryCriteria) && !CollectionUtils.isEmpty(idList)) {
					Map<Object, DynamicObject> indexMap = new HashMap<>();
					// 指标
					if ("iba_fasindex".equals(queryCriteria.getEntityNumber())) {
						QFilter[] filters = { new QFilter("id", "in", idList),
								new QFilter("system.number", "=", anaSystemNumber) };
						indexMap = BusinessDataServiceHelper
								.loadFromCache("iba_fasindex", filters);
					} else if ("iba_dimension".equals(queryCriteria.getEntityNumber())) {
						// 维度
						QFilter[] filters = { new QFilter("id", "in", idList),
								new QFilter("system.number", "=", anaSystemNumber) };
						indexMap = BusinessDataServiceHelper
								.loadFromCache("iba_dimension", filters);
					}
					if (indexMap != null && indexMap.size() == 1) {
						idList.clear();
						idList.add(indexMap.keySet().stream().findFirst().get());
					}
				}
			}
		} catch (Exception exception) {
			PluginExceptionHelper.throwKDBizException(exception);
		}

	}

	/**
	 * 清除无效值
	 */
	private void clearInvalidFieldValue() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		// 维度为空，且维度类型为空的行数据需要删除
		DynamicObjectCollection dimCol = model.getEntryEntity(ENTRY_DIM);
		// Indexes are collected first and deleted in one call, so deleting does not shift rows
		// still to be checked; a row is kept when it has a dimension or a type.
		List<Integer> deleteIndexList = new ArrayList<>(dimCol.size());
		for (int i = 0; i < dimCol.size(); i++) {
			Object dimension = model.getValue(FIELD_DIMENSION, i);
			String dimNessType = (String) model.getValue(FIELD_DIMNESSTYPE, i);
			if (dimension != null || !StringUtils.isEmpty(dimNessType)) {
				continue;
			}

			deleteIndexList.add(i);
		}
		if (!deleteIndexList.isEmpty()) {
			model.deleteEntryRows(ENTRY_DIM, deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
		}

		// 混合分析场景下清空单体指标，非混合分析场景下，指标分录需要清空
		Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);
		if (mulAspect != null && mulAspect == true) {
			model.setValue(FIELD_FASINDEX, null);
			this.getView().updateView(FIELD_FASINDEX);

			DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
			for (DynamicObject deriveIndexDy : deriveIndexCol) {
				deriveIndexDy.set(FIELD_DERIVE_FASINDEX, null);
			}
			view.updateView(ENTRY_DERIVEINDEX);
		} else {
			model.deleteEntryData(ENTRY_INDEX);
			this.getView().updateView(ENTRY_INDEX);

			// 第二层衍生的子指标清空
			DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
			for (DynamicObject deriveIndexDy : deriveIndexCol) {
				deriveIndexDy.getDynamicObjectCollection(ENTRY_SUBDERIVEINDEX).clear();
			}
			view.updateView(ENTRY_SUBDERIVEINDEX);
		}

	}

	private void updateDeriveIndexEntry(String key) {
		IDataModel model = this.getModel();

		String indexNumber = (String) model.getValue("number");
		OrmLocaleValue indexName = (OrmLocaleValue) model.getValue("name");
		String chartUnit = (String) model.getValue(FIELD_CHARTUNIT);

		// An emptied code or name is ignored, so derived codes and names are not blanked.
		if ("number".equals(key) && StringUtils.isEmpty(indexNumber)) {
			return;
		}

		if ("name".equals(key)
				&& (indexName == null || StringUtils.isEmpty(indexName.getLocaleValue()))) {
			return;
		}

		// 默认的预设衍生指标类型
		Set<String> defaultDeriveIndexTypes = AgentIndexEnum.getDefaultDeriveIndexTypes();

		// 已存在的衍生指标类型不再补充
		DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
		// Collects the index types already present; removing them leaves only the preset types
		// still missing from the entry.
		Set<String> currentDeriveIndexType = deriveIndexCol.stream()
				.map(deriveIndexDy -> deriveIndexDy.getString(FIELD_DERIVE_INDEXTYPE)).filter(StringUtils::isNotEmpty)
				.collect(Collectors.toSet());

		defaultDeriveIndexTypes.removeAll(currentDeriveIndexType);

		model.beginInit();
		// 注意：这里需要先定义出，分类集合的数量，否则后面批量新增分录行之后，分录集合中的行数是变化的
		int oldDeriveIndexCount = deriveIndexCol.size();
		// Existing rows: a code change regenerates the code with the row's preset flag, a name
		// change sets index name plus the type's name, and a chart unit change touches only preset
		// system-calculated rows.
		for (int i = 0; i < oldDeriveIndexCount; i++) {
			DynamicObject deriveIndexDy = deriveIndexCol.get(i);

			String indexType = deriveIndexDy.getString(FIELD_DERIVE_INDEXTYPE);

			boolean preset = deriveIndexDy.getBoolean(FIELD_DERIVE_PRESET);
			String fetchType = deriveIndexDy.getString(FIELD_DERIVE_FETCHTYPE);

			if ("number".equals(key)) {
				String deriveIndexNumber = createDeriveIndexNumber(indexNumber, preset);
				deriveIndexDy.set(FIELD_DERIVE_INDEXNUM, deriveIndexNumber);
			} else if ("name".equals(key)) {
				AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(indexType);
				// Rows whose type has no AgentIndexEnum entry, e.g. user rows with no type, keep
				// their name; the enable state is then not re-applied for them.
				if (agentIndexEnum == null) {
					continue;
				}
				deriveIndexDy.set(FIELD_DERIVE_INDEXNAME, indexName + agentIndexEnum.getName());
			} else if (FIELD_CHARTUNIT.equals(key)) {
				// 这里只更新预设的系统计算的衍生指标
				if (preset && DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(fetchType)) {
					deriveIndexDy.set(FIELD_DERIVE_CHARTUNIT, this.calculateDefaultChartUnit(indexType, chartUnit));
				}
			}

			// Re-applies the comparison-type enable state for the row after its values changed.
			this.setIndexEnable(i, fetchType);
		}

		// 将指标代理的默认衍生指标类型补充到当前行(仅补充没有的指标)
		if (!defaultDeriveIndexTypes.isEmpty()) {

			// Missing preset types are appended after the old rows, e.g. 3 old rows and 2 missing
			// types fill rows 3 and 4, each made preset and system-calculated.
			model.batchCreateNewEntryRow(ENTRY_DERIVEINDEX, defaultDeriveIndexTypes.size());

			List<String> defaultDeriveIndexTypeList = new ArrayList<>(defaultDeriveIndexTypes);
			for (int i = 0; i < defaultDeriveIndexTypeList.size(); i++) {
				int index = i + oldDeriveIndexCount;
				String indexType = defaultDeriveIndexTypeList.get(i);

				model.setValue(FIELD_DERIVE_FETCHTYPE, DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode(), index);
				model.setValue(FIELD_DERIVE_PRESET, true, index);
				model.setValue(FIELD_DERIVE_INDEXTYPE, indexType, index);
				// New rows get a code only when the code changed and a name only when the name
				// changed, but always a chart unit.
				if ("number".equals(key)) {
					String deriveIndexNumber = createDeriveIndexNumber(indexNumber, true);
					model.setValue(FIELD_DERIVE_INDEXNUM, deriveIndexNumber, index);
				} else if ("name".equals(key)) {
					AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(indexType);
					if (agentIndexEnum == null) {
						continue;
					}
					model.setValue(FIELD_DERIVE_INDEXNAME, indexName + agentIndexEnum.getName(), index);
				}

				model.setValue(FIELD_DERIVE_CHARTUNIT, calculateDefaultChartUnit(indexType, chartUnit), index);

				this.setIndexEnable(index, DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode());
			}
		}

		// endInit closes the bulk update and a single view refresh shows all touched rows.
		model.endInit();
		this.getView().updateView(ENTRY_DERIVEINDEX);
	}

	/**
	 * 创建衍生指标编码, 衍生指标编码 = 指标编码 + 代码(系统预置：预置0，用户自定义：自定义1) + uuid前4位
	 * 
	 * @param indexNumber
	 * @param preset:是否预置
	 * @return
	 */
	private static String createDeriveIndexNumber(String indexNumber, boolean preset) {
		// Result is code, then "0" for preset or "1" otherwise, then the first four characters of
		// a random UUID, e.g. IDX01 and preset gives IDX010 followed by four hex digits.
		String substring = UUID.randomUUID().toString().substring(0, 4);
		return indexNumber + (preset ? "0" : "1") + substring;
	}

	/**
	 * Gathers the indices in effect: in mixed mode indexentry indices plus sub-row indices of
	 * FASINDEX derived rows; otherwise fasindex plus the sources of FASINDEX derived rows. Ids are
	 * not deduplicated, and with no fasindex in single mode the result is empty even if derived
	 * sources are set.
	 */
	private List<Long> parseFAFIndexIdList() {
		IDataModel model = this.getModel();

		List<Long> fasIndexIds = new ArrayList<>(4);
		// 当前选择的指标取数方式为指标取值的
		Boolean mulAspect = (Boolean) model.getValue(FIELD_MULASPECT);
		if (mulAspect != null && mulAspect == true) {
			DynamicObjectCollection indexCol = model.getEntryEntity(ENTRY_INDEX);
			for (DynamicObject indexEntryDy : indexCol) {
				DynamicObject fasIndexDy = indexEntryDy.getDynamicObject(FIELD_INDEX_FASINDEX);
				if (fasIndexDy == null) {
					continue;
				}
				fasIndexIds.add(fasIndexDy.getLong("id"));
			}

			DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
			for (DynamicObject deriveIndexDy : deriveIndexCol) {
				if (DeriveIndexFetchTypeEnum.FASINDEX.getCode()
						.equals(deriveIndexDy.getString(FIELD_DERIVE_FETCHTYPE))) {

					DynamicObjectCollection subDeriveIndexCol = deriveIndexDy
							.getDynamicObjectCollection(ENTRY_SUBDERIVEINDEX);
					for (DynamicObject subDeriveIndexDy : subDeriveIndexCol) {
						DynamicObject indexDy = subDeriveIndexDy.getDynamicObject(FIELD_SUBDERIVE_FASINDEX);
						if (indexDy != null) {
							fasIndexIds.add(indexDy.getLong("id"));
						}
					}
				}
			}

		} else {
			DynamicObject fasIndexDy = (DynamicObject) model.getValue(FIELD_FASINDEX);
			if (fasIndexDy == null) {
				return fasIndexIds;
			}
			fasIndexIds.add(fasIndexDy.getLong("id"));

			// 遍历所有衍生指标行, 若有衍生指标取值方式为指标取值，则将衍生指标来源的指标加到集合中
			DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
			for (DynamicObject deriveIndexDy : deriveIndexCol) {
				if (DeriveIndexFetchTypeEnum.FASINDEX.getCode()
						.equals(deriveIndexDy.getString(FIELD_DERIVE_FETCHTYPE))) {
					DynamicObject indexDy = deriveIndexDy.getDynamicObject(FIELD_DERIVE_FASINDEX);
					if (indexDy != null) {
						fasIndexIds.add(indexDy.getLong("id"));
					}
				}
			}
		}

		return fasIndexIds;
	}

	private void updateDimEntry() {
		IDataModel model = this.getModel();

		// The whole rebuild runs inside beginInit/endInit and is shown by one view refresh at the
		// end.
		model.beginInit();
		DynamicObjectCollection entryCol = model.getEntryEntity(ENTRY_DIM);

		List<Long> fasIndexIdList = this.parseFAFIndexIdList();
		// Each id is wrapped by FAFIndexDynamicObject.create and its root FAFIndex is used for
		// organization, period and dimension lookups.
		List<FAFIndex> fafIndexList = fasIndexIdList.stream()
				.map(fasIndexId -> (FAFIndexDynamicObject.create(fasIndexId)).getRoot()).collect(Collectors.toList());

		if (!fafIndexList.isEmpty()) {

			// null means no index examined yet; 0 means some index lacked the dimension or two
			// indices disagreed.
			Long orgDimId = null;
			Long periodDimId = null;
			Set<Long> fasIndexPublicDimIds = null;
			for (FAFIndex fafIndex : fafIndexList) {
				long tmpOrgDimId = 0L;
				long tmpPeriodDimId = 0L;

				DynamicObject dimensionOrg = fafIndex.getDimensionOrg();
				DynamicObject dimensionPeriod = fafIndex.getDimensionPeriod();

				if (dimensionOrg != null) {
					tmpOrgDimId = dimensionOrg.getLong("id");
				}

				// A period dimension counts only when its type is a database type; otherwise it
				// contributes 0.
				if (dimensionPeriod != null) {
					final FAFDimensionTypeEnum dimensionType = FAFDimensionTypeEnum.getEnum(dimensionPeriod.getString("dimensiontype"));
					if (dimensionType.isDataBaseType()) {
						tmpPeriodDimId = dimensionPeriod.getLong("id");
					}
				}

				// 取多个指标交集
				if (orgDimId == null) {
					orgDimId = tmpOrgDimId;
				} else if (orgDimId != tmpOrgDimId) {
					// 有个不一致就将其置为0
					orgDimId = 0L;
				}

				if (periodDimId == null) {
					periodDimId = tmpPeriodDimId;
				} else if (periodDimId != tmpPeriodDimId) {
					// 有个不一致就将其置为0
					periodDimId = 0L;
				}

				// The first index's set becomes the running set and retainAll shrinks it, e.g.
				// {1,2,3} and {2,3,4} leave {2,3}.
				Set<Long> fasIndexDimIds = fafIndex.getDimensions().stream().map(dy -> dy.getLong("id"))
						.collect(Collectors.toSet());

				if (fasIndexPublicDimIds == null) {
					fasIndexPublicDimIds = fasIndexDimIds;
				} else {
					fasIndexPublicDimIds.retainAll(fasIndexDimIds);
				}
			}

			// 维度分录至少需要两行：第一行为组织，第二行为期间
			if (entryCol.size() < 2) {
				// At least two rows are created so that rows 0 and 1 exist for organization and
				// period.
				model.batchCreateNewEntryRow(ENTRY_DIM, 2 - entryCol.size());
			}

			// Re-read after adding rows so the loop sees the new size.
			entryCol = model.getEntryEntity(ENTRY_DIM);
			// A row keeps its dimension only if every selected index has it; all type marks are
			// cleared so only the agreed organization and period are marked again below.
			for (int i = 0; i < entryCol.size(); i++) {
				Long dimensionId = (Long) model.getValue("dimension_id", i);
				if (!fasIndexPublicDimIds.contains(dimensionId)) {
					model.setValue(FIELD_DIMENSION, null, i);
				}

				model.setValue(FIELD_DIMNESSTYPE, null, i);
			}

			// A common organization dimension is written to row 0 with type "0", a common period
			// to row 1 with type "1"; a 0 leaves that row untouched.
			if (orgDimId != 0) {
				model.setValue(FIELD_DIMENSION, orgDimId, 0);
				model.setValue(FIELD_DIMNESSTYPE, "0", 0);
			}
			if (periodDimId != 0) {
				model.setValue(FIELD_DIMENSION, periodDimId, 1);
				model.setValue(FIELD_DIMNESSTYPE, "1", 1);
			}
		} else {
			// With no indices every row is blanked but the rows themselves are kept.
			for (int i = 0; i < entryCol.size(); i++) {
				model.setValue(FIELD_DIMENSION, null, i);
				model.setValue(FIELD_DIMNESSTYPE, null, i);
			}
		}

		model.endInit();
		this.getView().updateView(ENTRY_DIM);
	}

	private void switchAnaSystem() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		// Runs after the user confirms the switch; indices and dimensions of the old system are
		// cleared as one initialization block.
		Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);
		model.beginInit();
		// 指标
		if (mulAspect != null && mulAspect == true) {
			// Mixed mode removes indexentry, every derived source and every sub-row; single mode
			// clears fasindex and the derived sources only.
			model.deleteEntryData(ENTRY_INDEX);
			this.getView().updateView(ENTRY_INDEX);

			// 衍生指标分录的指标来源和指标删除
			DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
			for (DynamicObject deriveIndexDy : deriveIndexCol) {
				deriveIndexDy.set(FIELD_DERIVE_FASINDEX, null);

				// 子分录的指标也删除
				DynamicObjectCollection subDeriveIndexCol = deriveIndexDy.getDynamicObjectCollection(ENTRY_SUBDERIVEINDEX);
				subDeriveIndexCol.clear();
			}
			view.updateView(ENTRY_DERIVEINDEX);
			view.updateView(ENTRY_SUBDERIVEINDEX);

		} else {
			model.setValue(FIELD_FASINDEX, null);
			this.getView().updateView(FIELD_FASINDEX);

			// 衍生指标分录的指标来源删除
			DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
			for (DynamicObject deriveIndexDy : deriveIndexCol) {
				DynamicObject deriveFasIndex = deriveIndexDy.getDynamicObject(FIELD_DERIVE_FASINDEX);
				if (deriveFasIndex != null) {
					deriveIndexDy.set(FIELD_DERIVE_FASINDEX, null);
				}
			}
			view.updateView(ENTRY_DERIVEINDEX);
		}

		// 维度
		model.deleteEntryData(ENTRY_DIM);
		this.getView().updateView(ENTRY_DIM);

		model.endInit();
	}

	/**
	 * 设置指标分录的单体和混合分析场景下的必录属性
	 */
	private void setIndexMustInput() {
		// 当前选择的指标分析场景为混合分析的
		Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);
		// Mixed mode requires the index entry fields and frees fasindex; single mode does the
		// reverse, so exactly one of the two index inputs is mandatory.
		if (mulAspect != null && mulAspect == true) {
			((FieldEdit) this.getControl(FIELD_INDEX_FASINDEX))
					.setMustInput(true);
			((FieldEdit) this.getControl(FIELD_INDEX_ANALYSISSCENE))
					.setMustInput(true);
			((FieldEdit) this.getControl(FIELD_FASINDEX))
					.setMustInput(false);
		} else {
			((FieldEdit) this.getControl(FIELD_INDEX_FASINDEX))
					.setMustInput(false);
			((FieldEdit) this.getControl(FIELD_INDEX_ANALYSISSCENE))
					.setMustInput(false);
			((FieldEdit) this.getControl(FIELD_FASINDEX))
					.setMustInput(true);
		}
	}

	/**
	 * 指定行衍生指标的比较关系启用控制
	 *
	 * @param selectRow
	 * @param fetchType
	 */
	private void setIndexEnable(int selectRow, String fetchType) {
		// 衍生指标取值方式的值为系统计算时，清空比较关系并禁用，反之启用
		if (StringUtils.isNotEmpty(fetchType)) {
			// An empty fetch type leaves the cell as it is; system calculation blanks and locks
			// comparisontype, every other type unlocks it.
			if (DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(fetchType)) {
				this.getModel().setValue(FIELD_DERIVE_COMPARISONTYPE, null, selectRow);
				this.getView().setEnable(false, selectRow, FIELD_DERIVE_COMPARISONTYPE);
			} else {
				this.getView().setEnable(true, selectRow, FIELD_DERIVE_COMPARISONTYPE);
			}
		}
	}

	/**
	 * 衍生指标取值方式的值为系统计算时，比较关系禁用，反之启用，这里是遍历处理所有衍生指标行
	 */
	private void setIndexEnable() {
		// 获取所有行索引
		DynamicObjectCollection entryentity = (DynamicObjectCollection) this.getModel().getValue(ENTRY_DERIVEINDEX);
		for (int index = 0; index < entryentity.size(); index++) {

			String fetchType = entryentity.get(index).getString(FIELD_DERIVE_FETCHTYPE);

			this.setIndexEnable(index, fetchType);
		}
	}

	/**
	 * 计算衍生指标的默认图表单位
	 * <p>
	 * 实际值类型：图表单位=主图单位、
	 * 百分比类型：图表单位=百分比
	 * </p>
	 * 
	 * @param indexType 衍生指标分类
	 * @param mainChartUnit 主图单位
	 */
	private String calculateDefaultChartUnit(String indexType, String mainChartUnit) {
		String chartUnit = null;
		// Actual-value types inherit the main chart unit, percentage types get the fixed code "7",
		// and any other type yields null, which clears the unit when written.
		if (AgentIndexEnum.isActualValueType(indexType)) {
			chartUnit = mainChartUnit;
		} else if (AgentIndexEnum.isPercentValueType(indexType)) {
			chartUnit = "7";
		}
		return chartUnit;
	}

	/**
	 * 显示单据过滤框
	 *
	 */
	public void showFilterForm(final Dimension dimension, String valueids) {
		// 获取维度类型
		DimensionTypeEnum dimensionTypeEnum = dimension.getDimensionType();
		// Only database-type dimensions have a source entity to list; the helper's filter narrows
		// it to members the dimension allows.
		if (dimensionTypeEnum.isDataBaseType()) {
			DynamicObject dimensionDy = dimension.getDimensionDy();
			QFilter qFilter = FAFIndexBusinessHelper.getQFilterByDimension(dimensionDy);
			showF7FilterForm(dimension.getSrcEntityNum(), qFilter, valueids);
		} else {
			throw new KDBizException(ResManager.loadKDString("不支持该维度类型。", "AgentIndexFormPlugin_8",
					"macc-iba-formplugin", new Object[0]));
		}
	}

	/**
	 * 打开基础数据F7动态列表维护默认值
	 * 
	 * @param baseEntityId      基础数据实体
	 * @param qFilter           过滤条件
	 * @param pkIdsText         单据值
	 */
	private void showF7FilterForm(String baseEntityId, QFilter qFilter, String pkIdsText) {

		// pkIdsText carries the currently stored member into the picker, and the close callback
		// with ACTION_SETFILTER hands the choice back to closedCallBack.
		ListShowParameter lsp = BaseDataUtil.createF7ShowParameter(baseEntityId, false, pkIdsText);

		if (qFilter != null) {
			lsp.getListFilterParameter().getQFilters().add(qFilter);
		}
		lsp.setCloseCallBack(new CloseCallBack(this, ACTION_SETFILTER));
		this.getView().showForm(lsp);
	}

	/**
	 * 选择完合计值后设置合计值
	 *
	 * @param valueDesc
	 * @param valueId
	 */
	private void setDimTotalValue(String valueDesc, Object valueId) {
		IDataModel model = this.getModel();
		// Writes to the dimension entry's current row, which relies on that row still being the
		// one that was clicked or changed.
		int rowIndex = model.getEntryCurrentRowIndex(ENTRY_DIM);
		model.setValue(FIELD_DIM_TOTAL_DESC, valueDesc, rowIndex);
		model.setValue(FIELD_DIM_TOTAL_VALUE, valueId, rowIndex);

	}

	private void validAgentIndexGroup(Map<String, Object> sourceData) {
		// Reads the group's number and name from the imported record's "group" object and looks
		// the group up by number.
		String number = (String) ((JSONObject) sourceData.get("group")).get("number");
		String name = (String) ((JSONObject) sourceData.get("group")).get("name");
		QFilter[] filters = { new QFilter("number", "=", number) };
		Map<Object, DynamicObject> agentIndexGroups = BusinessDataServiceHelper
				.loadFromCache("iba_agentindexgroup", filters);
		// A missing group is created with the imported number as long number and the name as full
		// name, status "C", enabled, level 1, and saved at once, before the record itself is
		// imported.
		if (agentIndexGroups == null || agentIndexGroups.isEmpty()) {
			DynamicObject dynamicObject =  BusinessDataServiceHelper.newDynamicObject("iba_agentindexgroup");
			dynamicObject.set("number", number);
			dynamicObject.set("name", name);
			dynamicObject.set("status", "C");
			dynamicObject.set("enable", 1);
			dynamicObject.set("level", 1);
			dynamicObject.set("longnumber", number);
			dynamicObject.set("fullname", name);
			SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
		}
	}
	
	/**
	 * 指标分录中，分析场景包含年度或季度分析，且不包含“月度分析”时，“合计”列可编辑
	 */
	private void setRollUpEnable() {
		// 获取所有行索引
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_INDEX);
		// Each row is first locked and its roll-up flag reset to false, so a scene change always
		// clears roll-up before it may be unlocked again.
		for (int index = 0; index < entryentity.size(); index++) {
			this.getView().setEnable(false, index, new String[] { "indexrollup" });
			this.getModel().setValue("indexrollup", false, index);
			DynamicObject obj = entryentity.get(index);
			if (Objects.isNull(obj)) {
				continue;
			}
			DynamicObjectCollection typeColl = obj.getDynamicObjectCollection(FIELD_INDEX_ANALYSISSCENE);
			if (CollectionUtils.isEmpty(typeColl)) {
				continue;
			}
			// An AtomicReference carries the monthly flag out of the lambda, which cannot assign a
			// local variable.
			AtomicReference<Boolean> existMonthlyAnalysis = new AtomicReference<>(false);
			List<DynamicObject> collect = typeColl.stream().filter(Objects::nonNull).filter(typeObj -> {
				DynamicObject indexAnalysisSceneItem = typeObj.getDynamicObject("fbasedataid");
				if (Objects.isNull(indexAnalysisSceneItem)) {
					return false;
				}
				String number = indexAnalysisSceneItem.getString("number");
				if("monthly_analysis".equals(number)) {
					existMonthlyAnalysis.set(true);
				}
				return "annual_analysis".equals(number) || "quarterly_analysis".equals(number);
			}).collect(Collectors.toList());
			// Example: scenes annual and quarterly unlock roll-up; annual plus monthly keep it
			// locked; monthly alone keeps it locked too.
			if (CollectionUtils.isNotEmpty(collect) && !existMonthlyAnalysis.get()) {
				this.getView().setEnable(true, index, new String[] { "indexrollup" });
			}
		}
	}

	/**
	 * 混合分析场景下，维度分录中存在类型为期间且来源为分析期间的维度时，显示合计指标
	 */
	private void setIndexRollUpVisible() {
		// 当前选择的指标分析场景为混合分析的
		Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);
		// Only mixed mode manages the column: it is hidden first and shown only when a dimension
		// row has type "1" (the period mark from updateDimEntry) and a source entity of
		// iba_analysisperiod; single mode leaves visibility unchanged.
		if (mulAspect != null && mulAspect == true) {
			this.getView().setVisible(false, new String[] { "indexrollup" });
			DynamicObjectCollection dimentryColl = getModel().getEntryEntity(ENTRY_DIM);
			if (CollectionUtils.isNotEmpty(dimentryColl)) {
				// Rows with a dimension and a type are mapped from dimension id to type; the first
				// matching entry shows the column and re-evaluates per-row editability.
				Map<Long, String> dimIdTypeMap = dimentryColl.stream().filter(Objects::nonNull)
						.filter(dy -> Objects.nonNull(dy.getDynamicObject(FIELD_DIMENSION)))
						.filter(dy -> {
							DynamicObject dimObj = dy.getDynamicObject(FIELD_DIMENSION);
							if (Objects.nonNull(dimObj) && Objects.nonNull(dimObj.getLong("id"))) {
								return true;
							}
							return false;
						})
						.filter(dy -> Objects.nonNull(dy.getString(FIELD_DIMNESSTYPE))).collect(
								Collectors.toMap(dy -> dy.getDynamicObject(FIELD_DIMENSION).getLong("id"),
										dy -> dy.getString(FIELD_DIMNESSTYPE)));
				for (Map.Entry<Long, String> entry : dimIdTypeMap.entrySet()) {
					Long dimensionId = entry.getKey();
					String dimensionType = entry.getValue();
					Dimension dimension = new Dimension(dimensionId);
					if ("1".equals(dimensionType) && "iba_analysisperiod".equals(dimension.getSrcEntityNum())) {
						this.getView().setVisible(true, new String[] { "indexrollup" });
						this.setRollUpEnable();
						break;
					}
				}
			}
		}
	}
}
