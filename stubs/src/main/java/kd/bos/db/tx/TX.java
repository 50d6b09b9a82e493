// Stand-in for the platform's transaction entry (TX): opens a transaction of the in-memory Store on this thread, for
// running this module outside the platform.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TX {

    public static TXHandle required() {
        Store.begin();
        return new TXHandle();
    }
}
