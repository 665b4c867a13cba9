/*
 * Checks two behaviours against the analysis data file. The first is downloading a report record's
 * stored file from its bill number link. The second is the five-level limit on value tree groups,
 * together with save-and-new keeping the chosen parent.
 */
package kd.macc.iba.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.macc.iba.JobRun;

class ReportRecordAndGroupTest {

    @Test
    void billNumberLinkDownloadsTheStoredFileOrTellsItFailed() throws Exception {
        JobRun run = new JobRun("/formplugin/analysis.json");
        // Only the first record's file is put in the file service, so row 0 downloads and row 1
        // fails.
        FileServiceFactory.getAttachmentFileService().upload("reports/monthly.docx",
                new ByteArrayInputStream("report".getBytes(StandardCharsets.UTF_8)));
        String out = run.start("iba_reportrecord_list", "link billno 0", "link billno 1").output();
        // no extension on the record: downloaded as docx
        assertTrue(out.contains("/Monthly.docx?id="), out);
        assertTrue(out.contains("success: 下载成功。"), out);
        assertTrue(out.contains("tip: 下载失败，请查看日志。"), out);
        // A link click downloads the file without opening the record.
        assertFalse(out.contains("> open iba_reportrecord "), out);
    }

    @Test
    void groupUnderLevelFiveIsRefusedAndSaveAndNewKeepsTheParent() {
        String out = JobRun.run("iba_valuetreegroup", "/formplugin/analysis.json",
                "set parent 5", "op save", "set parent 1", "op saveandnew");
        // With parent 5 the save is cancelled right after the level tip.
        assertTrue(out.contains("tip: “价值树分组”最多只能创建5级。\n[iba_valuetreegroup] operation save cancelled"), out);
        // Save-and-new sets the parent of the fresh form back to 1.
        assertTrue(out.contains("operation saveandnew success\n[iba_valuetreegroup] value parent = 1"), out);
        // saved one level below its parent
        assertTrue(out.contains("save iba_valuetreegroup id=") && out.contains("parent=1 level=2"), out);
    }
}
