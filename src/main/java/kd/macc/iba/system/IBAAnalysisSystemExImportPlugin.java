/*
 * List plugin for analysis systems that adds import by toolbar upload and export of a single
 * record. On upload it checks a permission item on iba_anasystemsetting for the current user,
 * parses the first uploaded file URL with AnalysisSystemImportParser and saves the result;
 * afterUpload then refreshes the list. Export intercepts the "sysexport" operation: it builds the
 * file, stores it in the temp file cache, records a permission-check entry for that file in a
 * distributed cache, and starts the download.
 */
package kd.macc.iba.system;

import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.iba.faf.export.sys.AnalysisSystemExportBuilder;
import kd.macc.iba.faf.export.sys.AnalysisSystemImportParser;

public class IBAAnalysisSystemExImportPlugin extends AbstractListPlugin implements UploadListener {
    private static final Log logger = LogFactory.getLog(IBAAnalysisSystemExImportPlugin.class);
    /**
     * Shared by all instances; it holds entries keyed "TempFileCheckId:<id>" that are consulted
     * when the temp file is downloaded.
     */
    private static DistributeSessionlessCache redisCache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("toolbarap");
        // Routes uploads from "toolbarap" to upload and afterUpload.
        toolbar.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        // Without permission the upload is cancelled and nothing is parsed.
        if(!checkPermission()){
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("无“分析体系”的“体系导入”权限，请联系管理员。",
                    "IBAAnalysisSystemExImportPlugin_0", "macc-iba-formplugin"));
        } else {
            Object[] urls = evt.getUrls();
            // Only the first URL is imported; any further files in the same upload are ignored.
            String url = (String) urls[0];
            AnalysisSystemImportParser fileParser = AnalysisSystemImportParser.create(url);
            OperationResult save = fileParser.executeSave();
            if(save.isSuccess()){
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                        "IBAAnalysisSystemExImportPlugin_1", "macc-iba-formplugin"));
            } else {
                this.getView().showOperationResult(save);
            }
        }
    }

    private boolean checkPermission(){
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        // The permission check needs the app's primary key, which is resolved from the app id of
        // the hosting list.
        String appPk = AppMetadataCache.getAppInfo(appId).getId();
        return PermissionServiceHelper.checkPermission(currUserId, appPk, "iba_anasystemsetting", "35OKY=COJ19Y");
    }

    public void afterUpload(UploadEvent evt) {
        BillList billlist = this.getControl("billlistap");
        billlist.refresh();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if ("sysexport".equals(operate.getOperateKey())) {
            ListSelectedRowCollection selectedRows = args.getListSelectedData();
            // An empty or multi-row selection is rejected and the operation is cancelled before any
            // file is built.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量导出，请重新选择数据。", "IBAAnalysisSystemExImportPlugin_2", "macc-iba-formplugin"));
                args.setCancel(true);
                return;
            }
            try {
                String url = exportSysDynamicObjectFile(args.getListSelectedData().get(0).getPrimaryKeyValue());
                this.getView().download(url);
            } catch (Exception ex) {
                logger.info("”分析体系“导出失败", ex);
                this.getView().showTipNotification(ex.getMessage());
                args.setCancel(true);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    public String exportSysDynamicObjectFile(Object primaryKeyValue) {
        AnalysisSystemExportBuilder exportBuilder = new AnalysisSystemExportBuilder(primaryKeyValue);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsFullUrl(exportBuilder.getExportFileName(), exportBuilder.build().getBytes(StandardCharsets.UTF_8), 60);
        // The "id" query parameter of the returned URL keys the permission record below.
        String tempFileId = UrlUtil.getParam(url, "id");
        // 下载临时文件时用于权限校验
        Map<String, Object> refEntityMap = new HashMap<>(2);
        refEntityMap.put("appId", "faf");
        refEntityMap.put("entityNum", "iba_anasystemsetting");
        refEntityMap.put("permissionItemId", "35OL0A4+A/HX");
        // The record names the app, entity and permission item to check on download, serialized as
        // JSON, and expires after 7200.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntityMap), 7200);
        return url;
    }
}
