/*
 * Stand-in for the forum server, which is outside code this project can't have: a small HTTP server on
 * localhost (port 0 takes a free one) that loads a forum from stubs/forumserver/forum.json and computes
 * every answer from that data and the sign-ins it has seen. Calls: GET config, POST login, POST logout,
 * GET statistics under /forum/; an error answers its status with {"message": ...}.
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public class ForumServer {
    public final JSONObject forum;
    public final Set<String> signedIn = new HashSet<String>();
    private final HttpServer http;

    public static class ForumError extends Exception {
        final int status;

        public ForumError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public ForumServer(int port) throws IOException, JSONException {
        forum = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/forumserver/forum.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/forum/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        http.start();
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/forum/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/forum/".length());
            Scanner request = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            JSONObject body = new JSONObject(request.hasNext() ? request.next() : "{}");
            if (call.equals("GET config"))
                answer = forum.getJSONObject("settings");
            else if (call.equals("POST login"))
                answer = login(body);
            else if (call.equals("POST logout"))
                answer = new JSONObject().put("success", signedIn.remove(member(body).getString("name")));
            else if (call.equals("GET statistics"))
                answer = statistics();
            else
                throw new ForumError(404, "No such call: " + call);
        } catch (ForumError error) {
            status = error.status;
            answer = message(error.getMessage());
        } catch (JSONException error) {
            status = 400;
            answer = message(error.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject message(String message) {
        try {
            return new JSONObject().put("message", message);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The member whose name and password hash the body gives. */
    private JSONObject member(JSONObject body) throws JSONException, ForumError {
        JSONArray members = forum.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (member.getString("name").equals(body.optString("userName"))
                    && member.getString("passwordHash").equals(body.optString("password")))
                return member;
        }
        throw new ForumError(401, "Wrong user name or password");
    }

    private JSONObject login(JSONObject body) throws JSONException, ForumError {
        JSONObject member = member(body);
        signedIn.add(member.getString("name"));
        return new JSONObject().put("userId", member.getLong("id")).put("userName", member.getString("name"))
                .put("avatarUrl", member.getString("avatarUrl"));
    }

    protected JSONObject statistics() throws JSONException, ForumError {
        JSONArray threads = forum.getJSONArray("threads");
        Set<Long> posters = new HashSet<Long>();
        long posts = 0;
        for (int i = 0; i < threads.length(); i++) {
            JSONArray threadPosts = threads.getJSONObject(i).getJSONArray("posts");
            posts += threadPosts.length();
            for (int j = 0; j < threadPosts.length(); j++)
                posters.add(threadPosts.getLong(j));
        }
        long guests = forum.getLong("guestsOnline");
        return new JSONObject().put("totalThreads", threads.length()).put("totalPosts", posts)
                .put("totalMembers", forum.getJSONArray("members").length()).put("activeMembers", posters.size())
                .put("totalOnline", signedIn.size() + guests).put("guestOnline", guests);
    }
}
