// Stands in for the platform's IQingDataProvider: a form plug-in that serves columns and pages of rows to the analysis client.
package kd.bos.entity.qing;

public interface IQingDataProvider {

    QingMeta getMeta(String pageId);

    /** Rows from startRow (one-based) on, at most limit of them. */
    QingData getData(String pageId, int startRow, int limit);

    default String getSchemaAdditionalTag(String pageId) {
        return "";
    }
}
