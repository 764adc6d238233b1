package com.elnevia.dym.diagnostic;

import java.io.IOException;

/**
 * Entry point; the body is empty, so running it has no effect.
 */
class CrossBandDistanceSurvey
{
    public static void main(String[] argv) throws IOException
    {
    }
}
