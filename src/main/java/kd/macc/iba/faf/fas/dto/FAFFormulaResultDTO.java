/*
 * What the index formula dialog returns to the index form: the formula expression, its translated
 * text, the formula description and the indexes the formula refers to.
 */
package kd.macc.iba.faf.fas.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 指标公式对话框的返回值：公式表达式、其翻译文本、公式描述和公式引用的指标
 */
public class FAFFormulaResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formulaExpress;
    private String formulaExpressTranslationDesc;
    private String desc;
    private DynamicObjectCollection indexArgs;

    public FAFFormulaResultDTO(String formulaExpress, String formulaExpressTranslationDesc, String desc,
                               DynamicObjectCollection indexArgs) {
        this.formulaExpress = formulaExpress;
        this.formulaExpressTranslationDesc = formulaExpressTranslationDesc;
        this.desc = desc;
        this.indexArgs = indexArgs;
    }

    public String getFormulaExpress() {
        return formulaExpress;
    }

    public String getFormulaExpressTranslationDesc() {
        return formulaExpressTranslationDesc;
    }

    public String getDesc() {
        return desc;
    }

    public DynamicObjectCollection getIndexArgs() {
        return indexArgs;
    }

}
