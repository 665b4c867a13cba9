/*
 * Supplies the index query report: it builds the columns from an index model's column definitions
 * and queries that model's table view. The model is resolved lazily from the indexmodel filter
 * value and then cached. getReportColumns and getSelectFields walk the same column list in the
 * same order, so each column key lines up with a selected field. query takes its conditions either
 * from custom filters on a link query, or from the filter panel: org, the period filter chosen by
 * the model's period type, common filters and head filters.
 */
package kd.macc.iba.system.imodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ComboPropShowStyle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.RefProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.bservice.helper.ReportViewHelper;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.EntityProppertyFullPath;
import kd.macc.iba.faf.designer.enums.FieldLang;
import kd.macc.iba.faf.designer.meta.ColumnProp;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.IndexModelDimensionProp;
import kd.macc.iba.faf.fas.dto.FAFDateRange;
import kd.macc.iba.faf.fas.enums.IndexModelPeriodType;

/**
 * 指标查询界面
 * 报表方式
 *
 */
public class IBAIndexModelRptListPlugin extends AbstractReportListDataPlugin {
	
	/**
	 * Fallback parameter used when the framework's getQueryParam() returns null; it is filled
	 * through setQueryParam.
	 */
	private ReportQueryParam queryParam;
	//指标业务模型
	private IndexModelBusinessDynamic dynamic;
	
	/**
	 * 指标业务模型
	 */
	private IndexModelBusinessDynamic getModelDynamic() {
		// The model is cached for the lifetime of the plugin instance. The first call requires the
		// indexmodel filter value to be a DynamicObject, and later filter changes do not replace
		// the cached model.
		if(dynamic==null) {
			FilterInfo filterInfo = this.getQueryParam().getFilter();
			Object indexmodel = filterInfo.getValue("indexmodel");
			dynamic = IndexModelBusinessDynamic.create(((DynamicObject)indexmodel).getPkValue());
		}
		return dynamic;
	}		

	@Override
	public ReportQueryParam getQueryParam() {
		//for kingdee method
		ReportQueryParam queryParam = super.getQueryParam();
		if(queryParam==null) {//for myself
			return this.queryParam;
		}
		return queryParam;
	}
	
	//for myself
	public void setQueryParam(ReportQueryParam setQueryParam) {
		queryParam = setQueryParam;
	}

	/**
	 * 多选过滤值
	 * @param filterInfo
	 * @param fk
	 * @return
	 */
	private Set<Object> getMulValues(FilterInfo filterInfo,String fk){
		// Returns null rather than an empty set when nothing is selected. Two selected rows with
		// primary keys 1 and 2 give {1, 2}.
		DynamicObjectCollection values = (DynamicObjectCollection)filterInfo.getValue(fk);
		Set<Object> orgVnums = null;
		if(values!=null&&!values.isEmpty()) {
			orgVnums = values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
		}
		return orgVnums;
	}
	
	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		try {
			//期间类型
			Dimension periodField = this.getModelDynamic().getPeriodField();
			IndexModelPeriodType periodType = periodField.getPeriodType();
			List<QFilter> qFilters = new ArrayList<QFilter>();
			Map<String, Object> customParam = queryParam.getCustomParam();
			// A link query uses only its custom filters; the filter panel values are ignored
			// entirely on this path.
			if(customParam.containsKey("from_linkquery_dataservice")) {//指标明细反查调用
				List<QFilter> customFilters = queryParam.getCustomFilter();
				if(customFilters!=null) {
					qFilters.addAll(customFilters);
				}
			} else {
				FilterInfo filterInfo = this.getQueryParam().getFilter();
				Set<Object> orgVnums = getMulValues(filterInfo,"org");
				// The org condition is added only when at least one org is selected, and it uses
				// the model's own org field number.
				if(orgVnums!=null&&!orgVnums.isEmpty()) {
					qFilters.add(new QFilter(this.getModelDynamic().getOrgField().getNumber(), "in", orgVnums));
				}
				// The filter key depends on the period type: BD_PERIOD reads period, PA_PERIOD
				// reads period2, and DATE builds a range from startdate and enddate. Any other
				// type adds no period condition.
				if(IndexModelPeriodType.BD_PERIOD.eq(periodType)) {
					Set<Object> periods = this.getMulValues(filterInfo,"period");
					qFilters.add(new QFilter(periodField.getNumber(), "in", periods));
				} else if(IndexModelPeriodType.PA_PERIOD.eq(periodType)) {
					Set<Object> periods = this.getMulValues(filterInfo,"period2");
					qFilters.add(new QFilter(periodField.getNumber(), "in", periods));
				} else if(IndexModelPeriodType.DATE.eq(periodType)){
					FAFDateRange dateRange = new FAFDateRange((Date)filterInfo.getValue("startdate"), (Date)filterInfo.getValue("enddate"));
					qFilters.add(FAFUtils.timeSection(periodField.getNumber(), dateRange));
				}
				//获取普通字段过滤条件
				Map<String, QFilter> headCommFilters = filterInfo.getCommFilter();
				if(!headCommFilters.isEmpty()) {
					qFilters.addAll(headCommFilters.values());
				}
				// Passing null makes getColumns return the model-derived columns, which the
				// head-filter helper then matches against.
				List<AbstractReportColumn> fieldSets = getColumns(null);
				qFilters.addAll(ReportViewHelper.getHeadFilters(this.getQueryParam(),fieldSets));
			}
			// The select list is comma-joined. For example, a plain column A and a dimension B
			// with ref props number and name give
			// "A,B.number,B.name,id,index_pk.id,index_pk.name,index_valuetype,index_value".
			String fields = getSelectFields().stream().collect(Collectors.joining(","));
			return QueryServiceHelper.queryDataSet("faf.indexmodel.queryrpt", this.getModelDynamic().getTableNumberView(), fields,qFilters.toArray(new QFilter[] {}), null);
		} catch (Exception ex) {			
			LogFactory.getLog(this.getClass()).error("faf.indexmodel.query", ex);
			String message = ex.getMessage();
			// A trailing "。" is removed before the message is rethrown, so "X。" becomes "X". A
			// null message is passed on as is.
			if(message!=null&&message.endsWith("。")) {
				message = message.substring(0,message.length()-1);
			}
			throw new KDBizException(message);
		}
	}
	
	/**
	 * 获取表格列
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> sourceFields) throws Throwable {
		// Columns supplied by the framework are delegated to super; otherwise the columns are
		// built from the index model.
		if(sourceFields!=null&&!sourceFields.isEmpty()) {
			return super.getColumns(sourceFields);
		}
		return getReportColumns();
	}
	
	/**
	 * 指标查询列
	 * @return
	 */
	public List<AbstractReportColumn> getReportColumns(){
		List<AbstractReportColumn> columns = new ArrayList<AbstractReportColumn>();
		List<ColumnProp> allColumn = this.getModelDynamic().getAllColumn();
		//主表维度
		for(ColumnProp columnProp:allColumn) {
			if(columnProp instanceof IndexModelDimensionProp) {
				List<RefProp> refProps = ((IndexModelDimensionProp)columnProp).getRefProps();
				if(refProps.isEmpty()) {
					columns.add(build(this.getModelDynamic().getProperty(columnProp.getKey())));
				} else {					
					for(RefProp refProp:refProps) {
						EntityProppertyFullPath propFullpath = new EntityProppertyFullPath(this.getModelDynamic().getMainEntityType(), columnProp.getKey(),refProp.getName());
						columns.add(build(propFullpath,false));
					}
				}				
			} else {
				columns.add(build(this.getModelDynamic().getProperty(columnProp.getKey())));
			}
		}
		//id隐藏
		ReportColumn id = build(this.getModelDynamic().getProperty("id"));
		id.setHide(true);
		columns.add(id);
		//指标
		columns.add(build(new EntityProppertyFullPath(this.getModelDynamic().getMainEntityType(), FieldLang.index_pk.name(),"id"),true));
		columns.add(build(new EntityProppertyFullPath(this.getModelDynamic().getMainEntityType(), FieldLang.index_pk.name(),"name"),false));	
		columns.add(build(this.getModelDynamic().getProperty(FieldLang.index_valuetype.name())));
		columns.add(build(this.getModelDynamic().getProperty(FieldLang.index_value.name())));
		return columns;
	}
	
	private ReportColumn build(EntityProppertyFullPath propFullpath,boolean isHide) {
		// The column type comes from the property at the end of the path. Key and caption are then
		// replaced with the full path's name and display name, so the column matches its dotted
		// select field.
		ReportColumn reportColumn = build(propFullpath.getProperty());
		reportColumn.setFieldKey(propFullpath.getName());
		reportColumn.setCaption(propFullpath.getDisplayName());
		reportColumn.setHide(isHide);
		return reportColumn;
	}
	
	private ReportColumn build(IDataEntityProperty property) {
		// Each property type maps to a matching report column type; any type not listed falls
		// through to a plain text column at the end.
		if(property instanceof ComboProp) {
			ComboReportColumn column = new ComboReportColumn();
			column.setFieldKey(property.getName());
			column.setCaption(property.getDisplayName());
			column.setFieldType("combofield");
			column.setComboShowStyle(ComboPropShowStyle.Title.getValue());
			// Combo columns carry the property's own items and show each item's title.
			column.setComboItems(((ComboProp)property).getComboItems());
			return column;
		} else if(property instanceof BasedataProp) {
			// Base data columns are created from the property's base entity id.
			ReportColumn column = ReportColumn.createBaseDataColumn(property.getName(), ((BasedataProp)property).getBaseEntityId());
			column.setFieldKey(property.getName());
			column.setCaption(property.getDisplayName());
			return column;
		} else if(property instanceof DateProp) {
			ReportColumn column = new ReportColumn();
			column.setFieldKey(property.getName());
			column.setCaption(property.getDisplayName());
			column.setFieldType("date");
			return column;
		} else if(property instanceof DateTimeProp) {
			DateTimeReportColumn dateTimeReportColumn = new DateTimeReportColumn();
			dateTimeReportColumn.setFieldKey(property.getName());
			dateTimeReportColumn.setCaption(property.getDisplayName());
			dateTimeReportColumn.setFieldType("date");
			dateTimeReportColumn.setNeedFormat(true);
			// Date-time values are formatted with seconds, while DateProp columns use the plain
			// date type without a mask.
			dateTimeReportColumn.setMask("yyyy-MM-dd HH:mm:ss");
			return dateTimeReportColumn;
		} else if(property instanceof BooleanProp) {
			ReportColumn column = new ReportColumn();
			column.setFieldKey(property.getName());
			column.setCaption(property.getDisplayName());
			column.setFieldType("checkbox");
			column.setCheckBoxReportShowStyle(1);//√
			return column;
		} else if(property instanceof IntegerProp) {
			ReportColumn column = new ReportColumn();
			column.setFieldKey(property.getName());
			column.setCaption(property.getDisplayName());
			column.setFieldType("integer");
			return column;
		} else if(property instanceof LongProp) {
			ReportColumn column = new ReportColumn();
			column.setFieldKey(property.getName());
			column.setCaption(property.getDisplayName());
			column.setFieldType("bigint");
			return column;
		} else if(property instanceof DecimalProp) {
			DecimalReportColumn decimalColumn = new DecimalReportColumn();
			decimalColumn.setFieldKey(property.getName());
			decimalColumn.setCaption(property.getDisplayName());
			decimalColumn.setFieldType("decimal");
			// Decimal columns keep the property's scale and always show zero values.
			decimalColumn.setScale(((DecimalProp)property).getScale());
			decimalColumn.setNoDisplayScaleZero(false);
			decimalColumn.setZeroShow(true);
			decimalColumn.setNeedFormat(true);
			return decimalColumn;
		}
		ReportColumn column = new ReportColumn();
		column.setFieldKey(property.getName());
		column.setCaption(property.getDisplayName());
		column.setFieldType("text");
		return column;
	}

	/**
	 * 获取查询字段
	 * @return
	 */
	private List<String> getSelectFields(){
		List<String> selectFields = new ArrayList<String>();
		List<ColumnProp> allColumn = this.getModelDynamic().getAllColumn();
		//主表维度
		for(ColumnProp columnProp:allColumn) {
			if(columnProp instanceof IndexModelDimensionProp) {
				List<RefProp> refProps = ((IndexModelDimensionProp)columnProp).getRefProps();
				if(refProps.isEmpty()) {
					selectFields.add(columnProp.getKey());
				} else {					
					for(RefProp refProp:refProps) {
						// Ref props are selected as dotted paths such as B.name, which matches the
						// keys of the columns built from EntityProppertyFullPath.
						selectFields.add(String.format("%s.%s", columnProp.getKey(),refProp.getName()));
					}
					continue;
				}				
			} else {
				selectFields.add(columnProp.getKey());
			}
		}
		// The fixed fields here must mirror the fixed columns at the end of getReportColumns.
		selectFields.add("id");
		selectFields.add(FieldLang.index_pk.name()+".id");
		selectFields.add(FieldLang.index_pk.name()+".name");
		selectFields.add(FieldLang.index_valuetype.name());
		selectFields.add(FieldLang.index_value.name());
		return selectFields;
	}
}
