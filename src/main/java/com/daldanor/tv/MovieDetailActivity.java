/*
 * Shows the details of one movie from an Xtream-style IPTV server and starts its playback.
 * onCreate reads the stream id, name and icon from the launching intent and the saved server link,
 * then builds the views. getIptvConfig and parseLoginData split the link into host and
 * credentials, and fetchMovieDetails asks for get_vod_info; any failure there falls back to
 * scanning get_vod_streams for the same stream_id. Either path stores stream_url and
 * container_extension in fields, fills the views through updateUI on the UI thread, and then loads
 * up to ten random other movies as the similar row. The watch button later reads those fields to
 * build the playback URL, records history and opens PlayerActivity.
 */
package com.daldanor.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are filled in a fixed order: intent extras and the server link in onCreate, connection
 * parts in parseLoginData, and stream details in OkHttp callbacks that run off the UI thread;
 * watchMovie reads all of them when the user presses watch.
 */
public class MovieDetailActivity extends AppCompatActivity {

    /**
     * onCreate finishes the activity when streamId is null or empty, so later code calls
     * streamId.equals and builds request URLs without a null check.
     */
    private String streamId, movieName, movieIcon;
    private SharedPreferences prefs;
    /**
     * The saved server link is the source of host and credentials and is also passed to
     * FavoritesManager and WatchHistoryManager.
     */
    private String currentServerLink;
    
    /**
     * Set in parseLoginData: the host is scheme, host and optional port with no trailing slash,
     * and user and password are already URL-encoded.
     */
    private String xtreamHost, xtreamUser, xtreamPass;
    /**
     * Stays empty unless a response carries a non-empty value, and an empty value in a later
     * response never overwrites one already stored.
     */
    private String containerExtension = ""; // Store extension from API
    /**
     * Assigned on every successful parse, so an empty value from the fallback path clears it;
     * while empty, watchMovie builds the URL itself.
     */
    private String directStreamUrl = ""; // Store direct stream URL from API

    private ImageView imgPoster, imgSmallPoster, imgTrailerThumb;
    private TextView tvName, tvDuration, tvQuality, tvPlot, tvYear;
    private TextView tvDirector, tvGenre, tvCastShort;
    private TextView tvMessage;
    private RecyclerView rvCast, rvSimilar;
    private Button btnWatch;
    private ProgressBar progressBar;
    private NestedScrollView scrollView;
    private ImageView btnBack, btnFavorite;
    private TextView tvRating;
    private LinearLayout crewContainer;

    /**
     * Both lists are cleared and refilled rather than replaced, and each adapter keeps a reference
     * to the same list instance.
     */
    private List<HashMap<String, String>> castList = new ArrayList<>();
    private List<HashMap<String, String>> similarList = new ArrayList<>();

    /**
     * A new dialog is created on each watch click; onDestroy dismisses it if it is still showing.
     */
    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout that fails to inflate shows the error text and closes the screen instead of
        // crashing it.
        try {
            // Set content view first
            setContentView(R.layout.activity_movie_detail);
        } catch (Exception e) {
            Toast.makeText(this, "خطأ في تحميل التصميم: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        // getIptvConfig reads this same preference key again when it starts loading.
        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        currentServerLink = prefs.getString("selected_server_link", "");

        streamId = getIntent().getStringExtra("stream_id");
        movieName = getIntent().getStringExtra("name");
        movieIcon = getIntent().getStringExtra("icon");

        // Both checks run before any view lookup or request, so nothing is loaded with a missing
        // id or server.
        if (streamId == null || streamId.isEmpty()) {
            Toast.makeText(this, "معرف الفيلم غير موجود", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (currentServerLink.isEmpty()) {
            Toast.makeText(this, "لم يتم اختيار سيرفر بعد", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Order matters: setupRecyclerViews and setupNavigation use fields that initViews assigns,
        // and getIptvConfig starts requests whose callbacks write into those views. Any exception
        // during setup closes the activity.
        try {
            initViews();
            setupRecyclerViews();
            setupNavigation();
            getIptvConfig();
        } catch (Exception e) {
            Toast.makeText(this, "خطأ: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still on screen when the activity goes away is dismissed here so it is not left
        // attached to a dead window.
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Looks up every view, shows the intent's name and icon at once as placeholders, and wires the
     * back, watch and favorite buttons.
     */
    private void initViews() {
        imgPoster = findViewById(R.id.img_movie_poster);
        imgSmallPoster = findViewById(R.id.img_small_poster);
        imgTrailerThumb = findViewById(R.id.img_trailer_thumb);
        tvName = findViewById(R.id.tv_movie_name);
        tvYear = findViewById(R.id.tv_movie_year);
        tvDuration = findViewById(R.id.tv_movie_duration);
        tvRating = findViewById(R.id.tv_movie_rating);
        tvQuality = findViewById(R.id.tv_movie_quality);
        tvDirector = findViewById(R.id.tv_movie_director);
        tvGenre = findViewById(R.id.tv_movie_genre);
        tvCastShort = findViewById(R.id.tv_movie_cast_short);
        tvPlot = findViewById(R.id.tv_movie_plot);
        rvCast = findViewById(R.id.rv_cast);
        rvSimilar = findViewById(R.id.rv_similar);
        crewContainer = findViewById(R.id.crew_container);
        btnWatch = findViewById(R.id.btn_watch);
        progressBar = findViewById(R.id.progress_bar);
        tvMessage = findViewById(R.id.tv_message);
        scrollView = findViewById(R.id.scroll_view);
        
        btnBack = findViewById(R.id.btn_back_detail);
        btnBack.setOnClickListener(v -> finish());
        
        btnFavorite = findViewById(R.id.btn_favorite);

        // Only these two views are checked. A missing one throws, and onCreate catches that and
        // finishes.
        if (imgPoster == null || tvName == null) {
            throw new RuntimeException("عناصر الواجهة غير موجودة، تأكد من activity_movie_detail.xml");
        }

        // Initialize button with proper TV focus settings
        btnWatch.setFocusable(true);
        // Not focusable in touch mode, so a touch tap clicks at once instead of first only moving
        // focus, while D-pad focus still works.
        btnWatch.setFocusableInTouchMode(false);
        btnWatch.setOnClickListener(v -> watchMovie());

        // The intent's name and icon appear right away and are replaced when updateUI receives the
        // server's values.
        tvName.setText(movieName);
        
        Glide.with(this).load(movieIcon).into(imgPoster);
        Glide.with(this).load(movieIcon).into(imgSmallPoster);
        
        // Hide trailer thumb initially
        if (imgTrailerThumb != null) imgTrailerThumb.setVisibility(View.GONE);
        
        // Setup Favorite Button
        FavoritesManager favMgr = new FavoritesManager(this, currentServerLink);
        // Favorite state is read once for the starting icon; the click handler asks a fresh
        // manager again, so the toggle follows stored state rather than the icon.
        boolean isFav = favMgr.isFavorite(streamId, "movie");
        btnFavorite.setImageResource(isFav ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        
        btnFavorite.setOnClickListener(v -> {
            FavoritesManager mgr = new FavoritesManager(this, currentServerLink);
            if (mgr.isFavorite(streamId, "movie")) {
                mgr.removeFavorite(streamId, "movie");
                btnFavorite.setImageResource(android.R.drawable.btn_star_big_off);
                Toast.makeText(this, "تمت إزالة من المفضلة", Toast.LENGTH_SHORT).show();
            } else {
                // Uses the name currently on screen, which after updateUI is the server's name
                // rather than the intent's.
                mgr.addFavorite(new FavoritesManager.FavoriteItem(streamId, tvName.getText().toString(), movieIcon, "movie", null));
                btnFavorite.setImageResource(android.R.drawable.btn_star_big_on);
                Toast.makeText(this, "تمت إضافة إلى المفضلة", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Sets explicit D-pad focus targets so TV remote navigation moves between the header buttons,
     * the scroll view and the plot.
     */
    private void setupNavigation() {
        btnBack.setNextFocusRightId(R.id.btn_favorite);
        btnBack.setNextFocusDownId(R.id.scroll_view); // Default to scroll view
        
        btnFavorite.setNextFocusLeftId(R.id.btn_back_detail);
        btnFavorite.setNextFocusDownId(R.id.scroll_view);
        
        // Moving up from the watch button goes to the plot
        btnWatch.setNextFocusUpId(R.id.tv_movie_plot);
    }

    /**
     * Both rows scroll sideways, and nested scrolling is turned off so these lists do not take
     * part in the outer NestedScrollView's vertical scrolling.
     */
    private void setupRecyclerViews() {
        rvCast.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvCast.setHasFixedSize(true);
        rvCast.setNestedScrollingEnabled(false);

        rvSimilar.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvSimilar.setHasFixedSize(true);
        rvSimilar.setNestedScrollingEnabled(false);
    }

    private void getIptvConfig() {
        // The progress bar stays visible until updateUI finishes or an error path hides it and
        // shows a message.
        showLoading(true);
        String link = prefs.getString("selected_server_link", "");
        if (link != null && !link.isEmpty()) {
            parseLoginData(link);
        } else {
            runOnUiThread(() -> {
                showLoading(false);
                showMessage("لم يتم اختيار سيرفر");
            });
        }
    }

    /**
     * Keeps only scheme, host and port from the link and reads credentials from its query. A link
     * with port 8080 and query username=u&password=p gives a host ending in ":8080" and user u;
     * with no port, getPort returns -1 and no port is appended. The path is dropped.
     */
    private void parseLoginData(String url) {
        Uri uri = Uri.parse(url);
        // Only append the port when the link specifies one
        xtreamHost = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        // Encoded because they go straight into the request and stream links.
        xtreamUser = Uri.encode(uri.getQueryParameter("username"));
        xtreamPass = Uri.encode(uri.getQueryParameter("password"));

        fetchMovieDetails();
    }

    /**
     * Requests get_vod_info for this stream. Network errors, non-2xx replies and parse errors all
     * go to fetchAllMoviesAndFind, so an error message only appears after both requests fail.
     */
    private void fetchMovieDetails() {
        String url = xtreamHost + "/player_api.php?username=" + xtreamUser + "&password=" + xtreamPass 
                     + "&action=get_vod_info&vod_id=" + streamId;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Fallback: try to find the movie in the all movies list
                fetchAllMoviesAndFind();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // string() reads the whole body and closes it, so this branch needs no
                        // explicit close.
                        String data = response.body().string();
                        JSONObject json = new JSONObject(data);
                        
                        // Movie details may be wrapped in an "info" object
                        JSONObject info = json.has("info") ? json.getJSONObject("info") : json;
                        
                        // Extract direct stream URL if available
                        directStreamUrl = info.optString("stream_url", "");
                        
                        // Extract container_extension if available
                        String ext = info.optString("container_extension", "");
                        if (!ext.isEmpty()) containerExtension = ext;
                        
                        // updateUI posts its work to the UI thread, so it can be called from this
                        // OkHttp thread; the similar-movies request starts only after a successful
                        // parse.
                        updateUI(info);
                        fetchSimilarMovies();
                    } catch (Exception e) {
                        e.printStackTrace();
                        fetchAllMoviesAndFind();
                    }
                } else {
                    // Closing an unread response releases its connection before the fallback
                    // request starts.
                    response.close();
                    fetchAllMoviesAndFind();
                }
            }
        });
    }

    /**
     * Fallback that downloads the whole movie list and scans it for the current id. optString
     * turns a numeric id into text, so a JSON stream_id of 123 becomes "123" and matches the
     * string id from the intent.
     */
    private void fetchAllMoviesAndFind() {
        String url = xtreamHost + "/player_api.php?username=" + xtreamUser + "&password=" + xtreamPass + "&action=get_vod_streams";

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    showLoading(false);
                    showMessage("فشل تحميل الأفلام");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String data = response.body().string();
                        JSONArray array = new JSONArray(data);
                        
                        // The first matching entry wins, and the return skips the not-found
                        // message below.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            String id = item.optString("stream_id", "");
                            
                            if (streamId.equals(id)) {
                                // Found the movie, extract direct stream URL and container_extension
                                directStreamUrl = item.optString("stream_url", "");
                                String ext = item.optString("container_extension", "");
                                if (!ext.isEmpty()) containerExtension = ext;
                                updateUI(item);
                                fetchSimilarMovies();
                                return;
                            }
                        }
                        
                        // Movie not found
                        runOnUiThread(() -> {
                            showLoading(false);
                            showMessage("لم يتم العثور على الفيلم");
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            showLoading(false);
                            showMessage("خطأ في البيانات");
                        });
                    }
                } else {
                    response.close();
                    runOnUiThread(() -> {
                        showLoading(false);
                        showMessage("خطأ في السيرفر");
                    });
                }
            }
        });
    }

    /**
     * Called from OkHttp callback threads, so all view work is posted to the UI thread. Any
     * exception inside shows its message and hides the progress bar.
     */
    private void updateUI(JSONObject info) {
        runOnUiThread(() -> {
            try {
                // 1. Basic Info
                tvName.setText(info.optString("name", movieName));
                tvPlot.setText(info.optString("plot", ""));
                tvDuration.setText(info.optString("duration", ""));
                String releaseDate = info.optString("releasedate", "");
                // Keeps the first four characters as the year: "2019-05-03" shows 2019, and a
                // value shorter than four characters shows nothing.
                tvYear.setText(releaseDate.length() >= 4 ? releaseDate.substring(0, 4) : "");
                
                // Professional Info Row
                tvDirector.setText("المخرج: " + info.optString("director", "غير معروف"));
                tvGenre.setText("النوع: " + info.optString("genre", ""));
                tvCastShort.setText("فريق العمل: " + info.optString("cast", ""));
                
                // 2. Rating / Quality
                String ratingStr = info.optString("rating", "0");
                float ratingVal = 0;
                try { ratingVal = Float.parseFloat(ratingStr); } catch(Exception e){}
                int stars = Math.round(ratingVal / 2);
                StringBuilder starsStr = new StringBuilder();
                for(int i=0; i<5; i++) { starsStr.append(i < stars ? "★" : "☆"); }
                tvRating.setText(starsStr.toString());
                tvQuality.setText(info.optString("quality", "HD"));

                // 3. Image
                String img = info.optString("stream_icon", movieIcon);
                Glide.with(MovieDetailActivity.this).load(img).into(imgPoster);
                Glide.with(MovieDetailActivity.this).load(img).into(imgSmallPoster);

                // 4. Cast List (Horizontal)
                String castRaw = info.optString("cast", "");
                if (!castRaw.isEmpty()) {
                    castList.clear();
                    for (String s : castRaw.split(",")) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("name", s.trim());
                        castList.add(map);
                    }
                    rvCast.setAdapter(new CastAdapter(castList));
                }
                
                // 5. Crew List (Vertical)
                crewContainer.removeAllViews(); // Clear old views
                addCrewItem("المخرج", info.optString("director", ""));
                addCrewItem("الكاتب", info.optString("writer", "")); 
                addCrewItem("التصوير", info.optString("director_of_photography", ""));

                showLoading(false);
                hideMessage();
                
            } catch (Exception e) {
                showLoading(false);
                showMessage("خطأ في عرض البيانات: " + e.getMessage());
            }
        });
    }
    
    /**
     * Inflates with the container as parent so the row gets its layout params, but without
     * attaching it; addView then attaches it once.
     */
    private void addCrewItem(String role, String names) {
        if (names.isEmpty()) return;
        View v = LayoutInflater.from(this).inflate(R.layout.item_crew, crewContainer, false);
        TextView tvRole = v.findViewById(R.id.tv_crew_role);
        TextView tvName = v.findViewById(R.id.tv_crew_name);
        tvRole.setText(role);
        tvName.setText(names);
        crewContainer.addView(v);
    }

    /**
     * Picks random movies from the full list, not ones related by genre or cast, and leaves out
     * the current id. Any failure leaves the row as it is with no message.
     */
    private void fetchSimilarMovies() {
        // Fetch all movies to find random ones (Simulating similar)
        String url = xtreamHost + "/player_api.php?username=" + xtreamUser + "&password=" + xtreamPass + "&action=get_vod_streams";
        OkHttpClient client = new OkHttpClient();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {}
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONArray arr = new JSONArray(response.body().string());
                        similarList.clear();
                        // Entries are gathered in a temporary list so the shuffle and the cap
                        // happen before anything goes into similarList.
                        List<HashMap<String, String>> temp = new ArrayList<>();
                        
                        for(int i=0; i<arr.length(); i++) {
                            JSONObject o = arr.getJSONObject(i);
                            String id = o.optString("stream_id", "");
                            if (!id.equals(streamId)) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("name", o.optString("name", ""));
                                map.put("icon", o.optString("stream_icon", ""));
                                map.put("stream_id", id);
                                temp.add(map);
                            }
                        }
                        Collections.shuffle(temp);
                        // Takes at most ten entries; if the list holds only three other movies,
                        // all three are shown.
                        for(int i=0; i<Math.min(10, temp.size()); i++) {
                            similarList.add(temp.get(i));
                        }
                        
                        runOnUiThread(() -> {
                            rvSimilar.setAdapter(new SimilarAdapter(similarList));
                        });
                        
                    } catch(Exception e) { e.printStackTrace(); }
                } else response.close();
            }
        });
    }

    /**
     * Builds a new non-cancelable dialog each time, with a transparent window background so only
     * the inflated layout shows.
     */
    private void showLoadingDialog() {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
            builder.setView(view);
            builder.setCancelable(false); // Prevent closing by back button
            loadingDialog = builder.create();
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            loadingDialog.show();
        });
    }

    /**
     * Only dismisses a dialog that exists and is showing, so calling it twice is harmless.
     */
    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void watchMovie() {
        // Show loading dialog
        showLoadingDialog();
        
        // Build stream URL in background thread
        new Thread(() -> {
            String streamUrl;
            
            // Priority 1: Use direct stream_url from API if available
            if (directStreamUrl != null && !directStreamUrl.isEmpty()) {
                streamUrl = directStreamUrl;
            } else {
                // Priority 2: Build URL manually with container_extension
                streamUrl = xtreamHost + "/movie/" + xtreamUser + "/" + xtreamPass + "/" + streamId;
                
                // Add container_extension properly (with dot)
                if (containerExtension != null && !containerExtension.isEmpty()) {
                    String ext = containerExtension;
                    // Remove leading dot if exists, then add it
                    if (ext.startsWith(".")) {
                        ext = ext.substring(1);
                    }
                    streamUrl += "." + ext;
                } else {
                    // Priority 3: Fallback to .mkv
                    streamUrl += ".mkv";
                }
            }
            
            // History is written before the player opens, so an entry exists even when playback
            // then fails.
            new WatchHistoryManager(this, currentServerLink)
                    .addToHistory(new WatchHistoryManager.HistoryItem(streamId, tvName.getText().toString(), movieIcon, "movie", null, null));
                    
            // Return to UI thread to hide dialog and start activity
            String finalUrl = streamUrl;
            String finalName = tvName.getText().toString();
            
            runOnUiThread(() -> {
                hideLoadingDialog();
                
                // Toast to confirm continuing watching
                Toast.makeText(this, "تمت الإضافة إلى المتابعة", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("stream_url", finalUrl);
                intent.putExtra("name", finalName);
                startActivity(intent);
            });
        }).start();
    }

    /**
     * These helpers null-check their views because error paths in network callbacks can call them.
     */
    private void showLoading(boolean show) {
        if (progressBar != null) progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    private void showMessage(String msg) {
        if (tvMessage != null) {
            tvMessage.setText(msg);
            tvMessage.setVisibility(View.VISIBLE);
        }
    }
    private void hideMessage() { if (tvMessage != null) tvMessage.setVisibility(View.GONE); }

    // --- Adapters ---

    private class CastAdapter extends RecyclerView.Adapter<CastAdapter.VH> {
        List<HashMap<String, String>> list;
        CastAdapter(List<HashMap<String, String>> l) { list = l; }
        @Override public VH onCreateViewHolder(ViewGroup p, int t) { return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_cast, p, false)); }
        @Override public void onBindViewHolder(VH h, int i) { h.name.setText(list.get(i).get("name")); }
        @Override public int getItemCount() { return list.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView name;
            VH(View v) { super(v); name = v.findViewById(R.id.tv_cast_name); }
        }
    }

    /**
     * Shows the random similar movies as posters. Each item is made focusable and clickable for
     * D-pad use.
     */
    private class SimilarAdapter extends RecyclerView.Adapter<SimilarAdapter.VH> {
        List<HashMap<String, String>> list;
        SimilarAdapter(List<HashMap<String, String>> l) { list = l; }
        @Override public VH onCreateViewHolder(ViewGroup p, int t) { return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.iptv_poster_item, p, false)); }
        @Override public void onBindViewHolder(VH h, int i) {
            HashMap<String, String> map = list.get(i);
            h.title.setText(map.get("name"));
            h.itemView.setFocusable(true);
            h.itemView.setFocusableInTouchMode(false);
            h.itemView.setClickable(true);
            
            // The image is decoded at 200 by 300 and center-cropped; the logo shows while it loads
            // and also when loading fails.
            Glide.with(MovieDetailActivity.this).load(map.get("icon"))
                .apply(new RequestOptions().override(200, 300).centerCrop())
                .placeholder(R.drawable.logo_poster)
                .error(R.drawable.logo_poster)
                .into(h.poster);
                
            // Opens another detail screen for the chosen movie on top of this one, and that screen
            // loads all its data from scratch using the three extras.
            h.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(MovieDetailActivity.this, MovieDetailActivity.class);
                intent.putExtra("stream_id", map.get("stream_id"));
                intent.putExtra("name", map.get("name"));
                intent.putExtra("icon", map.get("icon"));
                startActivity(intent);
            });
        }
        @Override public int getItemCount() { return list.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView title; ImageView poster;
            VH(View v) { super(v); title = v.findViewById(R.id.txt_poster_name); poster = v.findViewById(R.id.img_poster); }
        }
    }
}
