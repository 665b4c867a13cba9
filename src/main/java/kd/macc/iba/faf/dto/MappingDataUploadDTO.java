/*
 * The result of uploading mapping rows from Excel: each data row (source values, then target
 * values, in the order of the mapping's dimensions; base and assistant data already turned from
 * numbers into ids, -1 for a number not found) is checked and kept as a success or a failure with
 * its message, and the upload gets an overall status. It travels as JSON to the result dialog.
 */
package kd.macc.iba.faf.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.enums.MappingUploadStatusEnum;

public class MappingDataUploadDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FAFMappingDimensionDTO> dimensions = new ArrayList<>();
    private MappingUploadStatusEnum status;
    private List<SuccessRowData> successDataRows = new ArrayList<>();
    private List<FailedRowData> failedDataRows = new ArrayList<>();
    private transient Set<String> sourceKeys = new HashSet<>();

    public MappingDataUploadDTO() {
    }

    public MappingDataUploadDTO(List<FAFMappingDimensionDTO> dimensions) {
        this.dimensions = dimensions == null ? new ArrayList<>() : dimensions;
    }

    /**
     * Checks one row (excelRow is its 1-based row in the sheet) and files it as a success or a
     * failure: every base or assistant data number must exist, every source dimension must be
     * filled, and no two rows may map the same source values.
     */
    public void validateAndAddRowData(List<Object> rowData, int excelRow) {
        List<String> errors = new ArrayList<>();
        StringBuilder sourceKey = new StringBuilder();
        boolean sourceEmpty = false;
        for (int i = 0; i < dimensions.size(); i++) {
            FAFMappingDimensionDTO dimension = dimensions.get(i);
            Object value = i < rowData.size() ? rowData.get(i) : null;
            boolean isSource = dimension.getFieldNumber() != null && dimension.getFieldNumber().startsWith("source");
            DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getType());
            boolean reference = type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA;
            if (reference && value != null && "-1".equals(String.valueOf(value))) {
                errors.add(String.format(ResManager.loadKDString("维度“%s”的编号不存在", "MappingDataUploadDTO_0",
                        "macc-iba-formplugin"), dimension.getName()));
            }
            boolean empty = value == null || "".equals(String.valueOf(value).trim()) || (reference && "0".equals(String.valueOf(value)));
            if (isSource) {
                sourceEmpty |= empty;
                sourceKey.append(value).append('|');
            }
        }
        if (sourceEmpty) {
            errors.add(ResManager.loadKDString("源维度值不能为空", "MappingDataUploadDTO_1", "macc-iba-formplugin"));
        }
        if (errors.isEmpty() && !sourceKeys.add(sourceKey.toString())) {
            errors.add(ResManager.loadKDString("源维度值重复", "MappingDataUploadDTO_2", "macc-iba-formplugin"));
        }
        if (errors.isEmpty()) {
            successDataRows.add(new SuccessRowData(excelRow, rowData));
        } else {
            failedDataRows.add(new FailedRowData(excelRow, String.format(ResManager.loadKDString("第%1$s行：%2$s。", "MappingDataUploadDTO_3",
                    "macc-iba-formplugin"), excelRow, String.join("；", errors))));
        }
    }

    public List<FAFMappingDimensionDTO> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<FAFMappingDimensionDTO> dimensions) {
        this.dimensions = dimensions;
    }

    public MappingUploadStatusEnum getStatus() {
        return status;
    }

    public void setStatus(MappingUploadStatusEnum status) {
        this.status = status;
    }

    public List<SuccessRowData> getSuccessDataRows() {
        return successDataRows;
    }

    public void setSuccessDataRows(List<SuccessRowData> successDataRows) {
        this.successDataRows = successDataRows;
    }

    public List<FailedRowData> getFailedDataRows() {
        return failedDataRows;
    }

    public void setFailedDataRows(List<FailedRowData> failedDataRows) {
        this.failedDataRows = failedDataRows;
    }

    /**
     * A row that passed: its sheet row and its values.
     */
    public static class SuccessRowData implements Serializable {

        private static final long serialVersionUID = 1L;

        private int rowNumber;
        private List<Object> successDataRows;

        public SuccessRowData() {
        }

        public SuccessRowData(int rowNumber, List<Object> successDataRows) {
            this.rowNumber = rowNumber;
            this.successDataRows = successDataRows;
        }

        public int getRowNumber() {
            return rowNumber;
        }

        public void setRowNumber(int rowNumber) {
            this.rowNumber = rowNumber;
        }

        public List<Object> getSuccessDataRows() {
            return successDataRows;
        }

        public void setSuccessDataRows(List<Object> successDataRows) {
            this.successDataRows = successDataRows;
        }
    }

    /**
     * A row that failed: its sheet row and why.
     */
    public static class FailedRowData implements Serializable {

        private static final long serialVersionUID = 1L;

        private int rowNumber;
        private String failMessage;

        public FailedRowData() {
        }

        public FailedRowData(int rowNumber, String failMessage) {
            this.rowNumber = rowNumber;
            this.failMessage = failMessage;
        }

        public int getRowNumber() {
            return rowNumber;
        }

        public void setRowNumber(int rowNumber) {
            this.rowNumber = rowNumber;
        }

        public String getFailMessage() {
            return failMessage;
        }

        public void setFailMessage(String failMessage) {
            this.failMessage = failMessage;
        }
    }
}
