/*
 * A date range as the date-range dialog returns it and as a dimension's "between" condition keeps
 * it: stored as "yyyy-MM-dd,yyyy-MM-dd" (an empty side is open) and shown with a tilde between the
 * dates. The date-range dialogs, index filters and index calculation read and write it.
 */
package kd.macc.iba.faf.fas.dto;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 日期范围：日期范围对话框的返回值，也是维度条件“介于”的取值
 * <p>
 * getDateRange 为存储串 "yyyy-MM-dd,yyyy-MM-dd"（一侧为空表示不限），parse 为其逆过程。
 * </p>
 */
public class FAFDateRange implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String PATTERN = "yyyy-MM-dd";
    private static final String SEPARATOR = ",";

    private Date startDate;
    private Date endDate;

    public FAFDateRange() {
    }

    public FAFDateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * 存储串，如 "2024-01-01,2024-03-31"
     */
    public String getDateRange() {
        return format(startDate) + SEPARATOR + format(endDate);
    }

    /**
     * 显示文本，如 "2024-01-01 ~ 2024-03-31"
     */
    public String getShowText() {
        return format(startDate) + " ~ " + format(endDate);
    }

    /**
     * 由存储串还原日期范围；空串为不限的范围
     */
    public static FAFDateRange parse(String dateRange) {
        FAFDateRange range = new FAFDateRange();
        if (StringUtils.isBlank(dateRange)) {
            return range;
        }
        String[] parts = dateRange.split(SEPARATOR, -1);
        range.setStartDate(parseDate(parts[0]));
        range.setEndDate(parts.length > 1 ? parseDate(parts[1]) : null);
        return range;
    }

    private static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat(PATTERN).format(date);
    }

    private static Date parseDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(PATTERN).parse(text.trim());
        } catch (ParseException ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期范围中的日期“%s”无效。", "FAFDateRange_0",
                    "macc-iba-common"), text));
        }
    }

    @Override
    public String toString() {
        return getShowText();
    }
}
