/*
 * Tests the dimension list: importing dimensions from two assistant type sources, importing
 * through platform dialogs, and refusing to open without permission. Saves are checked by finding
 * a dimension number's printed save line with savedDimension.
 */
package kd.macc.iba.system.dimension;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class IBADimensionListTest {

    @Test
    void importsDimensionsOfTheSystemFromBothSourcesAndSkipsExistingOnes() {
        // Two types come back from the first lookup: pa_dept already exists in system Finance and
        // is refused, while pa_remark is saved with source 1 and type 6. The second source saves
        // gl_proj with source 4.
        String out = JobRun.run("iba_dimension_list", "/system-sub/dimension.json", "param anaSystemId 1L",
                "item _toolbar_ importdatafromasstact", "return ai_asstacttype [31,32]",
                "item _toolbar_ bd_asstacttype", "return bd_asstacttype [41]");
        assertTrue(out.contains("list iba_dimension filter=[system = 1] rows=[11, 12]"));
        assertTrue(out.contains("billForm=ai_asstacttype filter=[enable = 1] lookUp"));
        assertTrue(out.contains("error: 维度“Department[pa_dept]”的数据在体系“Finance”中已存在，不允许重复。"));
        String remark = savedDimension(out, "pa_remark");
        assertTrue(remark.contains("name=Remark") && remark.contains("systemsource=1") && remark.contains("system=1")
                && remark.contains("dimensiontype=6") && remark.contains("asstacttype_id=32"));
        assertTrue(savedDimension(out, "pa_dept").isEmpty());
        assertTrue(out.contains("success: 导入成功。"));
        String project = savedDimension(out, "gl_proj");
        assertTrue(project.contains("name=Project") && project.contains("systemsource=4") && project.contains("bd_asstacttype_id=41"));
    }

    /** The printed save of the dimension with that number, or "". */
    private static String savedDimension(String out, String number) {
        // Returns the first trace line that saves iba_dimension with that number; the spaces
        // around " number=" and the value stop a match on a longer number, and "" means no save.
        for (String line : out.split("\n")) {
            if (line.startsWith("save iba_dimension ") && line.contains(" number=" + number + " ")) {
                return line;
            }
        }
        return "";
    }

    @Test
    void platformImportOpensTheDimensionSelectionOfTheSystemAndReportsItsResult() {
        // Each platform item opens the dimension selection with its import type as callback; a
        // counted result becomes a message, and exceptionInterrupt gives the failure message.
        String out = JobRun.run("iba_dimension_list", "/system-sub/dimension.json", "param anaSystemId 1L",
                "item _toolbar_ epm", "return iba_dimensionselect {\"success\":2,\"failure\":1,\"message\":\"clash\"}",
                "item _toolbar_ bcm", "return iba_dimensionselect {\"exceptionInterrupt\":true}");
        assertTrue(out.contains("showForm form=iba_dimensionselect showType=Modal status=ADDNEW caption=选择导入维度 "
                + "params={importtype=epm, anaSystemId=1} callback=epm"));
        assertTrue(out.contains("message: 成功条数：2；失败条数：1；原因：clash。"));
        assertTrue(out.contains("message: 导入维度发生异常，请联系相关人员排查。"));
    }

    @Test
    void openingWithoutPermissionOnTheSystemIsRefused() {
        // (?s) lets .* span lines, and any system name between the quotes is accepted.
        assertTrue(JobRun.run("iba_dimension_list", "/system-sub/noperm.json")
                .matches("(?s).*preOpenForm cancelled: 您没有“[^”]+”的“查询”操作权限，请联系管理员。.*"));
    }
}
