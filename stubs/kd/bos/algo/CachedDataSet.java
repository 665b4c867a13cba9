// Stands in for the platform's CachedDataSet: a DataSet's rows kept in the Algo cache under an id, read by pages.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {

    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final long expiresAt;

    CachedDataSet(String cacheId, RowMeta rowMeta, List<Object[]> rows, long expiresAt) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.expiresAt = expiresAt;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }

    /** Up to size rows from the 0-based start (fewer at the end, none past it). */
    public List<Row> getList(int start, int size) {
        if (isExpired()) {
            Algo.removeCacheDataSet(cacheId);
            throw new AlgoException("Cached DataSet expired: " + cacheId);
        }
        List<Row> list = new ArrayList<>();
        int from = Math.max(start, 0);
        int to = Math.min(rows.size(), from + Math.max(size, 0));
        for (int i = from; i < to; i++) {
            list.add(new RowX(rows.get(i).clone(), rowMeta));
        }
        return list;
    }

    /** A new DataSet over all the cached rows; with removeFromCache the cache entry is dropped. */
    public DataSet toDataSet(Algo algo, boolean removeFromCache) {
        if (removeFromCache) {
            Algo.removeCacheDataSet(cacheId);
        }
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}
