/*
 * Shows the rows that failed a mapping upload in a modal form and lets the user download them as a
 * one-column spreadsheet. The static open method serializes the failed rows to JSON under
 * "errorDetails". When the form creates its data, that JSON is parsed back and one "entryentity"
 * row is made per failure, holding its message in "error_info". The download button later reads
 * those entry rows, not the JSON. It builds a streaming workbook with a grey header cell and one
 * data row per entry, writes it to a temp file, stores that file in the temp file cache, and
 * starts a client download from the returned URL.
 */
package kd.macc.iba.system;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.dto.MappingDataUploadDTO;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * <p>映射关系上传错误详情表单插件</p>
 */
public class IBAMappingUploadErrorDetailFormPlugin extends AbstractFormPlugin {

    /**
     * Used only to record failures while closing streams in download.
     */
    private static final Log logger = LogFactory.getLog(IBAMappingUploadErrorDetailFormPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the "advcontoolbarap" toolbar so that itemClick receives its button clicks,
        // including download.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        initErrorInfoEntry(getFailDataRows());
    }

    private void initErrorInfoEntry(List<MappingDataUploadDTO.FailedRowData> failDataRows) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // The rows are created and filled between beginInit and endInit, so the values are written
        // as initial data in a single batch.
        model.beginInit();
        // Returns the indexes of the new rows, and position i pairs with failDataRows.get(i).
        // Example: three failures give three indexes, and each row gets the message at the same
        // position. An empty list creates no rows.
        int[] rowIndexes = model.batchCreateNewEntryRow("entryentity", failDataRows.size());
        DynamicProperty errorInfo = entryEntity.getDynamicObjectType().getProperty("error_info");
        for (int i = 0; i < rowIndexes.length; i++) {
            // setValueFast writes the message straight onto the row object through its property.
            errorInfo.setValueFast(entryEntity.get(rowIndexes[i]), failDataRows.get(i).getFailMessage());
        }
        model.endInit();
    }

    /**
     * 工具栏 下载按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("download".equals(itemKey)) {
            download();
        }
    }

    private void download() {
        OutputStream fos = null;
        FileInputStream fis = null;
        SXSSFWorkbook workbook = null;
        File temp = null;
        try {
            workbook = buildWorkBook();
            // A random UUID keeps concurrent downloads from sharing a temp file, and getName keeps
            // only the name part.
            temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");
            fos = new FileOutputStream(temp);
            // The workbook is fully written to the file before the file is reopened as the input
            // stream for the cache.
            workbook.write(fos);
            fis = new FileInputStream(temp);
            // The cache stores the stream under the localized file name with a timeout argument of
            // 60 and returns the URL that getView().download sends to the client.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(ResManager.loadKDString("映射关系上传错误详情.xlsx", "IBAMappingUploadErrorDetailFormPlugin_0", "macc-iba-formplugin", new Object[0]), fis, 60);
            fis.close();
            getView().download(url);
        } catch (Exception e) {
            // Any failure while building, writing or caching is rethrown as a KDBizException that
            // carries the original message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            // Closing happens in finally so both paths release the streams; close errors are only
            // logged, so they don't replace an exception already in flight.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (workbook != null) {
                workbook.dispose();
            }
            if (temp != null && !temp.delete()) {
                temp.deleteOnExit();
            }
        }
    }

    /**
     * Writes a single column: row 0 holds the header and row i+1 holds entry i. Example: two
     * entries fill rows 0, 1 and 2.
     */
    private SXSSFWorkbook buildWorkBook() {
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet = workbook.createSheet("sheet1");

        //错误信息行
        SXSSFRow titleRow = getRow(sheet, 0);
        // With isHighLight false and isDefaultCell true, the header gets a solid grey fill; data
        // cells pass false, false and get neither.
        SXSSFCell titleCell = createCell(titleRow, 0, getCellStyle(workbook, false, true));
        titleCell.setCellValue(ResManager.loadKDString("错误信息", "IBAMappingUploadErrorDetailFormPlugin_1", "macc-iba-formplugin", new Object[0]));

        //错误信息数据行
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            SXSSFRow row = getRow(sheet, i + 1);
            String errorInfo = entryEntity.get(i).getString("error_info");
            SXSSFCell cell = createCell(row, 0, getCellStyle(workbook, false, false));
            cell.setCellValue(errorInfo);
        }
        return workbook;
    }

    private CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {

        // Every call creates a new style on the workbook.
        CellStyle cs = workbook.createCellStyle();
        // "default" upper-cases to DEFAULT, which is not a HorizontalAlignment constant, so
        // getAlignment falls back to GENERAL.
        String align = "default";
        cs.setAlignment(getAlignment(align));

        if (isHighLight) {
            Font font = workbook.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            cs.setFont(font);
            // "@" is the spreadsheet Text number format.
            cs.setDataFormat(workbook.createDataFormat().getFormat("@"));
        }
        if (isDefaultCell) {
            cs.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return cs;
    }

    private HorizontalAlignment getAlignment(String align) {
        try {
            // valueOf needs an exact constant name, hence the upper-casing. An unknown name, or a
            // null align, lands in the catch and returns GENERAL.
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    public static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        // Returns the existing row at index r, and creates it only when it is absent.
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    private SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    private List<MappingDataUploadDTO.FailedRowData> getFailDataRows() {
        // The TypeReference keeps the generic element type, so the entries come back as
        // FailedRowData rather than plain JSON objects.
        return JSON.parseObject((String) getView().getFormShowParameter().getCustomParam("errorDetails"),
                new TypeReference<List<MappingDataUploadDTO.FailedRowData>>() {
                });
    }

    /**
     * 打开错误明细面板
     *
     * @param view    工具栏按钮所在面板
     * @param failedDataRows  上传失败数据行的集合
     */
    public static void open(IFormView view, List<MappingDataUploadDTO.FailedRowData> failedDataRows) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("iba_mappinguploaderrdetai");
        formShowParameter.setCaption(ResManager.loadKDString("错误详情", "IBAMappingUploadErrorDetailFormPlugin_2", "macc-iba-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The failed rows travel as a JSON string and are read back by getFailDataRows when the
        // opened form creates its data.
        formShowParameter.setCustomParam("errorDetails", JSON.toJSONString(failedDataRows));
        view.showForm(formShowParameter);
    }

}
