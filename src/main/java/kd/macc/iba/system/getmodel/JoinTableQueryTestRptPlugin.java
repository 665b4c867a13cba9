/*
 * Opens the trial-result report as a modal window, with the join DTO serialised to JSON in its
 * report query parameters. beforeQuery copies those custom params from the show parameter into the
 * query parameter the report actually runs with. That is how the list data plugin finds its
 * JoinTableDTO entry.
 */
package kd.macc.iba.system.getmodel;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.faf.bservice.getv.join.JoinTableDTO;

/**
 * 表连接器试查询页面Plugin
 */
public class JoinTableQueryTestRptPlugin extends AbstractReportFormPlugin {

    private static final String FORMID = "iba_jointabletryresult";

    public static void openBy(AbstractFormPlugin plugin, JoinTableDTO dto) {
        try {
            ReportShowParameter fsp = new ReportShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            ReportQueryParam param = new ReportQueryParam();
            // The key JoinTableDTO must match the one the report list plugin reads when it builds
            // the join service.
            param.getCustomParam().put("JoinTableDTO", SerializationUtils.toJsonString(dto));
            fsp.setQueryParam(param);
            fsp.setFormId(FORMID);
            plugin.getView().showForm(fsp);
        } catch (Exception ex) {
            ViewHelper.showTip(plugin.getView(), ex);
        }
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        ReportShowParameter rsp = (ReportShowParameter) getView().getFormShowParameter();
        ReportQueryParam reportQueryParam = rsp.getReportQueryParam();
        // A missing report query parameter leaves the incoming query parameter untouched, so the
        // data plugin gets no DTO.
        if (reportQueryParam != null) {
            queryParam.getCustomParam().putAll(reportQueryParam.getCustomParam());
        }
    }
}
