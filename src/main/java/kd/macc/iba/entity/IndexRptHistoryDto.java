/*
 * One report the current user generated earlier, as the chat page lists it: the record's id and
 * bill number, the report's name, its file extension and when it was created.
 */
package kd.macc.iba.entity;

import java.io.Serializable;
import java.util.Date;

public class IndexRptHistoryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String billno;
    private String name;
    private String fileExt;
    private Date createTime;

    public IndexRptHistoryDto(Long id, String billno, String name, String fileExt, Date createTime) {
        this.id = id;
        this.billno = billno;
        this.name = name;
        this.fileExt = fileExt;
        this.createTime = createTime;
    }

    public Long getId() {
        return id;
    }

    public String getBillno() {
        return billno;
    }

    public String getName() {
        return name;
    }

    public String getFileExt() {
        return fileExt;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
