/*
 * Parameters of the index value tree's save and submit actions: the JSON of the tree of index
 * relations, which those actions store on the value-tree scheme.
 */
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
