/*
 * Closes itself as soon as the base class has finished onCreate.
 */
package com.on.activities;

import android.os.Bundle;

public class URLParserActivity extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
