/*
 * Shows one series from an IPTV-style server. It reads the series id, name and icon from the
 * launching intent and the server link from preferences, then asks the server's player_api.php for
 * the series info with its seasons and episodes. If that fails, it falls back to the full series
 * list. The header views are filled from the info, and the episodes JSON is cached and split into
 * season tabs and an episode list. Choosing an episode, or the watch button, records the episode
 * as watched and in history, then starts PlayerActivity with its stream URL and the whole season's
 * list. Network callbacks run on OkHttp worker threads, so view changes are posted to the UI
 * thread with runOnUiThread.
 */
package com.daldanor.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesDetailActivity extends AppCompatActivity {

    private ImageView imgPoster, btnBack, btnFavorite;
    private TextView tvName, tvYear, tvRating, tvGenre, tvRelease, tvCast, tvPlot;
    private RecyclerView rvSeasons, rvEpisodes;
    private LinearLayout crewContainer;
    private ProgressBar progressBar;
    private TextView tvMessage;
    private Button btnWatch;
    private NestedScrollView scrollView;

    /**
     * Taken from the intent extras "series_id", "name" and "icon". A null or empty seriesId
     * finishes the activity before any view is set up.
     */
    private String seriesId, seriesName, seriesIcon;

    /**
     * Set by parseLoginData. The host keeps scheme and port but no path, while user and password
     * are held URL-encoded for building request and stream URLs.
     */
    private String xtreamHost, xtreamUser, xtreamPass;
    private SharedPreferences prefs;
    /**
     * The raw selected server link, also handed to FavoritesManager and WatchHistoryManager.
     */
    private String currentServerLink;

    /**
     * Fallback extension for episodes that carry none of their own. It is overwritten only when a
     * response has a non-empty container_extension.
     */
    private String containerExtension = "";

    private SeasonsAdapter seasonsAdapter;
    private EpisodesAdapter episodesAdapter;

    /**
     * Backing lists read by the two adapters. They are cleared and refilled on the UI thread only,
     * followed by a notifyDataSetChanged.
     */
    private List<Season> seasons = new ArrayList<>();
    private List<Episode> episodes = new ArrayList<>();

    /**
     * The "episodes" object from get_series_info, keyed by season. It is null before loading and
     * when the response had no such object, and in that case a season tap fetches again.
     */
    private JSONObject cachedEpisodesData = null;

    private AlertDialog loadingDialog;
    /**
     * Episode ids marked as watched, loaded from and saved to preferences under currentXtreamKey.
     */
    private Set<String> watchedEpisodes = new HashSet<>();
    private String currentXtreamKey;

    /**
     * Order matters here: the layout must be in place before any findViewById, and both required
     * inputs are checked before views are touched. setupRecyclerViews needs the views bound by
     * initViews. The adapters must exist before getIptvConfig starts requests whose callbacks
     * notify them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_series_detail);
        } catch (Exception e) {
            Toast.makeText(this, "خطأ في تحميل التصميم: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        currentServerLink = prefs.getString("selected_server_link", "");

        Intent intent = getIntent();
        seriesId = intent.getStringExtra("series_id");
        seriesName = intent.getStringExtra("name");
        seriesIcon = intent.getStringExtra("icon");

        if (seriesId == null || seriesId.isEmpty()) {
            Toast.makeText(this, "معرف المسلسل غير موجود", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (currentServerLink.isEmpty()) {
            Toast.makeText(this, "لم يتم اختيار سيرفر بعد", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Any exception thrown during setup, including the one initViews throws for missing views,
        // ends in a toast and finish().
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

    /**
     * Dismisses a dialog that is still showing so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Binds views and wires back, watch and favorite buttons. Only imgPoster and tvName are
     * checked for null. A missing view throws, and onCreate catches that and closes the screen.
     */
    private void initViews() {
        imgPoster = findViewById(R.id.img_poster);
        tvName = findViewById(R.id.tv_name);
        tvYear = findViewById(R.id.tv_year);
        tvRating = findViewById(R.id.tv_rating);
        tvGenre = findViewById(R.id.tv_genre);
        tvRelease = findViewById(R.id.tv_release);
        tvCast = findViewById(R.id.tv_cast);
        tvPlot = findViewById(R.id.tv_plot);
        rvSeasons = findViewById(R.id.rv_seasons);
        rvEpisodes = findViewById(R.id.rv_episodes);
        crewContainer = findViewById(R.id.crew_container);
        progressBar = findViewById(R.id.progress_bar);
        tvMessage = findViewById(R.id.tv_message);
        scrollView = findViewById(R.id.scroll_view);
        btnWatch = findViewById(R.id.btn_watch);

        btnBack = findViewById(R.id.btn_back_detail);
        btnBack.setOnClickListener(v -> finish());

        btnFavorite = findViewById(R.id.btn_favorite);

        if (imgPoster == null || tvName == null) {
            throw new RuntimeException("عناصر الواجهة غير موجودة، تأكد من activity_series_detail.xml");
        }

        // Focusable for D-pad navigation, but not in touch mode, so a touch tap clicks at once
        // instead of first taking focus.
        btnWatch.setFocusable(true);
        btnWatch.setFocusableInTouchMode(false);
        btnWatch.setOnClickListener(v -> watchSeries());

        // The intent's name and icon show until the server response replaces them in
        // parseSeriesInfo.
        tvName.setText(seriesName);
        Glide.with(this).load(seriesIcon).into(imgPoster);

        FavoritesManager favoritesManager = new FavoritesManager(this, currentServerLink);
        boolean isFav = favoritesManager.isFavorite(seriesId, "series");
        // The star's starting state comes from the stored favorite for this series id under type
        // "series".
        btnFavorite.setImageResource(isFav ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);

        // Each click asks a fresh FavoritesManager for the current state rather than using isFav
        // from setup, so repeated taps alternate between remove and add.
        btnFavorite.setOnClickListener(v -> {
            FavoritesManager fav = new FavoritesManager(this, currentServerLink);
            if (fav.isFavorite(seriesId, "series")) {
                fav.removeFavorite(seriesId, "series");
                btnFavorite.setImageResource(android.R.drawable.btn_star_big_off);
                Toast.makeText(this, "تمت إزالة من المفضلة", Toast.LENGTH_SHORT).show();
            } else {
                // Uses the name currently on screen, which after a successful load is the server's
                // name rather than the intent's.
                FavoritesManager.FavoriteItem item = new FavoritesManager.FavoriteItem(
                        seriesId, tvName.getText().toString(), seriesIcon, "series", seriesId);
                fav.addFavorite(item);
                btnFavorite.setImageResource(android.R.drawable.btn_star_big_on);
                Toast.makeText(this, "تمت إضافة إلى المفضلة", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets D-pad focus targets by view id so remote navigation moves between the header buttons,
     * the scroll view, the watch button and the season row.
     */
    private void setupNavigation() {
        btnBack.setNextFocusRightId(R.id.btn_favorite);
        btnBack.setNextFocusDownId(R.id.scroll_view);

        btnFavorite.setNextFocusLeftId(R.id.btn_back_detail);
        btnFavorite.setNextFocusDownId(R.id.scroll_view);

        btnWatch.setNextFocusUpId(R.id.tv_plot);
        btnWatch.setNextFocusDownId(R.id.rv_seasons);
    }

    /**
     * Seasons scroll horizontally. The episode list has nested scrolling off so it moves with the
     * enclosing NestedScrollView instead of scrolling by itself.
     */
    private void setupRecyclerViews() {
        LinearLayoutManager seasonsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvSeasons.setLayoutManager(seasonsLayoutManager);
        seasonsAdapter = new SeasonsAdapter();
        rvSeasons.setAdapter(seasonsAdapter);

        LinearLayoutManager episodesLayoutManager = new LinearLayoutManager(this);
        rvEpisodes.setLayoutManager(episodesLayoutManager);
        rvEpisodes.setNestedScrollingEnabled(false);
        episodesAdapter = new EpisodesAdapter();
        rvEpisodes.setAdapter(episodesAdapter);
    }

    /**
     * These three helpers null-check their views and touch views directly, so callers must already
     * be on the UI thread.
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

    private void hideMessage() {
        if (tvMessage != null) tvMessage.setVisibility(View.GONE);
    }

    /**
     * Rereads the link from preferences. onCreate has already rejected an empty link, so this
     * normally goes straight to parseLoginData; the runOnUiThread branch runs inline because this
     * is called on the UI thread.
     */
    private void getIptvConfig() {
        showLoading(true);
        String serverLink = prefs.getString("selected_server_link", "");
        if (serverLink == null || serverLink.isEmpty()) {
            runOnUiThread(() -> {
                showLoading(false);
                showMessage("لم يتم اختيار سيرفر");
            });
            return;
        }
        parseLoginData(serverLink);
    }

    private void parseLoginData(String link) {
        Uri uri = Uri.parse(link);
        xtreamHost = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        // Encoded because they go straight into the request and stream links.
        xtreamUser = Uri.encode(uri.getQueryParameter("username"));
        xtreamPass = Uri.encode(uri.getQueryParameter("password"));
        currentXtreamKey = xtreamHost + "_" + uri.getQueryParameter("username") + "_" + seriesId;
        loadWatchedEpisodes();
        fetchSeriesInfo();
    }

    private void loadWatchedEpisodes() {
        if (currentXtreamKey != null) {
            // Copy: the set returned by SharedPreferences must not be modified in place
            watchedEpisodes = new HashSet<>(prefs.getStringSet(currentXtreamKey, new HashSet<>()));
        }
    }

    private void markEpisodeAsWatched(String episodeId) {
        // Called from the episode's worker thread; the set is changed and the list rebound on the
        // UI thread, where the adapter reads the set.
        runOnUiThread(() -> {
            watchedEpisodes.add(episodeId);
            if (currentXtreamKey != null) {
                prefs.edit().putStringSet(currentXtreamKey, watchedEpisodes).apply();
            }
            episodesAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Read by EpisodesAdapter on bind to decide whether the watched badge shows.
     */
    private boolean isEpisodeWatched(String episodeId) {
        return watchedEpisodes.contains(episodeId);
    }

    /**
     * Requests get_series_info with a new OkHttpClient per call. A transport failure, a
     * non-success status or any exception while parsing all fall back to fetchSeriesFromList. The
     * header fields come from the "info" object when present, else from the top-level object.
     * parseSeriesInfo and parseSeasonsAndEpisodes post their view work to the UI thread.
     */
    private void fetchSeriesInfo() {
        String url = xtreamHost + "/player_api.php?username=" + xtreamUser + "&password=" + xtreamPass + "&action=get_series_info&series_id=" + seriesId;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { fetchSeriesFromList(); }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String json = response.body().string();
                        JSONObject obj = new JSONObject(json);
                        JSONObject info = obj.has("info") ? obj.getJSONObject("info") : obj;
                        directStreamUrl = info.optString("stream_url", "");
                        String ext = info.optString("container_extension", "");
                        if (!ext.isEmpty()) containerExtension = ext;
                        parseSeriesInfo(info);
                        // Without an "episodes" object no seasons are built, and the null cache
                        // makes a later season tap refetch.
                        if (obj.has("episodes")) {
                            cachedEpisodesData = obj.getJSONObject("episodes");
                            parseSeasonsAndEpisodes(cachedEpisodesData);
                        } else {
                            cachedEpisodesData = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        fetchSeriesFromList();
                    }
                } else { response.close(); fetchSeriesFromList(); }
            }
        });
    }

    /**
     * Series-level stream_url, written by whichever of the two fetch paths parsed a response last.
     */
    private String directStreamUrl = "";

    /**
     * Fallback path. get_series_streams returns an array of every series, which is scanned
     * linearly for a series_id string equal to seriesId. A match fills the header but builds no
     * seasons or episodes. No match, a parse error, a server error or a transport failure each
     * hide the spinner and show a message.
     */
    private void fetchSeriesFromList() {
        String url = xtreamHost + "/player_api.php?username=" + xtreamUser + "&password=" + xtreamPass + "&action=get_series_streams";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { runOnUiThread(() -> { showLoading(false); showMessage("فشل تحميل التفاصيل"); }); }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String json = response.body().string();
                        JSONArray array = new JSONArray(json);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            if (seriesId.equals(obj.optString("series_id", ""))) {
                                directStreamUrl = obj.optString("stream_url", "");
                                String ext = obj.optString("container_extension", "");
                                if (!ext.isEmpty()) containerExtension = ext;
                                parseSeriesInfo(obj);
                                // Posted after the runnable queued by parseSeriesInfo. The two run
                                // in order, so this message replaces the hideMessage done there
                                // and stays visible.
                                runOnUiThread(() -> { showLoading(false); showMessage("تفاصيل الحلقات غير متوفرة"); });
                                return;
                            }
                        }
                        runOnUiThread(() -> { showLoading(false); showMessage("لم يتم العثور على المسلسل"); });
                    } catch (Exception e) { runOnUiThread(() -> { showLoading(false); showMessage("خطأ في تحميل البيانات"); }); }
                } else { response.close(); runOnUiThread(() -> { showLoading(false); showMessage("خطأ في السيرفر"); }); }
            }
        });
    }

    /**
     * Fills the header on the UI thread, with each field defaulting when absent. An exception
     * inside hides the spinner and shows the error text instead.
     */
    private void parseSeriesInfo(JSONObject obj) {
        runOnUiThread(() -> {
            try {
                tvName.setText(obj.optString("name", seriesName));
                tvPlot.setText(obj.optString("plot", ""));
                tvGenre.setText("النوع: " + obj.optString("genre", ""));
                tvRelease.setText("تاريخ الإصدار: " + obj.optString("releaseDate", ""));
                tvCast.setText("فريق العمل: " + obj.optString("cast", ""));
                // The rating is read as text and becomes 0 when it does not parse. Halving and
                // rounding maps a 0–10 scale onto five stars, e.g. "7.4" gives 3.7, rounds to 4,
                // and shows four filled and one empty star. Values above 10 still show only five
                // stars.
                String ratingStr = obj.optString("rating", "0");
                float rating = 0;
                try { rating = Float.parseFloat(ratingStr); } catch (Exception e) { }
                int stars = Math.round(rating / 2);
                StringBuilder stars_text = new StringBuilder();
                for (int i = 0; i < 5; i++) {
                    stars_text.append(i < stars ? "★" : "☆");
                }
                tvRating.setText(stars_text.toString());
                // A missing "cover" falls back to the intent icon. A cover that is present but
                // empty falls back to stream_icon, and then to the intent icon.
                String cover = obj.optString("cover", seriesIcon);
                String posterUrl = cover.isEmpty() ? obj.optString("stream_icon", seriesIcon) : cover;
                Glide.with(SeriesDetailActivity.this).load(posterUrl).into(imgPoster);
                // Cleared first so a second load does not duplicate crew rows. addCrewItem skips
                // empty names.
                crewContainer.removeAllViews();
                addCrewItem("المخرج", obj.optString("director", ""));
                addCrewItem("الكاتب", obj.optString("writer", ""));
                showLoading(false);
                hideMessage();
            } catch (Exception e) {
                showLoading(false);
                showMessage("خطأ في عرض البيانات: " + e.getMessage());
            }
        });
    }

    private void parseSeasonsAndEpisodes(JSONObject episodesData) {
        // Filled here and swapped into seasons on the UI thread, where the season row reads it.
        List<Season> found = new ArrayList<>();
        // Every season key gets a tab, in numeric order ("2" before "10"); a season with an empty
        // array gets none.
        List<String> keys = new ArrayList<>();
        episodesData.keys().forEachRemaining(keys::add);
        // Orders by length, then by text, so digit-only keys sort numerically: "10", "2", "1"
        // becomes "1", "2", "10".
        keys.sort((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        for (String key : keys) {
            JSONArray arr = episodesData.optJSONArray(key);
            if (arr != null && arr.length() > 0) {
                found.add(new Season("الموسم " + key, key));
            }
        }
        runOnUiThread(() -> {
            seasons.clear();
            seasons.addAll(found);
            seasonsAdapter.notifyDataSetChanged();
            // Selects the first tab and shows its episodes. With no non-empty season, only the
            // spinner is hidden.
            if (!seasons.isEmpty()) {
                seasonsAdapter.setSelectedPosition(0);
                displayEpisodesForSeason(seasons.get(0).key);
            } else {
                showLoading(false);
            }
        });
    }

    /**
     * Uses the cached episodes when present. Otherwise it refetches the whole series info, which
     * rebuilds the season tabs.
     */
    private void onSeasonSelected(String seasonKey) {
        if (cachedEpisodesData != null) {
            displayEpisodesForSeason(seasonKey);
        } else {
            fetchSeriesInfo();
        }
    }

    /**
     * Runs on the UI thread. It is called from the season-loading runnable and from season clicks.
     * An unknown season or an empty cache clears the list and shows a message.
     */
    private void displayEpisodesForSeason(String seasonKey) {
        if (cachedEpisodesData == null || !cachedEpisodesData.has(seasonKey)) {
            episodes.clear();
            episodesAdapter.notifyDataSetChanged();
            showMessage("لا توجد حلقات لهذا الموسم");
            return;
        }
        try {
            JSONArray episodesArray = cachedEpisodesData.getJSONArray(seasonKey);
            List<Episode> tempEpisodes = new ArrayList<>();
            for (int i = 0; i < episodesArray.length(); i++) {
                JSONObject obj = episodesArray.getJSONObject(i);
                Episode ep = new Episode();
                ep.id = obj.optString("id", "");
                ep.directStreamUrl = obj.optString("stream_url", "");
                // Each episode keeps its own extension, defaulting to the series-level value as it
                // stands when the list is built.
                ep.containerExtension = obj.optString("container_extension", containerExtension);
                // A missing title becomes a numbered label using the 1-based array index. The same
                // index is the default episode number.
                String title = obj.optString("title", "حلقة " + (i+1));
                // Strips a leading case-insensitive "S<1-2 digits>.E<1-2 digits>" tag and the
                // spaces after it, e.g. "S01.E05 Pilot" becomes "Pilot". A title that is only the
                // tag keeps its original text.
                String cleanTitle = title.replaceFirst("(?i)^S\\d{1,2}\\.E\\d{1,2}\\s*", "");
                if (!cleanTitle.isEmpty()) title = cleanTitle;
                ep.title = title;
                ep.episodeNum = obj.optString("episode_num", String.valueOf(i+1));
                tempEpisodes.add(ep);
            }
            runOnUiThread(() -> {
                episodes.clear();
                episodes.addAll(tempEpisodes);
                episodesAdapter.notifyDataSetChanged();
                hideMessage();
                // Delayed so the new items are laid out before scrolling to the last episode. The
                // Handler binds to the UI thread's looper because this runs there.
                new Handler().postDelayed(() -> scrollToLastEpisode(), 200);
            });
        } catch (Exception e) {
            showMessage("خطأ في تحميل الحلقات");
        }
    }

    private void scrollToLastEpisode() {
        if (episodesAdapter != null && episodesAdapter.getItemCount() > 0) {
            int lastPosition = episodesAdapter.getItemCount() - 1;
            rvEpisodes.scrollToPosition(lastPosition);
        }
    }

    /**
     * Inflates one role/name row into crewContainer. The layout is inflated against the container
     * for its layout params but attached only by addView.
     */
    private void addCrewItem(String role, String name) {
        if (name.isEmpty()) return;
        View view = LayoutInflater.from(this).inflate(R.layout.item_crew, crewContainer, false);
        TextView tvRole = view.findViewById(R.id.tv_crew_role);
        TextView tvName = view.findViewById(R.id.tv_crew_name);
        tvRole.setText(role);
        tvName.setText(name);
        crewContainer.addView(view);
    }

    /**
     * name is the tab label; key is the season's key in cachedEpisodesData.
     */
    private static class Season {
        String name, key;
        Season(String name, String key) { this.name = name; this.key = key; }
    }

    /**
     * A plain holder filled in displayEpisodesForSeason. An empty directStreamUrl makes
     * buildEpisodeUrl build the URL from credentials and id.
     */
    private static class Episode {
        String id, title, episodeNum, directStreamUrl, containerExtension;
    }

    /**
     * Highlights one selected tab and reloads episodes on click. selectedPosition starts at 0 to
     * match the first season shown after loading.
     */
    private class SeasonsAdapter extends RecyclerView.Adapter<SeasonsAdapter.VH> {
        private int selectedPosition = 0;
        /**
         * Redraws both the previously selected row and the new one so only one shows the selected
         * background.
         */
        public void setSelectedPosition(int pos) { int old = selectedPosition; selectedPosition = pos; notifyItemChanged(old); notifyItemChanged(selectedPosition); }
        @Override public VH onCreateViewHolder(ViewGroup p, int t) { View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_season, p, false); return new VH(v); }
        @Override public void onBindViewHolder(VH h, int pos) {
            Season s = seasons.get(pos);
            h.tvSeason.setText(s.name);
            h.itemView.setFocusable(true);
            h.itemView.setFocusableInTouchMode(false);
            h.itemView.setClickable(true);
            // A focused row uses the focus style. On losing focus it returns to the selected or
            // unselected style, judged by the position captured at bind time.
            h.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) { v.setBackgroundResource(R.drawable.season_focused_bg); h.tvSeason.setTextColor(Color.BLACK); }
                else if (pos == selectedPosition) { v.setBackgroundResource(R.drawable.season_selected_bg); h.tvSeason.setTextColor(Color.BLACK); }
                else { v.setBackgroundResource(R.drawable.season_unselected_bg); h.tvSeason.setTextColor(Color.WHITE); }
            });
            if (pos == selectedPosition) { h.itemView.setBackgroundResource(R.drawable.season_selected_bg); h.tvSeason.setTextColor(Color.BLACK); }
            else { h.itemView.setBackgroundResource(R.drawable.season_unselected_bg); h.tvSeason.setTextColor(Color.WHITE); }
            // Marks this tab selected before loading its episodes.
            h.itemView.setOnClickListener(v -> { setSelectedPosition(pos); onSeasonSelected(s.key); });
        }
        @Override public int getItemCount() { return seasons.size(); }
        class VH extends RecyclerView.ViewHolder { TextView tvSeason; VH(View v) { super(v); tvSeason = v.findViewById(R.id.tv_season); } }
    }

    /**
     * Lists the current season's episodes with a watched badge. A click records the episode as
     * watched and in history, then opens the player with the whole list.
     */
    private class EpisodesAdapter extends RecyclerView.Adapter<EpisodesAdapter.VH> {
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_episode, p, false);
            return new VH(v);
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            Episode e = episodes.get(pos);
            h.tvTitle.setText("E" + e.episodeNum + " " + e.title);
            h.itemView.setFocusable(true);
            h.itemView.setFocusableInTouchMode(false);
            h.itemView.setClickable(true);

            if (isEpisodeWatched(e.id)) {
                h.imgWatched.setVisibility(View.VISIBLE);
            } else {
                h.imgWatched.setVisibility(View.GONE);
            }

            // Every row uses the series icon as its thumbnail, resized to 200x120 and
            // center-cropped, with the logo shown while loading or on error.
            Glide.with(SeriesDetailActivity.this)
                    .load(seriesIcon)
                    .placeholder(R.drawable.logo_poster)
                    .error(R.drawable.logo_poster)
                    .apply(new RequestOptions()
                            .override(200, 120)
                            .centerCrop())
                    .into(h.imgThumb);

            h.itemView.setOnClickListener(v -> {
                showLoadingDialog();
                // URLs and history are built off the UI thread. markEpisodeAsWatched posts its own
                // work back, and the player is started from the UI thread once the dialog is
                // hidden.
                new Thread(() -> {
                    String url = buildEpisodeUrl(e);
                    markEpisodeAsWatched(e.id);
                    // Each map carries id, display title "E<num> <title>", playable url and icon.
                    // The ArrayList of HashMaps is cast to Serializable so it can travel as a
                    // single intent extra.
                    List<Map<String, String>> allEpisodesList = new ArrayList<>();
                    for (Episode ep : episodes) {
                        Map<String, String> item = new HashMap<>();
                        item.put("id", ep.id);
                        item.put("title", "E" + ep.episodeNum + " " + ep.title);
                        item.put("url", buildEpisodeUrl(ep));
                        item.put("icon", seriesIcon);
                        allEpisodesList.add(item);
                    }
                    WatchHistoryManager historyManager = new WatchHistoryManager(SeriesDetailActivity.this, currentServerLink);
                    WatchHistoryManager.HistoryItem historyItem = new WatchHistoryManager.HistoryItem(
                            e.id, e.title, seriesIcon, "episode", seriesId, seriesName);
                    historyManager.addToHistory(historyItem);
                    runOnUiThread(() -> {
                        hideLoadingDialog();
                        Toast.makeText(SeriesDetailActivity.this, "تمت الإضافة إلى المتابعة", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(SeriesDetailActivity.this, PlayerActivity.class);
                        intent.putExtra("stream_url", url);
                        intent.putExtra("name", e.title);
                        intent.putExtra("sidebar_episodes", (java.io.Serializable) allEpisodesList);
                        intent.putExtra("series_id", seriesId);
                        intent.putExtra("series_name", seriesName);
                        intent.putExtra("series_icon", seriesIcon);
                        intent.putExtra("current_episode_id", e.id);
                        startActivity(intent);
                    });
                }).start();
            });
        }
        @Override public int getItemCount() { return episodes.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvTitle;
            ImageView imgThumb;
            ImageView imgWatched;
            VH(View v) {
                super(v);
                tvTitle = v.findViewById(R.id.tv_episode_title);
                imgThumb = v.findViewById(R.id.img_episode_thumb);
                imgWatched = v.findViewById(R.id.img_watched);
            }
        }
    }

    /**
     * A non-empty per-episode stream_url wins, trimmed. Otherwise the URL is
     * host/series/user/pass/id plus an extension, defaulting to "ts" when none is set. The
     * extension is reduced to its last segment: ".mkv" gives "mkv", and "a.b.mp4" gives "mp4".
     */
    private String buildEpisodeUrl(Episode episode) {
        if (episode.directStreamUrl != null && !episode.directStreamUrl.isEmpty()) {
            return episode.directStreamUrl.trim();
        }
        String base = xtreamHost + "/series/" + xtreamUser + "/" + xtreamPass + "/" + episode.id;
        String ext = episode.containerExtension;
        if (ext == null || ext.isEmpty()) {
            return base + ".ts";
        }
        if (ext.startsWith(".")) ext = ext.substring(1);
        if (ext.contains(".")) {
            ext = ext.substring(ext.lastIndexOf(".") + 1);
        }
        return base + "." + ext;
    }

    /**
     * Builds a new non-cancelable dialog on each call and stores it in loadingDialog. Its window
     * background is made transparent so only the inflated layout shows.
     */
    private void showLoadingDialog() {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            builder.setView(inflater.inflate(R.layout.dialog_loading, null));
            builder.setCancelable(false);
            loadingDialog = builder.create();
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            loadingDialog.show();
        });
    }

    /**
     * Dismisses only the dialog stored last. It touches the window, so callers invoke it on the UI
     * thread.
     */
    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Plays the first entry of the season currently listed, using the same flow as an episode
     * click. With an empty list it only shows a toast.
     */
    private void watchSeries() {
        if (episodes.isEmpty()) {
            showToast("لا توجد حلقات متاحة");
            return;
        }
        showLoadingDialog();
        new Thread(() -> {
            Episode firstEp = episodes.get(0);
            String url = buildEpisodeUrl(firstEp);
            markEpisodeAsWatched(firstEp.id);
            List<Map<String, String>> allEpisodesList = new ArrayList<>();
            for (Episode ep : episodes) {
                Map<String, String> item = new HashMap<>();
                item.put("id", ep.id);
                item.put("title", "E" + ep.episodeNum + " " + ep.title);
                item.put("url", buildEpisodeUrl(ep));
                item.put("icon", seriesIcon);
                allEpisodesList.add(item);
            }
            WatchHistoryManager historyManager = new WatchHistoryManager(this, currentServerLink);
            WatchHistoryManager.HistoryItem historyItem = new WatchHistoryManager.HistoryItem(
                    firstEp.id, firstEp.title, seriesIcon, "episode", seriesId, seriesName);
            historyManager.addToHistory(historyItem);
            runOnUiThread(() -> {
                hideLoadingDialog();
                Toast.makeText(this, "تمت الإضافة إلى المتابعة", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("stream_url", url);
                intent.putExtra("name", firstEp.title);
                intent.putExtra("sidebar_episodes", (java.io.Serializable) allEpisodesList);
                intent.putExtra("series_id", seriesId);
                intent.putExtra("series_name", seriesName);
                intent.putExtra("series_icon", seriesIcon);
                intent.putExtra("current_episode_id", firstEp.id);
                startActivity(intent);
            });
        }).start();
    }

    /**
     * Posts to the main looper so it can be called from any thread.
     */
    private void showToast(String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }
}
