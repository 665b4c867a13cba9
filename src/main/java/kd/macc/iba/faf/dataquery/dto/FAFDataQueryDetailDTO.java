/*
 * What the drill-down of one summary row of an analysis model shows: the model, the summary row,
 * the collection log up to which data counts (0: all), whether dimension numbers are shown, the
 * data range (DataRangeEnum) and, optionally, the detail rows to keep.
 */
package kd.macc.iba.faf.dataquery.dto;

import java.io.Serializable;
import java.util.List;

public class FAFDataQueryDetailDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long modelId;
    private long summaryId;
    private long subExecLogId;
    private boolean showNumber;
    private String dataRange;
    private List<Long> detailIds;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(long summaryId) {
        this.summaryId = summaryId;
    }

    public long getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(long subExecLogId) {
        this.subExecLogId = subExecLogId;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    public String getDataRange() {
        return dataRange;
    }

    public void setDataRange(String dataRange) {
        this.dataRange = dataRange;
    }

    public List<Long> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(List<Long> detailIds) {
        this.detailIds = detailIds;
    }
}
