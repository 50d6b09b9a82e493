// Stand-in for the platform's transaction entry (TX): hands out handles that record a rollback mark (the
// in-memory Store is not rolled back), for running this module outside the platform.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
