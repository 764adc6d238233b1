/*
 * A callback pair that receives either the built SDK or the IOException that stopped the build.
 */
package com.elnevia.sdk.android;

import java.io.IOException;

public interface W3wLoadedListener {
    void loaded(W3wAndroidSDK sdk);
    void fail(IOException e);
}
