/*
 * Opens the index-model report in a new main tab for the value-tree scheme chosen on the form,
 * passing an event parameter that carries the org, analysis system, index model, period or date
 * range and a serialized filter. execute reloads the scheme and its index model from cache. It
 * stops with a null result when either is missing or when the model's table has not been created.
 * Only after these checks does buildPeriodFilter fill the period fields and the filter grid's
 * condition gain an equality row on index_pk.name. openIndexModel hands over the completed
 * parameter, so every setter must run before it.
 */
package kd.macc.iba.formplugin.valuetree.event;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.data.ModelBusinessDynamic;
import kd.macc.iba.data.indexmodel.IndexModelDimension;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.enums.IndexActionEnum;
import kd.macc.iba.helper.ModelTableHelper;
import kd.macc.iba.index.param.OpenIndexModelEventParam;
import kd.macc.iba.index.result.ActionEventResult;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * 打开指标模型事件
 */
public class OpenIndexModelEventAction extends EventAction<OpenIndexModelEventParam> {

	private static final Log logger = LogFactory.getLog(OpenIndexModelEventAction.class);

	public OpenIndexModelEventAction() {
		super(IndexActionEnum.OPEN_INDEX_MODEL);
	}

	@Override
	ActionEventResult execute(IFormView view, OpenIndexModelEventParam param) {
		IDataModel model = view.getModel();
		DynamicObject schema = (DynamicObject)model.getValue("valuetreeschema"); // 价值树方案
		// The scheme is reloaded by id from iba_valuetreeschema so that the nested indexmodel.id
		// and anasystem.id values read below come from the loaded record; a null load ends the
		// action with a null result, not a failure result.
		schema = BusinessDataServiceHelper.loadSingleFromCache(schema.getLong("id"), "iba_valuetreeschema");
		if (schema == null) {
			return null;
		}
		Long indexModelId = schema.getLong("indexmodel.id"); // 指标模型ID

		// 加载指标模型信息
		DynamicObject indexModel = BusinessDataServiceHelper.loadSingleFromCache(indexModelId, "iba_indexmodel");
		if (indexModel == null) {
			return null;
		}

		// 检查所引用的指标模型表是否已生成，未生成则不继续
		ModelBusinessDynamic modelBizDynamic = ModelBusinessDynamic.create(indexModel);
		// A missing table returns null rather than a failure, so no message is produced from here.
		if (!ModelTableHelper.isTableCreated(modelBizDynamic)) {
			return null;
		}
		// Only fills period or date fields on the parameter; nothing else depends on its order
		// relative to the setters below.
		buildPeriodFilter(model, new IndexModelDimension(indexModelId), param);

		param.setOrgId((Long)model.getValue("org_id"));
		param.setAnalysisSystemId(schema.getLong("anasystem.id")); // 指标分析系统ID
		param.setIndexModelId(indexModelId); // 指标模型ID

		FilterGrid filterGrid = (FilterGrid)view.getControl("filtergridap");
		// The grid's current condition is used as the base, so rows the user already entered are
		// kept and the index row is appended to them.
		FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
		FilterValue filterValue = new FilterValue();
		filterValue.setId(param.getId());
		filterValue.setValue(param.getName());
		// Equality row on index_pk.name whose single value pairs the parameter's id with its name,
		// narrowing the report to that one index.
		condition.addFilterRow(new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), "index_pk.name", "", "0", Collections.singletonList(filterValue)));
		param.setOriginFilterString(SerializationUtils.toJsonString(condition));// 传递至指标模型打开的报表的过滤方案
		openIndexModel(view, param);

		return ActionEventResult.success(null);
	}

	/**
	 * 构造期间参数
	 *
	 * @param model 模型
	 * @param dim 指标模型维度
	 * @param param 打开指标事件参数
	 */
	private void buildPeriodFilter(IDataModel model, IndexModelDimension dim, OpenIndexModelEventParam param) {
		// The field read depends on the period dimension's type; DATE reads a date range instead
		// of a period object.
		Dimension dimension = dim.getPeriodDim();
		DimensionTypeEnum type = dimension.getDimensionType();
		switch (type) {
			case DATABASE:
			case PERIOD:
			case ASSISTANTDATA:
				// Only a database-type dimension supplies a source entity; otherwise srcEntity
				// stays null, which picks paperiod below.
				String srcEntity = !type.isDataBaseType() ? null : dimension.getSrcEntityNum();
				// Example: source entity bd_period reads the period field and later sets field
				// number period; any other entity or null reads paperiod and sets period2.
				String fieldKey = "bd_period".equals(srcEntity) ? "period" : "paperiod";
				DynamicObject period = (DynamicObject) model.getValue(fieldKey);
				// An empty period field leaves both the period id and field number unset.
				if (period != null) {
					param.setPeriodId(period.getLong("id"));
					param.setPeriodFieldNumber("period".equals(fieldKey) ? "period" : "period2");
				}
				break;
			// Start and end dates are copied as they are, so either may be null.
			case DATE:
				param.setStartDate((Date) model.getValue("startdate"));
				param.setEndDate((Date) model.getValue("enddate"));
				break;
			// Any other dimension type sets no period or date values.
			default:
				break;
		}
	}

	/**
	 * 打开指标模型
	 * @param view 表单视图
	 * @param param 参数信息
	 */
	private void openIndexModel(IFormView view, OpenIndexModelEventParam param) {
		// 打开指标模型报表
		ReportShowParameter rsp = new ReportShowParameter();
		// The report iba_indexmodelrpt is opened as a linked query in a new main tab, with the
		// whole parameter object stored under the OpenIndexModelEventParam custom key.
		rsp.setFormId("iba_indexmodelrpt");
		rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		rsp.setLinkQuery(true);
		rsp.getCustomParams().put("OpenIndexModelEventParam", param);

		view.showForm(rsp);
	}

}
