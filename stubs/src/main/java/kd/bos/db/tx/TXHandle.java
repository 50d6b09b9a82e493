// Stand-in for the platform's transaction handle: records whether the work was marked for rollback, for
// running this module outside the platform.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        // nothing to commit: the Store applies each save at once
    }
}
