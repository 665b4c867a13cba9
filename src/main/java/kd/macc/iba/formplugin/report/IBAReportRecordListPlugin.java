/*
 * Handles a click on the bill number link in a report-record list by downloading the stored file
 * instead of opening the record. It loads the clicked record's file path, name and extension and
 * asks FileServiceHelper for a download URL. It then reports success or failure through a
 * notification.
 */
package kd.macc.iba.formplugin.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.fs.util.StringUtils;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.report.FileServiceHelper;

public class IBAReportRecordListPlugin extends AbstractListPlugin {
    private final static Log logger = LogFactory.getLog(IBAReportRecordListPlugin.class);
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("billno".equals(fieldName)){
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
            ListSelectedRow listSelectedRow = event.getCurrentRow();
            Object pkValue = listSelectedRow.getPrimaryKeyValue();
            String formId = ((IListView)getView()).getBillFormId();
            // Only the four listed fields are loaded, which is all the download needs.
            DynamicObject single = BusinessDataServiceHelper.loadSingle(pkValue, formId, "id,name,filepath,fileext");

            String path = single.getString("filepath");
            String fileName = single.getString("name");
            String ext = single.getString("fileext");
            if (StringUtils.isEmpty(ext)) {
                // A record without an extension is downloaded as a docx file.
                ext = "docx";
            }

            String url = FileServiceHelper.downloadFileByPath(path, fileName, ext);
            // An empty or null URL is the only failure signal checked here; the failure text
            // points the user to the log.
            if (StringUtils.isNotEmpty(url)) {
                getView().download(url);
                getView().showSuccessNotification(ResManager.loadKDString("下载成功。", "IBAReportRecordListPlugin_0", "macc-iba-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(ResManager.loadKDString("下载失败，请查看日志。", "IBAReportRecordListPlugin_1", "macc-iba-formplugin", new Object[0]));
            }
            // Cancelling stops the list's default handling of the link, so the record itself is
            // not opened as well.
            args.setCancel(true);
        }
    }
}
