/*
 * Collects static helpers used by this module's form plugins: trimming filter column metadata to
 * what an index source model supports, showing exceptions as notifications, putting a property
 * back to its value before a change, and opening the value dialog that suits a dimension's type.
 * Every dialog opened here registers the close callback id "actionid_set_value_by_dialog", so the
 * calling plugin receives the chosen value under that one id whichever dialog was shown. The two
 * id sets are filled once at class load and are only read afterwards.
 */
package kd.macc.iba.bservice.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.dto.ChangeDataDTO;
import kd.macc.iba.faf.dto.TagTextFiledData;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.util.BaseDataUtil;

public class ViewHelper {

	/**
	 * Ids of compare types that clearSomeCpOption removes from every column kept by
	 * clipFilterColumns.
	 */
	private static final Set<String> excludeSet = new HashSet<>();
	/**
	 * Ids of compare types removed by clearSomeCpOption2, which clipFilterColumns applies only to
	 * dimension fields and dotted field names.
	 */
	private static final Set<String> excludeSet2 = new HashSet<>();
	private static final Log logger = LogFactory.getLog(ViewHelper.class);

	static {
		excludeSet.add("-1");
		excludeSet.add("-2");
		excludeSet.add("-3");
		excludeSet.add("-4");
		excludeSet.add("-5");
		excludeSet.add("-6");
		excludeSet.add("103");
		excludeSet.add("104");
		
		excludeSet2.add("21");
		excludeSet2.add("36");
		excludeSet2.add("19");
		excludeSet2.add("65");
	}

	/**
	 * 全局拦截
	 * 
	 * @param fc
	 */
	public static void clearSomeCpOption(Map<String, Object> fc) {
		// The "compareTypes" entry is edited in place, so it must be a mutable list; a missing
		// entry leaves the column unchanged.
		List<CompareTypeDto> list = FAFUtils.cast(fc.get("compareTypes"));
		if (list != null) {
			list.removeIf(dto -> excludeSet.contains(dto.getId()));
		}
	}
	
	/**
	 * 剔除包含 / 不包含等比较符
	 * @param fc
	 */
	public static void clearSomeCpOption2(Map<String, Object> fc) {
		List<CompareTypeDto> list = FAFUtils.cast(fc.get("compareTypes"));
		if (list != null) {
			list.removeIf(dto -> excludeSet2.contains(dto.getId()));
		}
	}

	/**
	 * 剔除不包含在维度或计算度量中的字段
	 * @param model
	 * @param cols
	 * @return
	 */
	public static List<Map<String, Object>> clipFilterColumns(IndexSourceModel model,
			List<Map<String, Object>> cols) {
		// The allowed names are all dimension numbers plus calculated measure numbers only;
		// dimensionSet is kept apart because the last steps treat plain dimension fields
		// differently.
		List<Dimension> dimensions = model.getDimensions();
		Set<String> dimensionSet = dimensions.stream().map(BusinessDynamic::getNumber).collect(Collectors.toSet());
		Set<String> set = new HashSet<>(dimensionSet);
		List<Measure> measures = model.getMeasures();
		for (Measure measure : measures) {
			if (measure.isCalc()) {
				set.add(measure.getNumber());
			}
		}
		// Each column needs a non-null "fieldName", and a dotted name is judged by its part before
		// the first dot: with dimension "org" and calculated measure "amt", "org.name" and "amt"
		// stay and a plain measure "qty" goes. This step changes the caller's list itself.
		cols.removeIf(fc -> {
			String fieldName = (String) fc.get("fieldName");
			if (fieldName.contains(".")) {
				return !set.contains(fieldName.substring(0, fieldName.indexOf(".")));
			}
			return !set.contains(fieldName);
		});
		// The result is a new list that also drops datetime columns, which therefore stay in the
		// caller's list but not in the result.
		return cols.stream().filter(fc -> {
			String fieldName = (String) fc.get("fieldName");
			if (fieldName.contains(".")) {
				return set.contains(fieldName.substring(0, fieldName.indexOf(".")));
			}
			return set.contains(fieldName);
		}).filter(fc -> {
			// 日期类型剔除
			return !"datetime".equals(fc.getOrDefault("type", ""));
		}).peek(fc -> {
			// 维度字段和引用主数据字段，不支持 包含 / 不包含
			String fieldName = (String) fc.get("fieldName");
			// The peek steps change the column maps themselves: "org.name" and "org" lose both id
			// sets, while "amt" loses only excludeSet.
			if (fieldName.contains(".") || dimensionSet.contains(fieldName)) {
				clearSomeCpOption2(fc);
			}
		}).peek(ViewHelper::clearSomeCpOption).collect(Collectors.toList());
	}

	/**
	 * 显示错误信息
	 * 
	 * @param view
	 * @param desc
	 * @param ex
	 */
	public static void showNotification(IFormView view, String desc, Exception ex) {
		// Only a KDBizException with error code "ErrorNotification" is shown as an error; any
		// other KDBizException, including one with no code, is shown as a tip, and every other
		// exception as an error. The exception is logged in every case.
		if (ex instanceof KDBizException) {
			ErrorCode errorCode = ((KDBizException) ex).getErrorCode();
			if (errorCode != null && "ErrorNotification".equals(errorCode.getCode())) {
				view.showErrorNotification(FAFUtils.endStopSymbol(desc, ex));
			} else {
				view.showTipNotification(FAFUtils.endStopSymbol(desc, ex));
			}
		} else {
			view.showErrorNotification(FAFUtils.endStopSymbol(desc, ex));
		}
		logger.error("faf.exception: ", ex);
	}

	/**
	 * showTip
	 * 
	 * @param view
	 * @param ex
	 */
	public static void showTip(IFormView view, Exception ex) {
		showNotification(view, "", ex);
	}

	/**
	 * restore data
	 * 
	 * @param view
	 * @param dto
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void resetToOldValue(IFormView view, ChangeDataDTO dto) {
		IDataModel model = view.getModel();
		model.beginInit();
		model.setDataChanged(false);
		Object oldValue = dto.getOldValue();
		// The old value has three shapes: a map is reduced to its "id"; a list of maps each
		// holding an "fbasedataid" map becomes an array of those ids, so
		// [{fbasedataid:{id:5}},{fbasedataid:{id:7}}] becomes [5, 7]; anything else is written
		// back as it is.
		if (oldValue instanceof Map) {
			model.setValue(dto.getPropName(), ((Map<String, Object>)oldValue).get("id"));
		} else if (oldValue instanceof List) {
			Object[] array = ((List) oldValue).stream()
					.map(o -> ((Map<String, Object>) ((Map<String, Object>) o).get("fbasedataid")).get("id"))
					.toArray();
			model.setValue(dto.getPropName(), array);
		} else {
			model.setValue(dto.getPropName(), oldValue);
		}
		model.endInit();
		view.updateView(dto.getPropName());
	}

	/**
	 * Base-data dimensions open a list picker of their base entity, seeded with data's current
	 * value and narrowed by the dimension's own filter when it has one. Date, enumeration and
	 * other dimensions open a modal form through openBy, and any other type throws KDBizException.
	 */
	public static void showDimensionF7(AbstractFormPlugin plugin, Object pkvalue, TagTextFiledData data) {
		Dimension dimension = Dimension.create(pkvalue);
		FAFDimensionTypeEnum dimensiontype = dimension.getDimensiontype();
		if (dimensiontype.isDataBaseType()) {
			String baseEntityNumber = dimension.getBaseEntityNumber();
			ListShowParameter lsp;
			lsp = BaseDataUtil.createF7ShowParameter(baseEntityNumber, true, data.getValue());
			QFilter qFilter = dimension.getOriginQFilter(true);
			if (qFilter != null) {
				lsp.getListFilterParameter().getQFilters().add(qFilter);
			}
			lsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
			plugin.getView().showForm(lsp);
		} else if (FAFDimensionTypeEnum.DATE.eq(dimensiontype)) {
			data.setCaption(dimension.getName());
			openBy(plugin, "iba_daterangedialog", data);
		} else if (FAFDimensionTypeEnum.DENUMS.eq(dimensiontype)) {
			data.setCaption(dimension.getName());
			// The enumeration dialog gets the dimension's combo items as a Base64 string under
			// "items".
			data.getParams().put("items", SerializationUtils.serializeToBase64(dimension.getComboItems()));
			openBy(plugin, "iba_mulcombodialog", data);
		} else if (FAFDimensionTypeEnum.OTHER.eq(dimensiontype)) {
			data.setCaption(dimension.getName());
			openBy(plugin, "iba_textdialog", data);
		} else {
			throw new KDBizException("not support this dimension type.");
		}
	}

	/**
	 * Passes the whole TagTextFiledData as JSON in "TagTextFiledData_json". Failures are shown,
	 * not thrown: a status string that is not an OperationStatus name makes valueOf throw
	 * IllegalArgumentException, which appears as an error notification.
	 */
	public static void openBy(AbstractFormPlugin plugin, String formid, TagTextFiledData data) {
		try {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCaption(data.getCaption());
			fsp.setFormId(formid);
			fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
			fsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
			fsp.setStatus(OperationStatus.valueOf(data.getStatus()));
			plugin.getView().showForm(fsp);
		} catch (Exception ex) {
			ViewHelper.showNotification(plugin.getView(), "", ex);
		}
	}

}
