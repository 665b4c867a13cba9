/*
 * Modal dialog (iba_fasdialogdaterange) for the date range of a "between" filter row: openBy passes
 * the stored range, the dialog shows its start and end dates, and btnok returns the chosen range
 * (FAFDateRange) through the close callback that openBy registered.
 */
package kd.macc.iba.dataservice;

import java.util.Date;
import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.iba.dialog.DateRangeDialogPlugin;
import kd.macc.iba.dialog.SetValueAbstractDialogPlugin;
import kd.macc.iba.faf.fas.dto.FAFDateRange;

public class FAFDialogDateRangePlugin extends SetValueAbstractDialogPlugin {

    private static final String FORMID = "iba_fasdialogdaterange";
    private static final String DATERANGE = "daterange";

    /**
     * 打开日期范围窗口
     *
     * @param dateRange 已存的日期范围串，如 "2024-01-01,2024-03-31"
     */
    public static void openBy(AbstractFormPlugin plugin, String dateRange, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORMID);
        fsp.setCustomParam(DATERANGE, dateRange);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FAFDateRange range = FAFDateRange.parse(this.getView().getFormShowParameter().getCustomParam(DATERANGE));
        this.getModel().setValue("startdate", range.getStartDate());
        this.getModel().setValue("enddate", range.getEndDate());
    }

    @Override
    protected void btnOk() {
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        if (DateRangeDialogPlugin.checkRange(this.getView(), startDate, endDate)) {
            this.getView().returnDataToParent(new FAFDateRange(startDate, endDate));
            this.getView().close();
        }
    }
}
