/*
 * Launcher activity that colours its action bar from the config and puts a ForumAccountFragment
 * for the config's ForumModuleId into the content view. paintActionBar is static so that other
 * screens colour their bars the same way. refresh swaps in a fresh fragment whenever the shown
 * account must load again, as after a successful sign-in result.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.util.ErrorLogger;

/**
 * The launcher: shows the account screen of the config's forum module.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any fragment is added, so the bar is coloured on a restore as well as on a
        // first start.
        paintActionBar(this);
        // On a restore the fragment manager brings back the existing fragment, so refreshing only
        // on a first creation avoids throwing it away and loading again.
        if (savedInstanceState == null)
            refresh();
    }

    /** Paints the action bar with the config's ActionBarBgColor; a colour that does not parse is logged. */
    public static void paintActionBar(AppCompatActivity activity) {
        try {
            String color = ((ApplicationContext) activity.getApplication()).configManager.config.ActionBarBgColor;
            // Color.parseColor throws IllegalArgumentException for text such as "blue-ish", and
            // getSupportActionBar returns null under a theme without an action bar. Both end in
            // the catch, which leaves the bar as the theme draws it.
            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /** Shows the account screen anew for the same module, so that it loads again. */
    public void refresh() {
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplication()).configManager.config.ForumModuleId);
        ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(arguments);
        // replace, not add, so the old fragment is removed and the new one starts its load from
        // scratch.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A sign-in (request 3) changes the account shown.
        if (requestCode == 3 && resultCode == RESULT_OK)
            refresh();
    }
}
