// Stand-in for the platform's SaveServiceHelper: writes rows (with their entries) into the in-memory Store,
// giving new rows their ids, for running this module outside the platform.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    /** Inserts or updates each row; answers the saved rows. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.save(obj);
        }
        return Arrays.copyOf(dataEntities, dataEntities.length, Object[].class);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
