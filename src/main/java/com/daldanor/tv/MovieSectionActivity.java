/*
 * Grid of posters for one panel category, fetched from player_api.php on the server link saved in
 * app_prefs. onCreate splits that link into host, user and password. fetchItems then tries
 * actions() one request at a time and moves on to the next action after a network failure or an
 * empty filtered result. The results are swapped into items on the UI thread and drawn by
 * PosterAdapter, and a tap opens detailActivity() with the id under idKey(). SeriesSectionActivity
 * reuses the whole flow by overriding those three methods.
 */
package com.daldanor.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All movies of one category (category_id, or "all" for every movie) in a 3-column grid, opened
 * by "More" in MoviesActivity. SeriesSectionActivity does the same for series.
 */
public class MovieSectionActivity extends Activity {

    private RecyclerView rvItems;
    private ProgressBar progressBar;
    private String xtreamHost, xtreamUser, xtreamPass, categoryId;
    /**
     * Read and replaced only on the UI thread; the network callback builds its own list and swaps
     * it in.
     */
    private final ArrayList<HashMap<String, String>> items = new ArrayList<>();

    /** Panel actions tried in turn until one gives a non-empty list. */
    protected String[] actions() { return new String[]{"get_vod_streams"}; }
    /** The item's id field, which is also the detail screen's extra. */
    protected String idKey() { return "stream_id"; }
    /**
     * Screen opened by a poster tap; it receives the id under the idKey() extra name, along with
     * name and icon.
     */
    protected Class<?> detailActivity() { return MovieDetailActivity.class; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section);

        categoryId = getIntent().getStringExtra("category_id");
        ((TextView) findViewById(R.id.tv_section_title)).setText(getIntent().getStringExtra("category_name"));
        findViewById(R.id.btn_back_section).setOnClickListener(v -> finish());
        progressBar = findViewById(R.id.progress_bar);
        rvItems = findViewById(R.id.rv_section_grid);
        rvItems.setLayoutManager(new GridLayoutManager(this, 3));
        rvItems.setAdapter(new PosterAdapter());

        // Without a chosen server there is nothing to ask, so the screen closes before any
        // request.
        String link = getSharedPreferences("app_prefs", MODE_PRIVATE).getString("selected_server_link", "");
        if (link.isEmpty()) {
            Toast.makeText(this, "لم يتم اختيار سيرفر", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Uri uri = Uri.parse(link);
        xtreamHost = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        xtreamUser = Uri.encode(uri.getQueryParameter("username"));
        xtreamPass = Uri.encode(uri.getQueryParameter("password"));

        progressBar.setVisibility(View.VISIBLE);
        fetchItems(0);
    }

    private void fetchItems(int index) {
        // Reached once every action has failed or found nothing. For the series subclass, index 2
        // ends the chain after get_series_streams and get_series, with a toast.
        if (index >= actions().length) {
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(this, "لا يوجد محتوى", Toast.LENGTH_SHORT).show();
            });
            return;
        }
        String url = xtreamHost + "/player_api.php?username=" + xtreamUser + "&password=" + xtreamPass + "&action=" + actions()[index];
        // A new client is built for each request. Callbacks arrive on a background thread, so
        // views are touched only inside runOnUiThread.
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            // A network failure moves on to the next action without any message.
            @Override
            public void onFailure(Call call, IOException e) { fetchItems(index + 1); }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ArrayList<HashMap<String, String>> found = new ArrayList<>();
                try {
                    JSONArray list = new JSONArray(response.body().string());
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject obj = list.getJSONObject(i);
                        // With "all" every entry passes. Otherwise the entry's category_id must
                        // equal the extra exactly, so a null extra drops every entry and the chain
                        // ends in the toast.
                        if (!"all".equals(categoryId) && !obj.optString("category_id", "").equals(categoryId)) continue;
                        // The poster falls back from cover to stream_icon to icon, and stays an
                        // empty string when none of them is present.
                        String icon = obj.optString("cover", "");
                        if (icon.isEmpty()) icon = obj.optString("stream_icon", "");
                        if (icon.isEmpty()) icon = obj.optString("icon", "");
                        HashMap<String, String> map = new HashMap<>();
                        map.put("name", obj.optString("name", "Unknown"));
                        map.put("icon", icon);
                        map.put("id", obj.optString(idKey(), ""));
                        found.add(map);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty result falls through to the next action, whether it comes from a parse
                // error, a non-array body or a category with no entries. Entries added before a
                // parse error are still shown.
                if (found.isEmpty()) { fetchItems(index + 1); return; }
                runOnUiThread(() -> {
                    items.clear();
                    items.addAll(found);
                    rvItems.getAdapter().notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                });
            }
        });
    }

    private class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.iptv_poster_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            HashMap<String, String> item = items.get(position);
            holder.title.setText(item.get("name"));
            // Focusable outside touch mode, so key navigation can move between posters while a
            // touch still clicks at once.
            holder.itemView.setFocusable(true);
            holder.itemView.setFocusableInTouchMode(false);
            holder.itemView.setClickable(true);
            // Glide loads the image at 200x300, with the logo poster as both placeholder and error
            // image.
            Glide.with(MovieSectionActivity.this).load(item.get("icon"))
                    .placeholder(R.drawable.logo_poster).error(R.drawable.logo_poster)
                    .apply(new RequestOptions().override(200, 300).centerCrop())
                    .into(holder.poster);
            // The item map is captured per bind, so each poster opens its own id. Movies send
            // stream_id and the series subclass sends series_id.
            holder.itemView.setOnClickListener(v -> startActivity(new Intent(MovieSectionActivity.this, detailActivity())
                    .putExtra(idKey(), item.get("id"))
                    .putExtra("name", item.get("name")).putExtra("icon", item.get("icon"))));
        }

        @Override public int getItemCount() { return items.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView title; ImageView poster;
            VH(View v) { super(v); title = v.findViewById(R.id.txt_poster_name); poster = v.findViewById(R.id.img_poster); }
        }
    }
}
