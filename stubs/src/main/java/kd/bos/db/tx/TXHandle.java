// Stand-in for the platform's transaction handle: closing it commits the Store's writes since it opened, or undoes
// them when the work was marked for rollback, for running this module outside the platform.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Store.end(rollback);
    }
}
