package com.zaldelin.faberlicapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zaldelin.faberlicapp.R;

/**
 * Tells the user how to register through the app.
 */
public class HowToRegistr extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_registr);
    }
}
