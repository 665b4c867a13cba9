// Stands in for the platform's TX: opens transactions over the in-memory store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle("required");
    }

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }

    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }
}
