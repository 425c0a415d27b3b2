/*
 * Drives fu with two test doubles. The ed built by fewerThan yields a dr that depends on a shared
 * run counter, and the fr built by body raises that counter and returns a chosen dr on a chosen
 * run. Each test checks the number of runs and the result; the last test checks equality, hash and
 * text. runs starts at zero in every test because JUnit makes a new instance per test method.
 */
package com.ironsource.adqualitysdk.sdk.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class fuTest {
    private int runs;

    /** True while the body has run fewer than the given times. */
    private ed fewerThan(int limit) {
        return new ed() {
            @Override public dr ﻛ(dq data, co_2 context) { return new dr(runs < limit); }
            @Override public String toString() { return "runs < " + limit; }
        };
    }

    /** Counts its runs and gives the result `flow` on the given run. */
    private fr body(int flowOnRun, int flow, dr returned) {
        // runs is raised before the check, so run 1 is the first call; flowOnRun 0 never matches
        // and the body never returns a flow.
        return new fr() {
            @Override public dr ｋ(dq data, co_2 context) {
                runs++;
                return runs == flowOnRun ? (returned != null ? returned : new dr(null, flow)) : new dr(runs);
            }
            @Override public String toString() { return "runs++"; }
        };
    }

    private static void assertEmpty(dr result) {
        // All three of dr's checks must be false.
        assertFalse(result.ﾇ() || result.ｋ() || result.ﻐ());
    }

    @Test
    public void loopsWhileTheConditionHolds() {
        // With limit 3 and no flow, the body is called three times.
        assertEmpty(new fu(fewerThan(3), body(0, dr.NORMAL, null)).ｋ(new dq(), new co_2()));
        assertEquals(3, runs);
    }

    @Test
    public void breakEndsTheLoopWithAnEmptyResult() {
        // BREAK returned on run 2 leaves runs at 2, short of the limit of 5.
        assertEmpty(new fu(fewerThan(5), body(2, dr.BREAK, null)).ｋ(new dq(), new co_2()));
        assertEquals(2, runs);
    }

    @Test
    public void returnIsHandedBackAtOnce() {
        dr returned = new dr("done", dr.RETURN);
        // assertSame requires the very dr the body returned, not a copy.
        assertSame(returned, new fu(fewerThan(5), body(1, dr.RETURN, returned)).ｋ(new dq(), new co_2()));
        assertEquals(1, runs);
    }

    @Test
    public void equalityHashAndText() {
        ed condition = fewerThan(1);
        fr loopBody = body(0, dr.NORMAL, null);
        fu loop = new fu(condition, loopBody);
        assertEquals(loop, new fu(condition, loopBody));
        assertEquals(loop.hashCode(), new fu(condition, loopBody).hashCode());
        assertEquals(new fu(null, null), new fu(null, null));
        assertNotEquals(loop, new fu(condition, body(0, dr.NORMAL, null)));
        // Each call to fewerThan or body makes a new anonymous object, so a loop built from a
        // fresh condition or a fresh body is not equal to the original.
        assertNotEquals(loop, new fu(fewerThan(1), loopBody));
        assertNotEquals(loop.hashCode(), new fu(fewerThan(1), loopBody).hashCode());
        assertTrue(loop.toString().contains("runs < 1"));
        assertTrue(loop.toString().contains("runs++"));
    }
}
