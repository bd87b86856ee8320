/*
 * Screen that colours its action bar the same way as MainActivity and, on a first creation only,
 * adds a ForumStatisticsFragment. The fragment receives the intent's module id, so it decides
 * which forum's counts to load.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.activity.MainActivity;
import com.wellaren.forum.account.ForumStatisticsFragment;

/**
 * Hosts the statistics screen of the module that the intent's ARG_MODULE_ID names.
 */
public class ForumStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.paintActionBar(this);
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // A missing extra yields 0, which is passed on unchanged.
            arguments.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            ForumStatisticsFragment fragment = new ForumStatisticsFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
