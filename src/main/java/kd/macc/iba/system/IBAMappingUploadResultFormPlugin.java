/*
 * Shows a modal summary of a mapping upload and links to the error detail form. The open method
 * serializes a MappingDataUploadDTO to JSON under "uploadResult". afterCreateNewData and click
 * each deserialize that parameter again rather than sharing state. The first builds a status
 * message with the success and failure counts for the "result_text" label. The second opens
 * IBAMappingUploadErrorDetailFormPlugin with the failed rows.
 */
package kd.macc.iba.system;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.iba.faf.dto.MappingDataUploadDTO;

/**
 * @Description 映射关系上传结果表单插件
 **/
public class IBAMappingUploadResultFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would not receive clicks on the "detail" control.
        this.addClickListeners("detail");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        MappingDataUploadDTO mappingDataUploadDTO = getMappingDataUploadDTO();
        String tip = "";
        // Example: PARTIAL_SUCCESS with 8 successful and 2 failed rows yields the "completed" text
        // with 8 and 2 filled in. A status not listed here leaves tip empty.
        switch (mappingDataUploadDTO.getStatus()) {
            case SUCCESS: {
                // Only the success count is filled in, because the failure count is fixed at 0 in
                // the text itself.
                tip = String.format(ResManager.loadKDString("文件上传成功。（成功数据条数：%s；失败数据条数：0）", "IBAMappingUploadResultFormPlugin_0", "macc-iba-formplugin", new Object[0]),
                        mappingDataUploadDTO.getSuccessDataRows().size());
                // A full success has no failures to list, so the detail link is hidden; the other
                // statuses keep it visible.
                getView().setVisible(Boolean.FALSE, "detail");
                break;
            }
            case PARTIAL_SUCCESS: {
                tip = String.format(ResManager.loadKDString("文件上传完成。（成功数据条数：%1$s；失败数据条数：%2$s）", "IBAMappingUploadResultFormPlugin_1", "macc-iba-formplugin", new Object[0]),
                        mappingDataUploadDTO.getSuccessDataRows().size(),
                        mappingDataUploadDTO.getFailedDataRows().size());
                break;
            }
            case FAIL: {
                // Only the failure count is filled in, because the success count is fixed at 0 in
                // the text.
                tip = String.format(ResManager.loadKDString("文件上传失败。（成功数据条数：0；失败数据条数：%s）", "IBAMappingUploadResultFormPlugin_2", "macc-iba-formplugin", new Object[0]),
                        mappingDataUploadDTO.getFailedDataRows().size());
                break;
            }
        }
        Label resultTextLabel = this.getControl("result_text");
        resultTextLabel.setText(tip);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("detail".equals(key)) {
            // The failed rows are read again from the "uploadResult" parameter, so they match what
            // afterCreateNewData counted.
            IBAMappingUploadErrorDetailFormPlugin.open(getView(),getMappingDataUploadDTO().getFailedDataRows());
        }
    }

    private MappingDataUploadDTO getMappingDataUploadDTO(){
        // Reads the JSON that open stored under "uploadResult".
        return SerializationUtils.fromJsonString((String)
                getView().getFormShowParameter().getCustomParam("uploadResult"), MappingDataUploadDTO.class);
    }

    /**
     * 打开上传结果面板
     * @param view  父面板
     * @param mappingDataUploadDTO  MappingDataUploadDTO
     */
    public static void open(IFormView view, MappingDataUploadDTO mappingDataUploadDTO) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("iba_mappinguploadresult");
        formShowParameter.setCaption(ResManager.loadKDString("上传提示", "IBAMappingUploadResultFormPlugin_3", "macc-iba-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The whole DTO is passed as a JSON string, and both afterCreateNewData and click in the
        // opened form rebuild it from this parameter.
        formShowParameter.setCustomParam("uploadResult", SerializationUtils.toJsonString(mappingDataUploadDTO));
        view.showForm(formShowParameter);
    }
}
