/*
 * Lets the user search plant names on the server and pick one result to return to the calling
 * screen. submit posts the search text and sends a Handler message: 1 carries the result array to
 * fill the list, and 2 only restores the search button after a failure. The submiting flag blocks
 * overlapping searches until one of those messages arrives. Tapping a row returns that species as
 * JSON with RESULT_OK, and a long press copies its Latin name. Request subscriptions are kept in
 * mDisposable and disposed in onDestroy.
 */
package org.wellerel.qtp;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.disposables.CompositeDisposable;

import rxhttp.wrapper.param.RxHttp;

public class GetSpeciesActivity extends AppCompatActivity {
    /**
     * Used to hide the soft keyboard when Enter starts a search.
     */
    InputMethodManager manager;
    /**
     * Holds the request subscriptions; clear() in onDestroy disposes them so no result arrives
     * after the screen is gone.
     */
    CompositeDisposable mDisposable;

    String sessionId;
    /**
     * Set in submit and cleared only by Handler messages 1 and 2; every path of the request sends
     * one of these, so the flag always returns to false.
     */
    Boolean submiting = false;

    /**
     * The Handler is created while the activity is constructed on the main thread, so the request
     * callbacks, whatever thread they run on, pass their UI work back to that thread.
     */
    Handler handler = new Handler(message -> {
        switch (message.what) {
            case 1:
                submiting = false;
                findViewById(R.id.search).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                RecyclerView recyclerView = findViewById(R.id.species_list);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                // A new adapter is built for each search, which replaces the previous result list.
                SpeciesAdapter adapter = new SpeciesAdapter((JsonArray) message.obj);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                return true;
            case 2:
                // Only restores the controls; rows from an earlier successful search stay visible.
                submiting = false;
                findViewById(R.id.search).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                return true;
            default:
                return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_species);
        SharedPreferences userInfo = getSharedPreferences("account", MODE_PRIVATE);
        this.sessionId = userInfo.getString("session", "");
        this.manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        this.mDisposable = new CompositeDisposable();
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        EditText editText = findViewById(R.id.search_text);
        editText.setOnKeyListener((v, keyCode, event) -> {
            boolean handled = false;

            // Only ACTION_DOWN counts, so one Enter press, which sends both down and up events,
            // submits once.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (this.manager.isActive()) {
                    this.manager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
                }
                this.submit(null);
                handled = false;
            }
            return handled;
        });

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        this.mDisposable.clear();
        super.onDestroy();
    }

    /**
     * Maps a type code to its localized label; any other code gives "", and a null code throws
     * NullPointerException in the string switch.
     */
    public String getType(String type) {
        switch (type) {
            case "species":
                return getString(R.string.species);
            case "family":
                return getString(R.string.familia);
            case "genus":
                return getString(R.string.genus);
        }
        return "";
    }

    public void submit(View view) {
        // A second tap while a request is in flight is ignored.
        if (submiting) return;
        submiting = true;
        findViewById(R.id.search).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        // The current text is sent as the form field "content" to the server base URL from the
        // string resources.
        this.mDisposable.add(RxHttp.postForm(getString(R.string.server) + "/get/iplant/plantLikeSearch")
                .add("content", ((EditText) findViewById(R.id.search_text)).getText())
                .asObject(JsonObject.class)
                .subscribe(object -> {
                    // If "success" is missing, get returns null and this line throws; RxJava then
                    // passes the exception to the error consumer below, which still resets the
                    // flag.
                    if (object.get("success").getAsBoolean()) {
                        JsonArray array = object.get("data").getAsJsonArray();
                        Message message = new Message();
                        message.what = 1;
                        message.obj = array;
                        handler.sendMessage(message);
                    } else {
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);
                }));
    }

    /**
     * Wraps the array it is given; the row count is the array size at bind time.
     */
    class SpeciesAdapter extends RecyclerView.Adapter<SpeciesAdapter.ViewHolder> {
        JsonArray speciesArray;

        // 构造函数
        SpeciesAdapter(JsonArray speciesArray) {
            this.speciesArray = speciesArray;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView familyLatin, familia, latin, genusLatin, genus, rank, nameCn;
            View view;

            ViewHolder(View view) {
                super(view);
                latin = view.findViewById(R.id.latin);
                familyLatin = view.findViewById(R.id.family_latin);
                genusLatin = view.findViewById(R.id.genus_latin);
                rank = view.findViewById(R.id.rank);
                familia = view.findViewById(R.id.familia);
                genus = view.findViewById(R.id.genus);
                this.view = view;
                nameCn = view.findViewById(R.id.name_cn);
            }
        }

        @Override
        public SpeciesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Inflating with the parent but attachToRoot false applies the parent's layout params
            // and leaves it to RecyclerView to add the row.
            View speciesView = layoutInflater.inflate(R.layout.item_list_species, parent, false);
            return new ViewHolder(speciesView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // "latin" is required: get returns null when it is absent, and getAsString then
            // throws. The other fields are optional, and an absent one clears the text a recycled
            // row still shows.
            JsonObject species = speciesArray.get(position).getAsJsonObject();
            holder.latin.setText(species.get("latin").getAsString());
            if (species.has("family_latin")) {
                holder.familyLatin.setText(species.get("family_latin").getAsString());
            } else {
                holder.familyLatin.setText("");
            }
            if (species.has("latin_cn")) {
                holder.nameCn.setText(species.get("latin_cn").getAsString());
                // a recycled row may have been hidden before
                holder.nameCn.setVisibility(View.VISIBLE);
            } else {
                holder.nameCn.setVisibility(View.GONE);
            }
            if (species.has("genus_latin")) {
                holder.genusLatin.setText(species.get("genus_latin").getAsString());
            } else {
                holder.genusLatin.setText("");
            }
            // The intent that launched this activity is reused as the result data, with the
            // species object as a JSON string in the "species" extra.
            holder.view.setOnClickListener(v -> {
                Intent i = GetSpeciesActivity.this.getIntent();
                i.putExtra("species", new Gson().toJson(species));
                GetSpeciesActivity.this.setResult(RESULT_OK, i);
                GetSpeciesActivity.this.finish();
            });
            // Returning true consumes the long press, so the click listener does not also fire and
            // end the screen.
            holder.view.setOnLongClickListener(v -> {
                try {
                    ClipboardManager clipboard = (ClipboardManager) GetSpeciesActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(species.get("latin").getAsString());
                    Toast.makeText(GetSpeciesActivity.this.getApplicationContext(), "物种信息复制成功", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return speciesArray.size();
        }
    }
}
