/*
 * Helpers for the account kept in the "account" shared preferences: checking whether the saved
 * session is still valid on the server, logging in again with the saved phone and password, and
 * hashing strings with MD5. The network calls post forms to the server URL from resources and
 * update the same preferences from their answers.
 */
package org.wellerel.qtp.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.wellerel.qtp.R;

import rxhttp.wrapper.param.RxHttp;

public class CheckStatus {

    /**
     * Called on worker threads (the upload dialog's thread, SyncWorker), so the toasts go to the
     * main looper.
     */
    public static boolean checkUserLoginStatus(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        // The "nosession" default means nothing is saved, and the method then reports false
        // without any request.
        String session = preferences.getString("session", "nosession");
        boolean status;

        if (session.equals("nosession")) {
            status = false;
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), R.string.not_login, Toast.LENGTH_SHORT).show());
        } else {
            AtomicReference<Boolean> sessionStatus = new AtomicReference<>();
            sessionStatus.set(false);
            // subscribeOnCurrent keeps the request on the calling thread, hence the worker-thread
            // callers; the session is sent as the PHPSESSID cookie.
            RxHttp.postForm(context.getString(R.string.server) + "/user/user/getSessionStatus").subscribeOnCurrent()
                    .addHeader("cookie", "PHPSESSID=" + session).asObject(JsonObject.class).subscribe(jsonObject -> {
                // The server's data.isNormal flag decides the result; when false the account
                // preferences are cleared, so later calls see "nosession".
                sessionStatus.set(jsonObject.get("data").getAsJsonObject().get("isNormal").getAsBoolean());
                if (!sessionStatus.get()) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("account", Context.MODE_PRIVATE).edit();
                    editor.clear();
                    editor.apply();
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), R.string.not_login, Toast.LENGTH_SHORT).show());
                }
            }, e -> {
                // A failed request counts as not logged in but keeps the stored account.
                sessionStatus.set(false);
            });
            // Holds the callback's value once the request has finished on this thread, and the
            // initial false otherwise.
            status = sessionStatus.get();
        }

        return status;
    }

    /**
     * Posts the saved phone and password to the login endpoint; does nothing when no pwd is
     * stored.
     */
    public static void tryLogin(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        String crypttext = sharedPreferences.getString("pwd", "");
        if (crypttext != null && !crypttext.equals("")) {
            // The stored pwd is decoded with Base64Utils.decodeToString before being sent.
            String pwd = Base64Utils.decodeToString(crypttext);
            String phone = sharedPreferences.getString("phone", "");

            AtomicReference<Boolean> sessionStatus = new AtomicReference<>();
            sessionStatus.set(false);
            RxHttp.postForm(context.getString(R.string.server) + "/user/user/login").add("password", pwd)
                    .add("phone", phone).asString().subscribe(str -> {
                JSONObject jsonObject = new JSONObject(str);
                String status = jsonObject.getString("status");
                // Any status other than "error" counts as success, and data is itself a JSON
                // string parsed a second time.
                if (!status.equals("error")) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("account", Context.MODE_PRIVATE).edit();
                    String dataStr = jsonObject.getString("data");
                    JSONObject dataJsonObject = new JSONObject(dataStr);
                    String id = dataJsonObject.getString("id");
                    String mail = dataJsonObject.getString("email");
                    String username = dataJsonObject.getString("name");
                    String token = dataJsonObject.getString("token");
                    editor.putString("id", id);
                    editor.putString("email", mail);
                    editor.putString("name", username);
                    // The returned token becomes the session that checkUserLoginStatus sends as
                    // the cookie.
                    editor.putString("session", token);
                    // commit writes synchronously, unlike apply in checkUserLoginStatus.
                    editor.commit();
                }
            }, e -> {
                e.printStackTrace();
            });
        }

    }


    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or ""
     * for null or empty input.
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // b & 0xff turns a signed byte into 0 to 255, so -1 becomes 255 and prints as ff.
                String temp = Integer.toHexString(b & 0xff);
                // Single digits are padded, so 0x0a gives "0a" and each byte yields two
                // characters, 32 in all.
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }
}
