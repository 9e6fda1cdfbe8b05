/*
 * Shows the address search screen by inflating its layout when the activity is created, and does
 * nothing more.
 */
package com.torvavex.bikerider;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AddressSearchActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_search);
    }
}
