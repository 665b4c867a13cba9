/*
 * The data filter of one Qing analysis data table in a scene: the table, its shown name, its
 * parent table, how the scene's fields map to the table's fields, and the filter conditions.
 */
package kd.macc.iba.scene.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.macc.iba.assistant.qing.filter.FilterItem;

/**
 * The class holds only data; the scene code reads and fills it through the accessors.
 */
public class DataFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 轻分析数据表 */
    private String qingDataTable;
    /** 轻分析数据表显示名称 */
    private String qingDataTableName;
    /** 父表 */
    private String parentTableName;
    /** 字段映射 */
    private List<FieldMap> fieldMap = new ArrayList<>();
    /** 过滤条件 */
    private List<FilterItem> filterItems = new ArrayList<>();

    /**
     * The no-argument constructor leaves both lists empty and the strings null; a serializer can
     * build an instance this way and then fill it through the setters.
     */
    public DataFilter() {
    }

    /**
     * This constructor keeps the given lists as they are, so a null argument replaces the empty
     * default.
     */
    public DataFilter(String qingDataTable, String qingDataTableName, String parentTableName, List<FieldMap> fieldMap,
                      List<FilterItem> filterItems) {
        this.qingDataTable = qingDataTable;
        this.qingDataTableName = qingDataTableName;
        this.parentTableName = parentTableName;
        this.fieldMap = fieldMap;
        this.filterItems = filterItems;
    }

    public String getQingDataTable() {
        return qingDataTable;
    }

    public void setQingDataTable(String qingDataTable) {
        this.qingDataTable = qingDataTable;
    }

    public String getQingDataTableName() {
        return qingDataTableName;
    }

    public void setQingDataTableName(String qingDataTableName) {
        this.qingDataTableName = qingDataTableName;
    }

    public String getParentTableName() {
        return parentTableName;
    }

    public void setParentTableName(String parentTableName) {
        this.parentTableName = parentTableName;
    }

    /**
     * The getters return the stored lists themselves, so changes through them change this filter.
     */
    public List<FieldMap> getFieldMap() {
        return fieldMap;
    }

    /**
     * Setting null here also replaces the empty default list.
     */
    public void setFieldMap(List<FieldMap> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public List<FilterItem> getFilterItems() {
        return filterItems;
    }

    public void setFilterItems(List<FilterItem> filterItems) {
        this.filterItems = filterItems;
    }
}
