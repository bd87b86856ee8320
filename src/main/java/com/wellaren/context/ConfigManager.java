/*
 * Parses assets/config.json once, in the constructor, into a mutable Config whose public fields
 * every screen and service read. A missing file, bad JSON or a missing key throws
 * IllegalStateException, so the app cannot start without a complete config.
 */
package com.wellaren.context;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads the app's config from assets/config.json: the theme, the action bar colour and the forum module.
 */
public class ConfigManager {
    public final Config config = new Config();

    public static final class Config {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
        public long ForumModuleId;
        public String ForumUrl;
    }

    public ConfigManager(Context context) {
        try (InputStream in = context.getAssets().open("config.json")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token. An empty file makes next() throw, which also ends in
            // IllegalStateException.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            config.PrimaryBgColor = json.getString("PrimaryBgColor");
            config.ActionBarBgColor = json.getString("ActionBarBgColor");
            // org.json's getLong also accepts a number written as a string, such as "1".
            config.ForumModuleId = json.getLong("ForumModuleId");
            config.ForumUrl = json.getString("ForumUrl");
        } catch (Exception ex) {
            throw new IllegalStateException("assets/config.json", ex);
        }
    }
}
