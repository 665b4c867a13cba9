// Stands in for the platform's CRFormula: a condition made of a filter-grid condition and an expression, with the expression's translation.
package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.entity.filter.FilterCondition;

public class CRFormula implements Serializable {
    private static final long serialVersionUID = 1L;

    private FilterCondition filterCondition;
    private String expression;
    private String exprTran;
    private String exprDesc;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The expression with field keys turned into field names. */
    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
