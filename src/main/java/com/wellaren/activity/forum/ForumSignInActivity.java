/*
 * Sign-in screen that reads the typed user name and password and hashes the password with SHA-256.
 * A SignInTask then puts the pair into the shared ForumAccountService and asks the server to log
 * in. On success the pair is written to the CredentialStore under the module's account, and the
 * activity finishes with RESULT_OK so that its caller can reload. On failure the service's
 * credentials are cleared and the error's message is toasted.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.myanmar.online.sales.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumAccountInfo;
import com.wellaren.service.ForumAccountService;
import com.wellaren.task.AsyncLoadTask;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Signs in to the forum of the intent's ARG_MODULE_ID and, once the server accepts, stores the credentials
 * that the account screen reads.
 */
public class ForumSignInActivity extends AppCompatActivity {
    private ApplicationContext applicationContext;
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        applicationContext = (ApplicationContext) getApplication();
        // Yields 0 when the caller passed no module id; the sign-in then fills account 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userName = ((EditText) findViewById(R.id.user_name)).getText().toString();
                String password = ((EditText) findViewById(R.id.password)).getText().toString();
                // Only the hash is handed on; the plain password stays in the EditText.
                new SignInTask(userName, sha256(password)).execute();
            }
        });
    }

    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            // BigInteger(1, digest) reads the 32 bytes as a positive number, and %064x pads with
            // zeros, so the result is always 64 hex digits even when the digest starts with a zero
            // byte.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception ex) {
            // Every Java platform must provide SHA-256 and UTF-8, so this path is not expected to
            // run.
            throw new IllegalStateException(ex);
        }
    }

    private final class SignInTask extends AsyncLoadTask {
        private final String userName;
        private final String passwordHash;

        SignInTask(String userName, String passwordHash) {
            this.userName = userName;
            this.passwordHash = passwordHash;
        }

        @Override
        protected void onPreExecute() {
        }

        /** Returns null once signed in, else the error. */
        @Override
        protected Object doInBackground() {
            ForumAccountService service = applicationContext.forumAccountService;
            // loadUser reads these fields when it builds the login body, so they must be set
            // before the call.
            service.setCredentials(userName, passwordHash);
            try {
                service.loadUser(moduleId);
                return null;
            } catch (Exception ex) {
                // Rolling back leaves the service without credentials after a refused sign-in, so
                // a later load stays a guest instead of resending the wrong pair.
                service.setCredentials(null, null);
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Object error) {
            if (error == null) {
                // getAccount returns the same cached instance that loadUser just filled, and its
                // moduleId keys the stored credentials.
                ForumAccountInfo account = applicationContext.forumAccountService.getAccount(moduleId);
                applicationContext.credentialStore.setUserName(account, userName);
                applicationContext.credentialStore.setPassword(account, passwordHash);
                // Callers that started this screen for a result see RESULT_OK only after the
                // server accepted and the credentials were stored.
                setResult(RESULT_OK);
                finish();
            } else {
                // A ServerException carries the server's message field; any other exception shows
                // its own message, which may be null.
                Toast.makeText(ForumSignInActivity.this, ((Exception) error).getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
