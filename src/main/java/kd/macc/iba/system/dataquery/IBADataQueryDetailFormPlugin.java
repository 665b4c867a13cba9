/*
 * Drives a report form that shows one summary row of an analysis model together with the detail
 * rows behind it. The static showForm opens the form and passes the model id, summary id,
 * collection log id, show-number flag and data range as custom parameters. verifyQuery copies
 * these into the report filter that the list data plugin reads. afterBindData starts the search as
 * soon as the form is bound, and processRowData blanks the data status of summary rows. Clicking
 * the data status of a detail row marked SOURCE opens its source bill read-only in a new tab,
 * unless the source form id is one of the hidden ones.
 */
package kd.macc.iba.system.dataquery;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.dataquery.dto.FAFDataQueryDetailDTO;
import kd.macc.iba.faf.designer.enums.DataBaseType;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.enums.DataStatusEnum;
import kd.macc.iba.faf.enums.FAFCollectStatusEnum;
import kd.macc.iba.faf.model.anamodel.TableNotCreatedException;
import kd.macc.iba.faf.qfilter.EntityTypeWrapper;
import kd.macc.iba.faf.util.NumberUtils;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;

import org.apache.commons.lang3.BooleanUtils;
import org.jetbrains.annotations.NotNull;

public class IBADataQueryDetailFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
	/**
	 * showForm opens this form key, so the plugin only takes effect on the form bound to it.
	 */
	public final static String FORMID = "iba_data_query_d";
	private static final String CALLBACK_SELECT_MEASURE = "callback_select_measure";

	private static final String DATA_REVIEW_MODEL_ID = "data_review_model_id";
	private static final String DATA_REVIEW_SUMMARY_ID = "data_review_summary_id";

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		// Registering here routes clicks in the "reportlistap" grid to hyperLinkClick; the form
		// must contain a control with that key.
		ReportList reportList = getControl("reportlistap");
		reportList.addHyperClickListener(this);
	}

	@Override
	public void afterBindData(EventObject evt) {
		try {
			ReportFilter reportFilter = getControl("reportfilterap");
			// Starts the query without a manual search; any failure is shown as a tip instead of
			// being thrown out of the binding event.
			reportFilter.search();
		} catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, getView());
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		IReportView view = getView();
		FormShowParameter fsp = view.getFormShowParameter();
		try {
			// The cast requires a Long, as put by showForm; any other type raises
			// ClassCastException, which the catch below turns into a tip and a false result that
			// cancels the query.
			Long analysisModelId = (Long) fsp.getCustomParam("analysis_model");
			if (analysisModelId == null || analysisModelId == 0) {
				view.showTipNotification("analysisModelId is null");
				return false;
			}
			Long summaryId = (Long) fsp.getCustomParam("summaryid");
			if (summaryId == null || summaryId == 0) {
				view.showTipNotification("summaryId is null");
				return false;
			}
			// These keys must match the ones IBADataQueryDetailListPlugin.init reads; parameters
			// other than the model id and summary id are passed through unchecked, including
			// absent ones.
			FilterInfo filterInfo = new FilterInfo();
			filterInfo.addFilterItem("analysis_model", analysisModelId);
			filterInfo.addFilterItem("summaryid", fsp.getCustomParam("summaryid"));
			filterInfo.addFilterItem("subexeclogid", fsp.getCustomParam("subexeclogid"));
			filterInfo.addFilterItem("shownumber", fsp.getCustomParam("shownumber"));
			filterInfo.addFilterItem("datarange", fsp.getCustomParam("datarange"));
			filterInfo.addFilterItem("detailids", fsp.getCustomParam("detailids"));
			queryParam.setFilter(filterInfo);
		} catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, view);
			return false;
		}
		return true;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent clickEvent) {
		String fieldName = clickEvent.getFieldName();
		try {
			DynamicObject rowData = clickEvent.getRowData();
			// Only the datastatus column reacts to clicks; links in other columns are ignored.
			if ("datastatus".equals(fieldName)) {
				onDataStatusClick(rowData);
			}
		} catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, getView());
		}
	}

	// 联查源数据时隐藏的源单类型ID
	private static final Set<String> hideSourceFormIdSet = new HashSet<>();

	static {
		// Source form ids in this set are refused by openDetailSourceForm with the "not supported"
		// tip instead of being opened.
		hideSourceFormIdSet.add("gl_balance");
		hideSourceFormIdSet.add("bcm");
		hideSourceFormIdSet.add("epm");
	}

	private void onDataStatusClick(DynamicObject rowData) {
		// 非明细数据，不联查明细
		String collectstatus = rowData.getString("collectstatus");
		// Only rows whose collectstatus equals the DETAIL code can be drilled into; summary rows
		// return silently.
		if (!FAFCollectStatusEnum.DETAIL.getCodeString().equals(collectstatus)) {
			return;
		}
		String dataStatus = rowData.getString("datastatus");
		// Summary rows reach here with an empty status because processRowData blanks it, so they
		// also stop here.
		if (StringUtils.isEmpty(dataStatus)) {
			return;
		}

		IReportView view = getView();
		FormShowParameter fsp = view.getFormShowParameter();
		long modelId = NumberUtils.nullToLongZero(fsp.getCustomParam("analysis_model"));
		long detailId = rowData.getLong("id");
		boolean showNumberBoolean = BooleanUtils.toBoolean((Boolean) fsp.getCustomParam("shownumber"));
		// getEnum maps the stored status string; only SOURCE leads to an action, and any other
		// status does nothing.
		DataStatusEnum dataStatusEnum = DataStatusEnum.getEnum(dataStatus);
		// 联查源数据
		if (DataStatusEnum.SOURCE == dataStatusEnum) {
			// Detail rows carry real source values, while the summary query fills these with ' '
			// and 0.
			String sourceFormId = rowData.getString("sourceformid");
			long sourceBillId = rowData.getLong("sourcebillid");
			openDetailSourceForm(sourceFormId, sourceBillId);
		}
	}

	/**
	 * 列表数据的加工函数，汇总数据不显示数据状态
	 */
	public void processRowData(String gridPK, DynamicObjectCollection rowDataCol, ReportQueryParam queryParam) {
		try {
			for (DynamicObject rowData : rowDataCol) {
				// The same collectstatus is compared as a long here but as a string in
				// onDataStatusClick, so both code forms of the enum must stay consistent.
				long collectStatus = rowData.getLong("collectstatus");
				if (collectStatus == FAFCollectStatusEnum.COLLECT.getLongCode()) {
					// 汇总数据不显示数据状态
					rowData.set("datastatus", "");
				}
			}
		} catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, getView());
		}
	}

	private void openDetailSourceForm(String sourceFormId, long sourceBillId) {
		// All three conditions must hold. For example, "gl_balance", or any form id with
		// sourcebillid 0, falls to the else branch and shows the unsupported tip.
		if (StringUtils.isNotEmpty(sourceFormId) && !hideSourceFormIdSet.contains(sourceFormId)
				&& sourceBillId != 0) {
			EntityTypeWrapper entityTypeWrapper = new EntityTypeWrapper(sourceFormId);
			// Checks both that the entity metadata is valid and that a row with this id still
			// exists before opening, so a deleted bill gives a tip rather than an error on open.
			if (!entityTypeWrapper.isEntityTypeValid()
					|| !QueryServiceHelper.exists(sourceFormId, new QFilter("id", "=", sourceBillId).toArray())) {
				getView().showTipNotification(ResManager.loadKDString("源数据已在系统中不存在，无法追溯。", "IBADataQueryDetailFormPlugin_0",
						"macc-iba-formplugin", new Object[0]));
				return;
			}
			long detailSourceModelId = 0L;
			if (detailSourceModelId == 0) {
				// Opens the source bill in view status on a new main tab.
				BillShowParameter parameter = new BillShowParameter();
				parameter.setPkId(sourceBillId);
				parameter.setFormId(sourceFormId);
				parameter.setStatus(OperationStatus.VIEW);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				getView().showForm(parameter);
			}

		} else {
			getView().showTipNotification(ResManager.loadKDString("合并、预算、科目余额表和补录数据类型的源数据不支持数据追溯。",
					"IBADataQueryDetailFormPlugin_1", "macc-iba-formplugin", new Object[0]));
		}

	}

	/**
	 * 通过formid找模型id
	 */
	private long findAnalysisModelByFormId(String formId) {
		// Returns 0 for an empty form id or one without the "pa_dyn"/"pa_dym" prefix, and throws
		// TableNotCreatedException when the entity type is invalid.
		long defaultModelId = 0L;
		if (StringUtils.isEmpty(formId)) {
			return defaultModelId;
		}
		if (!formId.startsWith("pa_dyn")
				&& !formId.startsWith("pa_dym")) {
			return defaultModelId;
		}
		EntityTypeWrapper entityTypeWrapper = new EntityTypeWrapper(formId);
		if (!entityTypeWrapper.isEntityTypeValid()) {
			throw new TableNotCreatedException();
		}
		// Only the first "pa_" is stripped, so "pa_dynx" becomes "dynx".
		String tablenumber = formId.replaceFirst("pa_", "");
		List<QFilter> qFilters = new ArrayList<>(8);
		qFilters.add(new QFilter("version", "=", "1"));
		// Version "1" must match, together with either tablenumber on the default database type
		// (or a blank type) or tablenumberck on ClickHouse; queryOne yields the first match, and
		// no match gives 0.
		QFilter pgTableQFilter = new QFilter("tablenumber", "=", tablenumber)
				.and(new QFilter("databasetype", "=", DataBaseType.DEFAULT.getCode())
						.or("databasetype", "=", " "));
		QFilter ckTableQFilter = new QFilter("tablenumberck", "=", tablenumber).and(
				new QFilter("databasetype", "=", DataBaseType.ClickHouse.getCode()));
		qFilters.add(pgTableQFilter.or(ckTableQFilter));

		DynamicObject analysisModel = QueryServiceHelper.queryOne("iba_analysismodel", "id",
				qFilters.toArray(new QFilter[0]));
		if (analysisModel != null) {
			return analysisModel.getLong("id");
		}
		return defaultModelId;

	}

	private void openAmortizeForm(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId,
			@NotNull Long dataId) {
		// Follows a chain from the detail row id to its subexeclogid, then to the log row's bizid,
		// and opens pa_amortizeperiod for that id; a miss at either lookup throws KDBizException.
		String logDetailParentEntity = "pa_amortizeexeclog";
		ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(analysisModelId);
		String detailEntityNumber = modelBusinessDynamic.getTableNumber_d();
		DynamicObject detailData = QueryServiceHelper.queryOne(detailEntityNumber, "subexeclogid",
				new QFilter[] { new QFilter("id", "=", dataId) });
		Long ad_pk = null;
		if (detailData != null) {
			DynamicObject subLog = QueryServiceHelper.queryOne(logDetailParentEntity, "bizid",
					new QFilter[] { new QFilter("id", "=", detailData.get("subexeclogid")) });
			if (subLog != null) {
				ad_pk = subLog.getLong("bizid");
				BillShowParameter formShowParameter = new BillShowParameter();
				formShowParameter.setPkId(ad_pk);
				formShowParameter.setFormId("pa_amortizeperiod");
				formShowParameter.setStatus(OperationStatus.VIEW);
				formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				abstractFormPlugin.getView().showForm(formShowParameter);
			} else {
				throw new KDBizException(ResManager.loadKDString("摊销日志中找不到相关摊销单据。", "IBADataQueryDetailFormPlugin_2",
						"macc-iba-formplugin", new Object[0]));
			}
		} else {
			throw new KDBizException("detail data not exist");
		}

	}

	/**
	 * 打开数据追溯明细表单
	 *
	 * @param sourceFormPlugin
	 *            原表单plugin
	 * @param queryDetailDTO
	 *            查看明细参数
	 */
	public static void showForm(AbstractFormPlugin sourceFormPlugin, FAFDataQueryDetailDTO queryDetailDTO) {
		// Unlike verifyQuery, invalid input throws here instead of showing a tip; a zero model id
		// or summary id counts as invalid.
		if (sourceFormPlugin == null || queryDetailDTO == null || queryDetailDTO.getModelId() == 0 || queryDetailDTO.getSummaryId() == 0) {
			throw new KDBizException("show form params is invalid");
		}

		ReportShowParameter parameter = new ReportShowParameter();
		Map<String, Object> customParams = parameter.getCustomParams();
		customParams.put("analysis_model", queryDetailDTO.getModelId());
		customParams.put("summaryid", queryDetailDTO.getSummaryId());
		// No detailids entry is put here, so forms opened this way do not narrow detail rows by
		// id.
		customParams.put("subexeclogid", queryDetailDTO.getSubExecLogId());
		customParams.put("shownumber", queryDetailDTO.isShowNumber());
		customParams.put("datarange", queryDetailDTO.getDataRange());
		parameter.setFormId(IBADataQueryDetailFormPlugin.FORMID);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		sourceFormPlugin.getView().showForm(parameter);
	}
}
