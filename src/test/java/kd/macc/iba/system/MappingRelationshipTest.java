/*
 * Drives the mapping relationship form through JobRun, which plays scripted steps against a form
 * and returns its printed trace; each test then searches that trace for expected lines. The steps
 * helper puts the analysis system and both dimension choices ahead of a test's own steps. Sub
 * forms are entered with "child" and left with "back", so edits made there reach the main form
 * before its save. Downloaded workbooks are read back through open.
 */
package kd.macc.iba.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class MappingRelationshipTest {

    /**
     * Three setup steps: analysis system 1, source dimension 11 and target dimension 12; the
     * column keys source_material and target_mgroup used below come from these two dimensions.
     */
    private static final String[] DIMENSIONS = {"param anaSystemId 1L", "set sourcedim [11]", "set targetdim [12]"};

    /**
     * Returns DIMENSIONS followed by the given steps in order, e.g. steps("op save") has four
     * entries with the save last; with no arguments it is a copy of DIMENSIONS.
     */
    private static String[] steps(String... more) {
        String[] all = new String[DIMENSIONS.length + more.length];
        System.arraycopy(DIMENSIONS, 0, all, 0, DIMENSIONS.length);
        System.arraycopy(more, 0, all, DIMENSIONS.length, more.length);
        return all;
    }

    @Test
    void rowsEditedInTheSubFormAreCheckedAndSavedAsJson() {
        // Setting the target to 11 makes it equal the source, which is refused with a tip; the
        // later target_mgroup column shows the target still on 12. The first save has no rows, the
        // second leaves the source of row #1 empty, the third repeats 601, and only the fourth,
        // with 602, saves.
        String out = JobRun.run("iba_mappingrelationship", "/system/system.json", steps("set targetdim [11]", "f7 targetdim",
                "op save",
                "child iba_anasystemmappingsett", "addrow entryentity", "set source_material#0 601", "set target_mgroup#0 \"metal\"",
                "addrow entryentity", "set target_mgroup#1 \"wood\"", "back", "set number \"MR02\"", "op save",
                "child iba_anasystemmappingsett", "set source_material#1 601", "back", "op save",
                "child iba_anasystemmappingsett", "set source_material#1 602", "back", "op save"));
        assertTrue(out.contains("enable [anasystem]=false"));
        assertTrue(out.contains("showForm form=iba_anasystemmappingsett showType=InContainer target=flex_mapping_setting"));
        assertTrue(out.contains("tip: 源维度与目标维度完全相同，请重新选择。"));
        assertTrue(out.contains("billForm=iba_dimension filter=[system = 1 and (dimensiontype != 5)]"));
        assertTrue(out.contains("tip: 请至少添加一行映射值分录。"));
        // Row suffixes count from zero while the tips count from one, so the empty source at #1 is
        // reported as the 2nd mapping.
        assertTrue(out.contains("tip: 第2条映射关系源维度不能为空，请修改后再进行保存。"));
        assertTrue(out.contains("tip: 第1条和第2条映射关系源维度重复，请修改后再进行保存。"));
        // Material values are saved as JSON numbers and mgroup values as JSON strings, each keyed
        // by the dimension's field name.
        assertTrue(out.contains("sourcedimtext={\"material\":601} targetdimtext={\"mgroup\":\"metal\"}"));
        assertTrue(out.contains("sourcedimtext={\"material\":602} targetdimtext={\"mgroup\":\"wood\"}"));
    }

    @Test
    void theSubFormTakesItsColumnsFromTheChosenDimensions() {
        // Swapping the dimensions swaps the columns: the source becomes mgroup text and the target
        // a material base-data column on bd_material.
        String out = JobRun.run("iba_mappingrelationship", "/system/system.json", "param anaSystemId 1L", "set sourcedim [12]",
                "set targetdim [11]", "child iba_anasystemmappingsett", "addrow entryentity", "set source_mgroup#0 \"wood\"",
                "set target_material#0 602", "back", "set number \"MR09\"", "op save");
        assertTrue(out.contains("key=target_material, type=basedata, mustInput=false, baseEntityId=bd_material}"));
        assertTrue(out.contains("sourcedimtext={\"mgroup\":\"wood\"} targetdimtext={\"material\":602}"));
    }

    @Test
    void excelUploadShowsItsResultAndFailedRowsDownload() throws Exception {
        assertTrue(JobRun.run("iba_mappingrelationship", "/system/system.json", "item tbmain downloadtemplate")
                .contains("tip: 请先选择维度。"));
        String out = JobRun.run("iba_mappingrelationship", "/system/system.json", steps("item tbmain downloadtemplate"));
        try (Workbook template = new XSSFWorkbook(open(out))) {
            // The template's second row holds field keys, with material.number in the first column
            // and mgroup in the third.
            Row header = template.getSheetAt(0).getRow(1);
            assertEquals("material.number", header.getCell(0).getStringCellValue());
            assertEquals("mgroup", header.getCell(2).getStringCellValue());
        }

        Path upload = Files.createTempFile("mapping", ".xlsx");
        try (Workbook workbook = new XSSFWorkbook(); OutputStream os = Files.newOutputStream(upload)) {
            Sheet sheet = workbook.createSheet("sheet1");
            // Rows mirror the template: title, keys, captions, then data. M99 sits at index 4,
            // which the error list reports as row 5, while the other two data rows pass, giving 2
            // successes and 1 failure.
            String[][] rows = {{"MR"}, {"material.number", "material.name", "mgroup"}, {"Material", "", "Group"},
                {"M01", "Steel", "metal"}, {"M99", "", "none"}, {"M02", "Copper", "metal"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            workbook.write(os);
        }
        // The result sub form's error detail writes the failed rows through its toolbar download;
        // "show" reopens the mapping sub form before the save.
        out = JobRun.run("iba_mappingrelationship", "/system/system.json", steps(
                "call tbmain upload \"tbupload\", [\"" + upload.toUri() + "\"]",
                "child iba_mappinguploadresult", "click detail", "child iba_mappinguploaderrdetai",
                "item advcontoolbarap download", "back", "back", "show", "set number \"MR03\"", "op save"));
        assertTrue(out.contains("setText result_text 文件上传完成。（成功数据条数：2；失败数据条数：1）"));
        // the rows that passed are written into the mapping's own entry
        assertTrue(out.contains("sourcedimtext={\"material\":601}") && out.contains("sourcedimtext={\"material\":602}"));
        // the reopened sub form shows them, so saving right after the upload keeps both
        assertTrue(out.contains("seq=1 sourcedimtext={\"material\":601} targetdimtext={\"mgroup\":\"metal\"}")
                && out.contains("seq=2 sourcedimtext={\"material\":602} targetdimtext={\"mgroup\":\"metal\"}"));
        try (Workbook errors = new XSSFWorkbook(open(out))) {
            assertEquals("错误信息", errors.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertEquals("第5行：维度“Material”的编号不存在。", errors.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    void anExistingMappingShowsItsRowsInTheSubFormAndSavesThem() throws Exception {
        // Record 41 opens as saved; its download places the first data row at index 3, after the
        // title, key and caption rows.
        String out = JobRun.run("iba_mappingrelationship:41", "/system/system.json", "item tbmain download", "op save");
        try (Workbook sheet = new XSSFWorkbook(open(out))) {
            assertEquals("M01", sheet.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
            assertEquals("metal", sheet.getSheetAt(0).getRow(3).getCell(2).getStringCellValue());
        }
        assertTrue(out.contains("operation save success"));
        assertTrue(out.contains("seq=1 sourcedimtext={\"material\":601} targetdimtext={\"mgroup\":\"metal\"}"));
    }

    /** The last file the form sent for download. */
    private static InputStream open(String out) throws Exception {
        // Captures the file URI that each "download" trace line prints before "?id="; the loop
        // keeps only the last match, so earlier downloads in the same trace are passed over. The
        // trace needs at least one download line for a path to be built.
        Matcher url = Pattern.compile("download (file:\\S+)\\?id=").matcher(out);
        String last = null;
        while (url.find()) {
            last = url.group(1);
        }
        return Files.newInputStream(Paths.get(java.net.URI.create(last)));
    }

    @Test
    void listIsScopedToTheSystemAndPassesItOn() {
        // The list opened with system 2 filters on it, and its new command hands the same id to
        // the form it opens.
        String out = JobRun.run("bos_list", "/system/system.json", "param billFormId \"iba_mappingrelationship\"",
                "param anaSystemId 2L", "op new");
        assertTrue(out.contains("list iba_mappingrelationship filter=[anasystem = 2] rows=[]"));
        assertTrue(out.contains("showForm form=iba_mappingrelationship showType=MainNewTabPage status=ADDNEW params={anaSystemId=2}"));
    }
}
