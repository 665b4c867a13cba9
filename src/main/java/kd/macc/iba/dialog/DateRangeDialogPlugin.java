/*
 * Value dialog (iba_daterangedialog) of a date dimension: the user picks a start and an end date,
 * and OK returns the range in its stored form (FAFDateRange) as value and "start ~ end" as text.
 */
package kd.macc.iba.dialog;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.macc.iba.faf.dto.TagTextFiledData;
import kd.macc.iba.faf.fas.dto.FAFDateRange;

public class DateRangeDialogPlugin extends SetValueAbstractDialogPlugin {

    private static final String F_STARTDATE = "startdate";
    private static final String F_ENDDATE = "enddate";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FAFDateRange range = FAFDateRange.parse(this.getTagTextFiledData().getValue());
        this.getModel().setValue(F_STARTDATE, range.getStartDate());
        this.getModel().setValue(F_ENDDATE, range.getEndDate());
    }

    @Override
    protected void btnOk() {
        Date startDate = (Date) this.getModel().getValue(F_STARTDATE);
        Date endDate = (Date) this.getModel().getValue(F_ENDDATE);
        if (!checkRange(this.getView(), startDate, endDate)) {
            return;
        }
        FAFDateRange range = new FAFDateRange(startDate, endDate);
        TagTextFiledData data = this.getTagTextFiledData();
        data.setValue(range.getDateRange());
        data.setText(range.getShowText());
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    /**
     * Both ends chosen and the start not after the end; otherwise the reason is shown.
     */
    public static boolean checkRange(IFormView view, Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            view.showTipNotification(ResManager.loadKDString("请选择开始日期和结束日期。", "DateRangeDialogPlugin_0",
                    "macc-iba-formplugin"));
            return false;
        }
        if (startDate.after(endDate)) {
            view.showTipNotification(ResManager.loadKDString("开始日期不能晚于结束日期。", "DateRangeDialogPlugin_1",
                    "macc-iba-formplugin"));
            return false;
        }
        return true;
    }
}
