/*
 * Sets default values in the common filter panel of the risk check log list. When the list is
 * opened with a non-empty riskCheckForm parameter, the organization filter is cleared and the time
 * type filter takes the passed timetype. In every case the period filter defaults to the current
 * month's non-adjustment analysis period, when one exists.
 */
package kd.macc.iba.rsa;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 风险检查日志
 */
public class RiskExeLogList extends AbstractListPlugin {
    /**
     * Produces six-digit year-month text, which is parsed as an integer and compared with the
     * ymonth field of analysis periods.
     */
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMM");

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        FormShowParameter fsp = this.getView().getFormShowParameter();
        String riskCheckForm = (String) fsp.getCustomParam("riskCheckForm");
        // 不为null，表示风险检查单打开的
        if (StringUtils.isNotEmpty(riskCheckForm)) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            Object timeType = fsp.getCustomParam("timetype");
            for (FilterColumn column : commonFilterColumns) {
                // 组织
                if ("org.id".equals(column.getFieldName())) {
                    column.setDefaultValues(new ArrayList(0));
                } else if ("timetype".equals(column.getFieldName())) {
                    // A missing timetype gives an empty-string default rather than leaving the
                    // previous default.
                    column.setDefaultValues(timeType == null ? new Object[]{""} : new Object[]{timeType});
                }
            }
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn column : commonFilterColumns) {
            // 默认最新的一期
            if ("period.name".equals(column.getFieldName())) {
                // The current month comes from the server's local date.
                int periodNow = Integer.parseInt(LocalDate.now().format(FORMATTER));
                QFilter qFilterPeriod = new QFilter("ymonth", "=", periodNow);
                QFilter noAdjust = new QFilter("isadjust", "=", "0");
                // Loads one period matching both conditions, the current month and not an
                // adjustment period; its id string becomes the filter default.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("iba_analysisperiod",
                        "id", new QFilter[]{qFilterPeriod, noAdjust});
                // 当前月份没有分析期间时不设置默认值
                if (dynamicObject != null) {
                    column.setDefaultValues(new Object[]{dynamicObject.getString("id")});
                }
            }
        }
    }
}
