/*
 * Checks that closing the routine creation screen stops it following the cache, using the shared
 * check from AppTestBase.
 */
package com.fenmetro.huepower.activities;

import com.fenmetro.huepower.AppTestBase;

import org.junit.Test;

public class CreateRoutineActivityTest extends AppTestBase {

    @Test
    public void closingTheScreenStopsItFollowingTheCache() throws Exception {
        assertClosingStopsFollowingTheCache(CreateRoutineActivity.class);
    }
}
