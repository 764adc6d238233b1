/*
 * Shows the library screen from LibraryActivity and sets the inherited isBasicASIGN flag after the
 * parent's setup has run.
 */
package no.galdeto.basicasigns.activity;

import android.os.Bundle;

import galdeto.asign.client.activity.library.LibraryActivity;

public class BALibraryActivity extends LibraryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isBasicASIGN = true;
    }
}
