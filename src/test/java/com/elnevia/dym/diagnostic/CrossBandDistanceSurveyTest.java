/*
 * Runs the cross-band distance survey from the desktop folder and checks that its output starts
 * with the expected first row and has a row numbered 15.
 */
package com.elnevia.dym.diagnostic;

import com.elnevia.DesktopRun;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class CrossBandDistanceSurveyTest {
    @Test
    public void surveysEveryBandBoundary() throws Exception {
        String out = DesktopRun.run(DesktopRun.DESKTOP, "", CrossBandDistanceSurvey.class.getName());
        assertTrue(out, out.startsWith("1\tbinom.binom.binon\tbinop.babab.babab\t"));
        assertTrue(out, out.contains("\n15\t"));
    }
}
