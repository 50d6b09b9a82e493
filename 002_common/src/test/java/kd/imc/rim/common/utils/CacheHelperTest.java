/*
 * Sets a RequestContext with a tenant and an account on the thread, then checks that CacheHelper
 * reads back the values added to a set and that removing them all leaves it empty.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

class CacheHelperTest {

    @Test
    void removeAllSetValuesEmptiesTheSetThatAddToSetFilled() {
        RequestContext ctx = new RequestContext();
        ctx.setTenantId("t1");
        ctx.setAccountId("a1");
        RequestContext.set(ctx);
        CacheHelper.addToSet("scan_set", new String[] {"a", "b"}, 60);
        String[] values = CacheHelper.getSetValues("scan_set");
        // Sorted first, since a set gives no order.
        Arrays.sort(values);
        assertArrayEquals(new String[] {"a", "b"}, values);
        CacheHelper.removeAllSetValues("scan_set");
        // Expects an empty array, not null.
        assertEquals(0, CacheHelper.getSetValues("scan_set").length);
    }
}
