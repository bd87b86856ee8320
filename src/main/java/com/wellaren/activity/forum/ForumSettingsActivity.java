package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen of the rest of the program, started with its module's ARG_MODULE_ID.
 */
public class ForumSettingsActivity extends AppCompatActivity {
}
