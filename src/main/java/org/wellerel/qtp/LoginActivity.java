/*
 * Checks that both fields are filled, posts them as a form to the server's login path and parses
 * the JSON reply. An "error" status shows a toast. Otherwise the user's id, email, name, token,
 * phone and encoded password are committed, and then on the UI thread the result is set, the start
 * screen opened and this screen closed. The request is held in mDisposable and cleared in
 * onDestroy.
 */
package org.wellerel.qtp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.disposables.CompositeDisposable;

import org.json.JSONObject;
import org.wellerel.qtp.tool.Base64Utils;

import rxhttp.wrapper.param.RxHttp;

/**
 * Signs in with phone and password. The account is stored in "account" as CheckStatus.tryLogin
 * reads it; the start screen gets "logged" and the new session comes back as the result.
 */
public class LoginActivity extends AppCompatActivity {
    private final CompositeDisposable mDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.sign_in).setOnClickListener(v -> signIn());
    }

    @Override
    protected void onDestroy() {
        mDisposable.clear();
        super.onDestroy();
    }

    private void signIn() {
        EditText phone = findViewById(R.id.phone);
        EditText password = findViewById(R.id.password);
        // Phone is checked before password, so an empty phone is flagged first.
        for (EditText editText : new EditText[]{phone, password}) {
            if (editText.getText().toString().isEmpty()) {
                editText.setError(getString(R.string.error_field_required));
                editText.requestFocus();
                return;
            }
        }
        String phoneText = phone.getText().toString();
        String passwordText = password.getText().toString();
        mDisposable.add(RxHttp.postForm(getString(R.string.server) + "/user/user/login")
                .add("phone", phoneText).add("password", passwordText).asString()
                .subscribe(str -> {
                    // A reply that is not JSON or lacks a key throws inside this callback; RxJava
                    // passes that to the error handler below, which shows the same failure toast.
                    JSONObject jsonObject = new JSONObject(str);
                    if (jsonObject.getString("status").equals("error")) {
                        runOnUiThread(() -> Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show());
                        return;
                    }
                    JSONObject data = jsonObject.getJSONObject("data");
                    String token = data.getString("token");
                    // commit writes synchronously, so the stored account is in place before the
                    // start screen is opened.
                    getSharedPreferences("account", MODE_PRIVATE).edit()
                            .putString("id", data.getString("id"))
                            .putString("email", data.getString("email"))
                            .putString("name", data.getString("name"))
                            .putString("session", token)
                            .putString("phone", phoneText)
                            .putString("pwd", Base64Utils.encodeToString(passwordText))
                            .commit();
                    runOnUiThread(() -> {
                        // The caller receives the new token as "session".
                        setResult(RESULT_OK, new Intent().putExtra("session", token));
                        startActivity(new Intent(this, StartActivity.class).putExtra("logged", true));
                        finish();
                    });
                }, e -> {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show());
                }));
    }
}
