/*
 * Builds the shared objects once per process in dependency order: Fresco first, then the config,
 * then the service that reads the config's forum URL, then the credential store.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.service.ForumAccountService;

/**
 * The app's Application: holds the config, the forum service and the stored credentials for every screen.
 */
public class ApplicationContext extends Application {
    public ConfigManager configManager;
    public ForumAccountService forumAccountService;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        configManager = new ConfigManager(this);
        // Needs configManager to be set already, since every request reads its ForumUrl.
        forumAccountService = new ForumAccountService(configManager);
        credentialStore = new CredentialStore(this);
    }
}
