/*
 * Hosts the settings screen: it inflates its layout, installs the layout's toolbar as the action
 * bar, titles it with the settings string and shows an up arrow.
 */
package com.welvezo.conjugatorportuguese.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.welvezo.conjugatorportuguese.R;

public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setTitle(R.string.menu_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
