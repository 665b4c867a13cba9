/*
 * Cell styles of the mapping relationship sheet, made once per workbook: thin borders, text
 * format; a red font for hints and required columns; a grey fill and bold font for header cells.
 */
package kd.macc.iba.faf.dto;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Hands out border-and-text-format cell styles for a streaming workbook, creating each combination
 * of red font and header once and reusing it afterwards, so at most four styles are made per
 * workbook.
 */
public class MappingRelationExcelCellStyleBuilder {

    private final Map<String, CellStyle> styles = new HashMap<>(4);
    private SXSSFWorkbook workbook;

    public CellStyle getCellStyle(SXSSFWorkbook wb, boolean redFont, boolean header) {
        // The workbooks are compared by identity, so a different workbook clears the cache of
        // styles the previous workbook created.
        if (workbook != wb) {
            styles.clear();
            workbook = wb;
        }
        // One cache entry per flag pair: a red non-header cell, for example, maps to "true|false".
        String key = redFont + "|" + header;
        CellStyle style = styles.get(key);
        if (style == null) {
            style = wb.createCellStyle();
            style.setBorderTop(BorderStyle.THIN);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setBorderRight(BorderStyle.THIN);
            // "@" is the text format, so cell contents are kept as entered rather than read as
            // numbers or dates.
            style.setDataFormat(wb.createDataFormat().getFormat("@"));
            Font font = wb.createFont();
            if (redFont) {
                font.setColor(IndexedColors.RED.getIndex());
            }
            if (header) {
                font.setBold(true);
                style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            style.setFont(font);
            styles.put(key, style);
        }
        return style;
    }
}
