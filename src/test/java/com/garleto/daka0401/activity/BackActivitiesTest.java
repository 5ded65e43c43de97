/*
 * Builds each return trampoline screen through Robolectric's full create, start and resume setup,
 * and checks that it is already finishing, so neither screen is left showing once it has opened.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 45: the return trampolines close at once. */
@RunWith(RobolectricTestRunner.class)
public class BackActivitiesTest {
    @Test
    public void trampolinesCloseAtOnce() {
        assertTrue(Robolectric.buildActivity(OutBackActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(PddBackActivity.class).setup().get().isFinishing());
    }
}
