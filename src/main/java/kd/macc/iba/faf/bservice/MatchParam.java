/*
 * What the entity field picker is opened with: the bill to pick from, which field kinds match
 * (match type, level, extra and excluded data types), whether header fields may be picked, the
 * entry the pick is bound to, the field already matched, and for a period dimension the period
 * selection (mode, scope, start and end period).
 */
package kd.macc.iba.faf.bservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MatchParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billnumber;
    /**
     * Starts at -1 until a match type is set; the caller reads it as an int, never null.
     */
    private int matchtype = -1;
    /**
     * Starts at 2 when no level is set.
     */
    private int matchLevel = 2;
    /**
     * Both type lists start empty, so a fresh parameter has no extra and no excluded data types.
     */
    private List<Integer> extMatchDataType = new ArrayList<>();
    private List<Integer> notMatchType = new ArrayList<>();
    /**
     * Kept as the text "true" or "false", not as a boolean, and starts at "true", so header fields
     * may be picked unless it is set otherwise.
     */
    private String matchHead = "true";
    private String matchEntryBill;
    private String matchEntryEntity;
    /**
     * Held as a plain Object, so the field already matched can be stored in whatever form the
     * caller has.
     */
    private Object matched;
    private String selectMode;
    private Long dimensionPk;
    private String periodMatchscope;
    /**
     * Start and end period are plain Objects, stored as given with no check that the start comes
     * before the end.
     */
    private Object startPeriod;
    private Object endPeriod;

    public String getBillnumber() {
        return billnumber;
    }

    public void setBillnumber(String billnumber) {
        this.billnumber = billnumber;
    }

    public int getMatchtype() {
        return matchtype;
    }

    public void setMatchtype(int matchtype) {
        this.matchtype = matchtype;
    }

    public int getMatchLevel() {
        return matchLevel;
    }

    public void setMatchLevel(int matchLevel) {
        this.matchLevel = matchLevel;
    }

    /**
     * Returns the list itself, not a copy, so a caller adding to it changes this parameter.
     */
    public List<Integer> getExtMatchDataType() {
        return extMatchDataType;
    }

    public void setExtMatchDataType(List<Integer> extMatchDataType) {
        // Null becomes a new empty list, so the getter never hands back null.
        this.extMatchDataType = extMatchDataType == null ? new ArrayList<>() : extMatchDataType;
    }

    public List<Integer> getNotMatchType() {
        return notMatchType;
    }

    public void setNotMatchType(List<Integer> notMatchType) {
        // As with the extra types, null becomes an empty list.
        this.notMatchType = notMatchType == null ? new ArrayList<>() : notMatchType;
    }

    public String getMatchHead() {
        return matchHead;
    }

    public void setMatchHead(String matchHead) {
        this.matchHead = matchHead;
    }

    public String getMatchEntryBill() {
        return matchEntryBill;
    }

    public void setMatchEntryBill(String matchEntryBill) {
        this.matchEntryBill = matchEntryBill;
    }

    public String getMatchEntryEntity() {
        return matchEntryEntity;
    }

    public void setMatchEntryEntity(String matchEntryEntity) {
        this.matchEntryEntity = matchEntryEntity;
    }

    public Object getMatched() {
        return matched;
    }

    public void setMatched(Object matched) {
        this.matched = matched;
    }

    public String getSelectMode() {
        return selectMode;
    }

    public void setSelectMode(String selectMode) {
        this.selectMode = selectMode;
    }

    public Long getDimensionPk() {
        return dimensionPk;
    }

    public void setDimensionPk(Long dimensionPk) {
        this.dimensionPk = dimensionPk;
    }

    public String getPeriodMatchscope() {
        return periodMatchscope;
    }

    public void setPeriodMatchscope(String periodMatchscope) {
        this.periodMatchscope = periodMatchscope;
    }

    public Object getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Object startPeriod) {
        this.startPeriod = startPeriod;
    }

    public Object getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(Object endPeriod) {
        this.endPeriod = endPeriod;
    }
}
