// Stands in for the platform's TXHandle: a transaction over the in-memory store; a rollback restores the store.
package kd.bos.db.tx;

import kd.bos.orm.ORM;

public class TXHandle implements AutoCloseable {

    private final String name;
    private final Object[] snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle(String name) {
        this.name = name;
        this.snapshot = ORM.snapshot();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (rollback) {
            ORM.restore(snapshot);
        }
    }
}
