/*
 * Client for the forum server, plus a cache of one account per module. Every request goes through
 * call, which appends a path to the config's ForumUrl, sends an optional JSON body and turns any
 * non-200 answer into a ServerException. loadConfig and loadUser then write their results into the
 * cached ForumAccountInfo of the module. The user name and password hash are held once for the
 * whole service, not per module, and setCredentials must run before loadUser or signOut has
 * anything to send.
 */
package com.wellaren.service;

import com.wellaren.context.ConfigManager;
import com.wellaren.data.forum.ForumAccountInfo;
import com.wellaren.data.forum.ForumStatisticsData;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Talks JSON over HTTP to the forum server under the config's forum URL, and holds one account per module
 * for the app's life, so that every screen shares its state.
 */
public class ForumAccountService {
    /**
     * Shared by all modules; hasCredentials needs both of these to be non-null.
     */
    public String userName;
    public String password;
    private final ConfigManager configManager;
    /**
     * Touched only inside the synchronized getAccount; entries are created on first use and never
     * removed.
     */
    private final Map<Long, ForumAccountInfo> accounts = new HashMap<Long, ForumAccountInfo>();

    public ForumAccountService(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * success is true only when data was filled; otherwise message holds the server's text, which
     * may be null.
     */
    public static class ServiceResult<T> {
        public boolean success;
        public T data;
        public String message;
    }

    /** An error answer of the server, with its message. */
    public static class ServerException extends IOException {
        /**
         * Extending IOException lets callers that handle only IOException catch server refusals
         * too.
         */
        public ServerException(String message) {
            super(message);
        }
    }

    /**
     * Synchronized because the sign-in task reaches this through loadUser on a background thread
     * while screens call it on the main thread. The same moduleId always returns the same
     * instance, so fields set here are seen by every holder.
     */
    public synchronized ForumAccountInfo getAccount(long moduleId) {
        ForumAccountInfo account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccountInfo(moduleId);
            accounts.put(moduleId, account);
        }
        return account;
    }

    /**
     * The request does not depend on moduleId; the answer is stored only under the given module.
     * The old config stays in place if the request or parsing fails.
     */
    public void loadConfig(long moduleId) throws IOException, JSONException {
        JSONObject json = call("GET", "config", null);
        ForumAccountInfo.ForumConfig config = new ForumAccountInfo.ForumConfig();
        // optString with a null fallback keeps an absent key null, which the account's checks read
        // as off.
        config.allowSignUp = json.optString("allowSignUp", null);
        config.guestMemberList = json.optString("guestMemberList", null);
        config.guestSearch = json.optString("guestSearch", null);
        config.memberListHidden = json.optString("memberListHidden", null);
        config.messageEnabled = json.optString("messageEnabled", null);
        config.conversationEnabled = json.optString("conversationEnabled", null);
        getAccount(moduleId).forumConfig = config;
    }

    public boolean hasCredentials() {
        return userName != null && password != null;
    }

    public void setCredentials(String userName, String passwordHash) {
        this.userName = userName;
        this.password = passwordHash;
    }

    /** Signs in with the held credentials; without them the account stays a guest. */
    public void loadUser(long moduleId) throws IOException, JSONException {
        // Without credentials this returns without a request and leaves any earlier user in place.
        if (!hasCredentials())
            return;
        JSONObject json = call("POST", "login", credentials());
        ForumAccountInfo.ForumUser user = new ForumAccountInfo.ForumUser();
        // userId and userName are required: an answer without them throws JSONException before the
        // account's user is touched.
        user.userId = json.getLong("userId");
        user.userName = json.getString("userName");
        user.avatarUrl = json.optString("avatarUrl", null);
        // Only a complete answer reaches this assignment, so isSignedIn turns true only after a
        // full login.
        getAccount(moduleId).user = user;
    }

    /**
     * Never throws: a network error, a refusal, or an answer without a success field is logged and
     * reported as false. It does not clear the held credentials or the account's user.
     */
    public boolean signOut(long moduleId) {
        try {
            return call("POST", "logout", credentials()).getBoolean("success");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /**
     * Only a ServerException becomes a result with success false and the server's message; network
     * and parse errors reach the caller as exceptions.
     */
    public ServiceResult<ForumStatisticsData> getStatistics(long moduleId) throws IOException, JSONException {
        ServiceResult<ForumStatisticsData> result = new ServiceResult<ForumStatisticsData>();
        try {
            JSONObject json = call("GET", "statistics", null);
            ForumStatisticsData data = new ForumStatisticsData();
            data.totalThreads = count(json, "totalThreads");
            data.totalPosts = count(json, "totalPosts");
            data.totalMembers = count(json, "totalMembers");
            data.activeMembers = count(json, "activeMembers");
            data.totalOnline = count(json, "totalOnline");
            data.guestOnline = count(json, "guestOnline");
            result.data = data;
            result.success = true;
        } catch (ServerException ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so each gives null. Any
     * other value that is not numeric throws JSONException.
     */
    private static Long count(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getLong(name);
    }

    private JSONObject credentials() throws JSONException {
        // org.json drops a key whose value is put as null, so without credentials the body is an
        // empty object.
        return new JSONObject().put("userName", userName).put("password", password);
    }

    private JSONObject call(String method, String path, JSONObject body) throws IOException, JSONException {
        // ForumUrl and the path are joined as they stand, so the base must end with a slash:
        // "/api/" plus "login" gives "/api/login".
        HttpURLConnection connection = (HttpURLConnection) new URL(configManager.config.ForumUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                // setDoOutput must come before getOutputStream, and the body must be written
                // before the response code is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            // Sends the request now if writing a body did not already send it.
            int status = connection.getResponseCode();
            try (InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream()) {
                // The whole body must be one JSON object. An empty body makes next() throw
                // NoSuchElementException, which is unchecked and passes the declared exceptions
                // by.
                JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                // Any status other than exactly 200 is a failure. The error body is parsed first
                // so that its message field can travel in the ServerException; a missing field
                // gives a null message.
                if (status != HttpURLConnection.HTTP_OK)
                    throw new ServerException(json.optString("message", null));
                return json;
            }
        } finally {
            // Runs even when the server refuses or parsing throws, after the try-with-resources
            // has closed the stream.
            connection.disconnect();
        }
    }
}
