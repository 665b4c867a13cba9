/*
 * Builds the rows and columns of the data query drill-down report. Both query and getColumns call
 * init, which fills the cached DTO and ModelReportColumn from the filter only on the first call,
 * so later calls on the same instance reuse them. query unions the summary row with the detail
 * rows that match it, groups the result by the model's dimension numbers and fills null ordinary
 * measures with zero. getColumns adds the hidden id and source columns, keeps the two status
 * columns from the designer, then appends the dimension and measure columns.
 */
package kd.macc.iba.system.dataquery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.dataquery.ModelDataTracer;
import kd.macc.iba.faf.dataquery.dto.FAFDataQueryDetailDTO;
import kd.macc.iba.faf.dataquery.func.DataQueryDetailGroupFunction;
import kd.macc.iba.faf.dataquery.func.MeasureNullToZeroMapFunction;
import kd.macc.iba.faf.enums.DataRangeEnum;
import kd.macc.iba.faf.enums.DataStatusEnum;
import kd.macc.iba.faf.model.anamodel.Measure;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;
import kd.macc.iba.util.ReportColumnHelper;

public class IBADataQueryDetailListPlugin extends AbstractReportListDataPlugin {

	/**
	 * Both fields are cached per plugin instance by init and shared by the query and column code.
	 */
	private ModelReportColumn modelReportColumn;
	private FAFDataQueryDetailDTO queryDetailDTO;

	private void init(ReportQueryParam reportQueryParam) {
		FilterInfo paramFilter = reportQueryParam.getFilter();

		// Runs only while a field is null; changed filter values are not re-read afterwards.
		if (modelReportColumn == null || queryDetailDTO == null) {
			// 模型id
			long modelId = paramFilter.getLong("analysis_model");

			queryDetailDTO = new FAFDataQueryDetailDTO();
			queryDetailDTO.setModelId(modelId);
			queryDetailDTO.setSummaryId(paramFilter.getLong("summaryid"));
			queryDetailDTO.setSubExecLogId(paramFilter.getLong("subexeclogid"));
			queryDetailDTO.setShowNumber(paramFilter.getBoolean("shownumber"));
			queryDetailDTO.setDataRange(paramFilter.getString("datarange"));
			// A raw cast of the detailids item; a null or empty list means queryDetailData adds no
			// id restriction.
			queryDetailDTO.setDetailIds((List) paramFilter.getValue("detailids"));

			modelReportColumn = ModelReportColumn.create(modelId);
		}
	}

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {
		try {
			init(reportQueryParam);
			return queryData();
		} catch (KDBizException e) {
			// Only KDBizException is routed through the helper; other exceptions propagate, since
			// the method declares Throwable.
			PluginExceptionHelper.throwKDBizException(e);
			return null;
		}
	}

	private DataSet queryData() {
		List<String> commonSelectFields = buildCommonSelectFields(queryDetailDTO.isShowNumber());
		// 汇总数据
		DataSet summaryDataSet = querySummaryData(commonSelectFields);
		// 明细数据
		DataSet detailDataSet = queryDetailData(commonSelectFields);
		// A union needs the same columns in the same order, which is why the summary select
		// appends placeholders in the same order as the detail select.
		DataSet dataSet = summaryDataSet.union(detailDataSet);

		// 根据维度分组
		String[] groupFields = modelReportColumn.getAnalysisModelDimension().getDimensionNumberList()
				.toArray(new String[0]);
		// The summary row and its details share dimension values, so each group collects one
		// summary and its details.
		dataSet = dataSet.groupBy(groupFields)
				.reduceGroup(new DataQueryDetailGroupFunction(dataSet.getRowMeta(),
						modelReportColumn.getAnalysisModelMeasure()));
		// 度量空值填充为0
		dataSet = dataSet.map(new MeasureNullToZeroMapFunction(dataSet.getRowMeta(),
				modelReportColumn.getAnalysisModelMeasure().getOrdMeasureNumberList()));

		return dataSet;
	}

	/**
	 * 构建公共select字段
	 */
	private List<String> buildCommonSelectFields(boolean showDimNumber) {
		List<String> fields = new ArrayList<>(16);
		fields.add("id");
		fields.add("collectstatus");
		fields.add("datastatus");
		fields.addAll(modelReportColumn.buildSelectDimFields(showDimNumber));
		fields.addAll(modelReportColumn.buildSelectMeaFields(true));
		return fields;
	}

	/**
	 * 查询汇总数据，汇总数据查询时，不查询源单和logid字段
	 */
	private DataSet querySummaryData(List<String> commonSelectFields) {
		Long summaryId = queryDetailDTO.getSummaryId();

		String summaryEntityNumber = modelReportColumn.getModelBusinessDynamic().getTableNumber();
		// Looks up a single row by the summary id in the main table, not in the detail table.
		QFilter summaryQFilter = new QFilter("id", "=", summaryId);

		List<String> summarySelectFields = new ArrayList<>(commonSelectFields.size());
		summarySelectFields.addAll(commonSelectFields);
		// Literal values stand in for the source and log fields, which gives the ' ' and 0 that
		// onDataStatusClick treats as "no source".
		summarySelectFields.add("' ' as sourceformid");
		summarySelectFields.add("0 as sourcebillid");
		summarySelectFields.add("0 as subexeclogid");
		String selectFields = String.join(",", summarySelectFields);
		return QueryServiceHelper.queryDataSet("FAFDataQueryDetailListPlugin_summary", summaryEntityNumber,
				selectFields, summaryQFilter.toArray(), null);
	}

	/**
	 * 查询明细数据，基于汇总数据找到其所属分组的所有明细数据合并
	 */
	private DataSet queryDetailData(List<String> commonSelectFields) {
		List<Long> detailIds = queryDetailDTO.getDetailIds();
		Long summaryId = queryDetailDTO.getSummaryId();
		String dataRange = queryDetailDTO.getDataRange();

		String detailEntityNumber = modelReportColumn.getModelBusinessDynamic().getTableNumber_d();
		ModelDataTracer modelDataTracer = ModelDataTracer.create(modelReportColumn.getAnalysisModel());

		// 汇总数据维度
		QFilter[] detailQFilters = modelDataTracer.buildSummaryDimQFilter(summaryId);
		if (detailQFilters == null) {
			detailQFilters = new QFilter[] { QFilter.of("1=0") };
		}

		// 仅源数据
		if (DataRangeEnum.SOURCE.getCode().equals(dataRange)) {
			// Long.parseLong requires the SOURCE code to be numeric, because the column is
			// compared as a number.
			QFilter dataStatusQFilter = new QFilter("datastatus", "=",
					Long.parseLong(DataStatusEnum.SOURCE.getCode()));
			detailQFilters = (QFilter[]) ArrayUtils.add(detailQFilters, dataStatusQFilter);
		}
		// 只看截至到某一次采集的数据,采集日志id小于设定的某一次采集的id
		long subExecLogId = queryDetailDTO.getSubExecLogId();
		if (subExecLogId > 0) {
			// Example: with 500, rows with log ids 499, null or 0 are kept, while 500 and above
			// are dropped.
			QFilter subExecLogQFilter = new QFilter("subexeclogid", "<", subExecLogId)
					.or(new QFilter("subexeclogid", "is null", null)).or("subexeclogid", "=", 0);
			detailQFilters = (QFilter[]) ArrayUtils.add(detailQFilters, subExecLogQFilter);
		}
		if (!CollectionUtils.isEmpty(detailIds)) {
			// Each added array element narrows the result further, here to the ids passed in.
			QFilter idsQFilter = new QFilter("id", "in", detailIds);
			detailQFilters = (QFilter[]) ArrayUtils.add(detailQFilters, idsQFilter);
		}

		List<String> detailSelectFields = new ArrayList<>(commonSelectFields.size());
		detailSelectFields.addAll(commonSelectFields);
		detailSelectFields.add("sourceformid");
		detailSelectFields.add("sourcebillid");
		detailSelectFields.add("subexeclogid");
		String selectFields = String.join(",", detailSelectFields);
		// 排序字段为采集的logid
		String orderBy = String.format("%s desc", "subexeclogid");
		return QueryServiceHelper.queryDataSet("FAFDataQueryDetailListPlugin_detail", detailEntityNumber, selectFields,
				detailQFilters, orderBy);
	}

	/**
	 * 返回列字段
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		List<AbstractReportColumn> allColumns = new ArrayList<>(16);
		try {
			// Uses getQueryParam, so columns can be built before query has run.
			init(this.getQueryParam());
			// These carry the id and source values that onDataStatusClick reads from the clicked
			// row.
			allColumns.add(ReportColumnHelper.createTextColumn("id", "id", false, true));
			allColumns.add(ReportColumnHelper.createTextColumn("sourceformid", "sourceformid", false, true));
			allColumns.add(ReportColumnHelper.createTextColumn("sourcebillid", "sourcebillid", false, true));
			allColumns.add(ReportColumnHelper.createTextColumn("subexeclogid", "subexeclogid", false, true));

			Set<String> fixedColumnNum = new HashSet<>(4);
			fixedColumnNum.add("collectstatus");
			fixedColumnNum.add("datastatus");
			// Of the designer-defined columns, only collectstatus and datastatus are kept.
			for (AbstractReportColumn column : columns) {
				if (column instanceof ReportColumn) {
					ReportColumn reportColumn = (ReportColumn) column;
					String columnFieldKey = reportColumn.getFieldKey();
					if (fixedColumnNum.contains(columnFieldKey)) {
						allColumns.add(column);
					}
				}
			}
			allColumns.addAll(modelReportColumn.createDimensionColumn(queryDetailDTO.isShowNumber(), true));
			// Only ordinary measures are shown, matching the null-to-zero mapping in queryData.
			allColumns.addAll(modelReportColumn.createMeasureColumn(Measure::isOrdMeasure, false, true));
		} catch (Exception e) {
			// After a failure, super.getColumns still receives whatever columns were added before
			// it.
			PluginExceptionHelper.throwKDBizException(e);
		}

		return super.getColumns(allColumns);
	}

}
