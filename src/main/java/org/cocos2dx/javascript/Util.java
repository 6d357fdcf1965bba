/*
 * Posts form-encoded requests to the configured server on a worker thread and reports back on the
 * main thread, and keeps the login token in private shared preferences. A reply with code 0
 * becomes a map passed to success; any other code, or any exception, becomes a message that is
 * toasted and then passed to fail, so callers need not show it themselves.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lyzpt.feitianshu.R;

import org.json.JSONObject;

import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

public class Util {

    public interface RequestCallback {
        void success(Map<String, Object> body);
        void fail(String errMsg);
    }

    /**
     * Returns at once; the callback gets one call on the main looper, and success receives the
     * whole reply with data included as a nested map.
     */
    public static void request(Context context, String path, Map<String, Object> params, RequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    String form = "";
                    if (params != null) {
                        for (String key : params.keySet()) {
                            // Only values are URL-encoded and keys go in as they are, so
                            // {openId="a b"} gives openId=a+b, and a null value is sent as the
                            // text null.
                            form += (form.isEmpty() ? "" : "&") + key + "=" + URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
                        }
                    }
                    String token = getToken(context);
                    URLConnection connection = new URL(context.getString(R.string.server_url) + path).openConnection();
                    // With output enabled an HTTP connection sends a POST, and getOutputStream
                    // below would throw without it.
                    connection.setDoOutput(true);
                    if (token != null) {
                        connection.setRequestProperty("token", token);
                    }
                    connection.getOutputStream().write(form.getBytes("UTF-8"));
                    // The \A delimiter makes next() return the whole body as one token; an empty
                    // body throws and so becomes a fail message.
                    JSONObject json = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                    result = json.getInt("code") == 0 ? toMap(json) : json.optString("msg");
                } catch (Exception err) {
                    // String.valueOf turns a null message into the text null, so the reply is
                    // always a string.
                    result = String.valueOf(err.getMessage());
                }
                // A final copy is needed because result is assigned in two branches and the posted
                // Runnable cannot capture it.
                Object reply = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (reply instanceof Map) {
                            callback.success((Map<String, Object>) reply);
                        } else {
                            showToast(context, (String) reply);
                            callback.fail((String) reply);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Converts nested objects recursively; arrays and JSONObject.NULL stay as org.json values.
     */
    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static String md5(String text) throws NoSuchAlgorithmException {
        // Signum 1 keeps the digest positive, and %032x restores the leading zeros BigInteger
        // drops; "abc" gives 900150983cd24fb0d6963f7d28e17f72.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * A null token removes the key, so getToken then returns null, which is how logout clears the
     * session.
     */
    public static void setToken(Context context, String token) {
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("token", token).apply();
    }

    public static String getToken(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", null);
    }
}
