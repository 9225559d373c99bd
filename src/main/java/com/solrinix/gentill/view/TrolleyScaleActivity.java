/*
 * Shows the activity_trolley_scale layout only; no views are wired and no data is loaded here.
 */
package com.solrinix.gentill.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.solrinix.gentill.R;

public class TrolleyScaleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trolley_scale);
    }
}
