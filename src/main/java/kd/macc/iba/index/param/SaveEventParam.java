package kd.macc.iba.index.param;

import java.io.Serializable;

/**
 * 指标价值树保存、提交参数：指标关系树 JSON
 */
public class SaveEventParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String indexDataInfo;

    public String getIndexDataInfo() {
        return indexDataInfo;
    }

    public void setIndexDataInfo(String indexDataInfo) {
        this.indexDataInfo = indexDataInfo;
    }
}
