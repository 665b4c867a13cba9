/*
 * Writes rows to an Excel workbook for download: one header row with the columns' names, then one
 * row per data array in column order (numbers stay numbers, everything else is written as text),
 * stored as a temporary file whose download URL is returned.
 */
package kd.macc.iba.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.iba.compose.service.dto.ExcelColumn;

public class ExcelHelper {

    /** 临时文件有效期（秒） */
    private static final int TIMEOUT_SECONDS = 7200;
    private static final String SUFFIX = ".xlsx";

    private ExcelHelper() {
    }

    /**
     * 生成 Excel 并返回下载地址
     *
     * @param columns 列（名称为表头）
     * @param datas 数据行，按列顺序
     * @param fileName 文件名（不含扩展名）
     */
    public static String createExcel(List<ExcelColumn> columns, List<Object[]> datas, String fileName) {
        // Try-with-resources closes both the workbook and the buffer, even when writing fails.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            CellStyle headStyle = workbook.createCellStyle();
            Font font = workbook.createFont();
            font.setBold(true);
            headStyle.setFont(font);
            Row head = sheet.createRow(0);
            // Row 0 is the header, one bold cell per column, holding the column's name.
            for (int col = 0; col < columns.size(); col++) {
                Cell cell = head.createCell(col);
                cell.setCellValue(columns.get(col).getName());
                cell.setCellStyle(headStyle);
            }
            int rowIndex = 1;
            for (Object[] data : datas) {
                Row row = sheet.createRow(rowIndex++);
                // Data rows start at row 1. Cells beyond the column count are dropped, and a short
                // array leaves its trailing cells uncreated.
                for (int col = 0; col < data.length && col < columns.size(); col++) {
                    setCellValue(row.createCell(col), data[col]);
                }
            }
            for (int col = 0; col < columns.size(); col++) {
                // POI measures width in 1/256 of a character, so every column is about 20
                // characters wide.
                sheet.setColumnWidth(col, 20 * 256);
            }
            workbook.write(out);
            // The bytes are stored as a temporary file named fileName plus ".xlsx". The returned
            // full URL stays valid for TIMEOUT_SECONDS, which is 7200, or two hours.
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsFullUrl(fileName + SUFFIX, out.toByteArray(), TIMEOUT_SECONDS);
        } catch (IOException ex) {
            // An IOException is rethrown as KDBizException, carrying the cause's message in the
            // localized text.
            throw new KDBizException(String.format(ResManager.loadKDString("生成Excel失败：%s", "ExcelHelper_0",
                    "macc-iba-common"), ex.getMessage()));
        }
    }

    /**
     * A null value writes an empty text cell rather than leaving the cell blank. Numbers are
     * stored as double, so a BigDecimal with more significant digits than a double holds is
     * rounded. Every other value, dates included, is written as its String.valueOf text.
     */
    private static void setCellValue(Cell cell, Object value) {
        if (value == null) {
            cell.setCellValue("");
        } else if (value instanceof BigDecimal) {
            cell.setCellValue(((BigDecimal) value).doubleValue());
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }
}
