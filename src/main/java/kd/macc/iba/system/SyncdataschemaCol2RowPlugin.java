/*
 * Runs the modal dialog that edits the column-to-row mapping parameter of a data scheme sync
 * configuration. The caller's TagTextFiledData is serialized into the dialog. The dialog builds
 * its entry grid dynamically: a required measure combo built from matchMeasureFields, and a
 * required dimension field built from the dimension record. Existing JSON in the data's value is
 * reloaded into the grid. On OK the grid is validated, serialized back into the same JSON shape,
 * and returned to the parent through the close callback.
 */
package kd.macc.iba.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.dialog.SetValueAbstractDialogPlugin;
import kd.macc.iba.faf.bservice.meta.DimensionDynamicField;
import kd.macc.iba.faf.bservice.meta.DynamicEntryApBuilder;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.dto.TagTextFiledData;
import kd.macc.iba.faf.enums.SelectTypeEnum;

/**
 * 数据方案同步配置-自定义参数-列转行
 *
 */
public class SyncdataschemaCol2RowPlugin extends SetValueAbstractDialogPlugin {

	/** 表单标识 */
	private static final String FORMID = "iba_syncdataschemacol2row";

	/** 分录标识 */
	private static final String ENTRY_ENTITY = "entryentity";

	/** 分录动态属性创建器 */
	private DynamicEntryApBuilder entryApBuilder;

	/**
	 * 打开对话框
	 */
	public static void openBy(final AbstractFormPlugin plugin, final TagTextFiledData data) {
		// Any failure while building or showing the form is reported to the calling view instead
		// of being thrown.
		try {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId(FORMID);
			fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
			// The caller's plugin receives the edited data under this action id once the dialog
			// returns it.
			fsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
			// The status string in data must name an OperationStatus constant, otherwise valueOf
			// throws and the notification below is shown.
			fsp.setStatus(OperationStatus.valueOf(data.getStatus()));
			plugin.getView().showForm(fsp);
		} catch (Exception ex) {
			ViewHelper.showNotification(plugin.getView(), "", ex);
		}

	}

	/**
	 * 创建分录动态属性创建器
	 */
	private DynamicEntryApBuilder createDynamicEntryApBuilder() {
		// The builder is created once and cached, because initialize, getEntityType,
		// afterCreateNewData and btnOk must all see the same dynamic fields and row metadata.
		if (this.entryApBuilder == null) {
			this.entryApBuilder = new DynamicEntryApBuilder(this.getView(), ENTRY_ENTITY);
			TagTextFiledData data = this.getTagTextFiledData();

			@SuppressWarnings({ "unchecked" })
			Map<String, String> measureFieldsMap = FAFUtils.cast(data.getParams().get("matchMeasureFields"));
			if (measureFieldsMap != null) {
				List<ComboItem> list = new ArrayList<>(measureFieldsMap.size());
				Set<Map.Entry<String, String>> entries = measureFieldsMap.entrySet();
				// Items are numbered in the map's iteration order. Each item is captioned by the
				// map value and carries the map key.
				int i = 0;
				for (Map.Entry<String, String> entry : entries) {
					list.add(new ComboItem(i++, new LocaleString(entry.getValue()), entry.getKey()));
				}
				entryApBuilder.addComboField("measurefield", new LocaleString(SelectTypeEnum.MEASUREFIELD.getText()),list)
						.getField().setMustInput(true);

				// When no dimension parameter is present, 0L is used as the primary key for the
				// cache lookup.
				Object dimensionPk = data.getParams().getOrDefault("dimension", 0L);
				// 多值维度列,从缓存中获取数据样式
				DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionPk,"iba_dimension");
				DimensionDynamicField dynamicField = new DimensionDynamicField(dimension);
				// The dimension field is added only when measure fields exist, because it sits
				// inside the same null check.
				entryApBuilder.addField(dynamicField).getField().setMustInput(true);

			}
		}
		return this.entryApBuilder;
	}

	/**
	 * 初始化事件
	 */
	@Override
	public void initialize() {
		super.initialize();
		this.createDynamicEntryApBuilder().initialize();
	}

	/**
	 * 加载数据实体类型事件,加载模型
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		this.createDynamicEntryApBuilder().getEntityType(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		try {
			this.createDynamicEntryApBuilder().afterCreateNewData();
			TagTextFiledData data = this.getTagTextFiledData();

			// 多值维度
			Object dimensionPk = data.getParams().getOrDefault("dimension", 0L);
			// The dimension is copied into the model so that btnOk can read its primary key back.
			this.getModel().setValue("dimension", dimensionPk);

			String value = data.getValue();

			if (StringUtils.isNotBlank(value)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> entryData = SerializationUtils.fromJsonString(value, Map.class);

				@SuppressWarnings({ "unchecked" })
				List<String> fieldNames = FAFUtils.cast(entryData.get("fieldNames"));

				@SuppressWarnings({ "unchecked" })
				List<List<Object>> list = FAFUtils.cast(entryData.get(ENTRY_ENTITY));

				TableValueSetter vs = new TableValueSetter(fieldNames.toArray(new String[0]));
				for (List<Object> objects : list) {
					vs.addRow(objects.toArray());
				}
				// Existing entry rows are cleared before the batch insert, so a reopened dialog
				// holds exactly the saved rows and no duplicates.
				if (vs.getCount() > 0) {
					this.getModel().deleteEntryData(ENTRY_ENTITY);
					((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(ENTRY_ENTITY,vs);
				}
				this.getView().updateView(ENTRY_ENTITY);

			}
		} catch (Exception ex) {
			ViewHelper.showNotification(this.getView(), "", ex);
		}

	}

	/**
	 * 字段改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// This only delegates to the base dialog, and no field changes are handled here.
		super.propertyChanged(e);
	}

	/**
	 * 返回对话框回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// This only delegates to the base dialog's callback handling.
		super.closedCallBack(closedCallBackEvent);
	}

	/**
	 * 确认事件
	 */
	@Override
	protected void btnOk() {
		TagTextFiledData data = this.getTagTextFiledData();

		Map<String, Object> map = new LinkedHashMap<>();

		DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
		map.put("dimension", dimension.getPkValue());

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		RowMeta rowMeta = this.createDynamicEntryApBuilder().getRowMeta();
		String[] fieldNames = rowMeta.getFieldNames();
		map.put("fieldNames", fieldNames);
		// The SQL type of each column is saved alongside its name, so the consumer can interpret
		// each row positionally.
		Object[] datatypes = Arrays.stream(rowMeta.getDataTypes()).map(DataType::getSqlType).toArray();
		map.put("fieldDataTypes", datatypes);

		List<Object[]> list = new ArrayList<>(entryEntity.size());
		Map<String, Integer> duplicate = new HashMap<>();
		for (int row = 0; row < entryEntity.size(); row++) {
			DynamicObject dynamicObject = entryEntity.get(row);
			Object[] objs = new Object[fieldNames.length];
			for (int i = 0; i < fieldNames.length; i++) {
				Object object = dynamicObject.get(fieldNames[i]);
				// Reference fields are stored by primary key and nulls as empty strings, so every
				// row array has one plain value per field name.
				if (object instanceof DynamicObject) {
					objs[i] = ((DynamicObject) object).getPkValue();
				} else if (object != null) {
					objs[i] = object;
				} else {
					objs[i] = "";
				}
			}
			// The warning below calls this column the data-source measure.
			String firstColumnValue = String.valueOf(objs[0]);// 多值都设计为按第一列唯一的值
			//空值不进行重复性检查
			if (!StringUtils.isEmpty(firstColumnValue)) {
				// duplicate maps each first-column value to its 1-based row. For example, if rows
				// 1 and 3 both hold the value amt, row 3 finds 1 and the warning names rows 1 and
				// 3, leaving the dialog open.
				if (duplicate.containsKey(firstColumnValue)) {
					this.getView()
							.showTipNotification(String
									.format(ResManager.loadKDString("映射值设置第%1$s行与第%2$s行的“数据源度量”重复，请修改后重试。",
											"SyncdataschemaCol2RowPlugin_0", "macc-iba-formplugin"), duplicate.get(firstColumnValue), row + 1));
					return;
				} else {
					// Rows with an empty first column are skipped entirely, so they are neither
					// checked nor saved.
					duplicate.put(firstColumnValue, row + 1);
					list.add(objs);
				}
			}
		}
		// The check is on duplicate rather than the grid size, so a grid containing only empty
		// rows still counts as unfilled.
		if (duplicate.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写“映射值设置”。", "SyncdataschemaCol2RowPlugin_1", "macc-iba-formplugin"));
			return;
		}
		map.put(ENTRY_ENTITY, list);

		data.setValue(SerializationUtils.toJsonString(map));
		data.setText(ResManager.loadKDString("已配置", "SyncdataschemaCol2RowPlugin_2", "macc-iba-formplugin"));

		// Returning the data before closing lets the caller's close callback receive the new JSON
		// value and its display text.
		this.getView().returnDataToParent(data);
		this.getView().close();
	}

}
