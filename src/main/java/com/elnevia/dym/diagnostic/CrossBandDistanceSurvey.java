package com.elnevia.dym.diagnostic;

import com.elnevia.LatLng;
import com.elnevia.W3wLanguageEnum;
import com.elnevia.core.W3wPosition;
import com.elnevia.core.W3wSDK;
import com.elnevia.dym.geo.GeoMath;

import java.io.File;
import java.io.IOException;

/**
 * Entry point: for each band boundary, prints the distance between the last square of the band
 * below and the first square of the band, read from w3w-data under the working directory.
 */
class CrossBandDistanceSurvey
{
    public static void main(String[] argv) throws IOException
    {
        W3wSDK sdk = new W3wSDK(System.getProperty("user.dir") + File.separator + "w3w-data");
        for (int band = 1; band < 16; band++) {
            // Band b starts at (2500b)^3, the address (2500b, 0, 0); the one before it is
            // (2500b-2, 2500b-2, 2500b-1).
            int x = 2500 * band;
            W3wPosition last = sdk.convertW3WNumbersToPosition(W3wLanguageEnum.ENGLISH, new int[]{x - 2, x - 2, x - 1}, false);
            W3wPosition first = sdk.convertW3WNumbersToPosition(W3wLanguageEnum.ENGLISH, new int[]{x, 0, 0}, false);
            double d = GeoMath.distance(new LatLng(last.getLat(), last.getLng()), new LatLng(first.getLat(), first.getLng()));
            System.out.println(String.format("%d\t%s\t%s\t%.0fkm", band, last.getW3W(), first.getW3W(), d / 1000));
        }
    }
}
