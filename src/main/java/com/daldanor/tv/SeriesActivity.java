/*
 * Builds the series browsing screen from a server link saved in shared preferences. The link gives
 * the host, username and password, and the code then asks player_api.php for series categories and
 * series lists over OkHttp. Results are grouped into the shared sections list: an "All Series"
 * section first, then one section per category that has entries. displaySections turns each
 * section into a titled horizontal RecyclerView of posters. Network callbacks run off the main
 * thread and go through runOnUiThread before touching views. If categories fail, the code falls
 * back to an ungrouped list, and each series request tries two action names before showing an
 * empty message.
 */
package com.daldanor.tv;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesActivity extends Activity {

    private final String API_BASE = "https://media-portal.example/api/get_data.php";
    private LinearLayout sectionsContainer;
    private ProgressBar progressBar;
    private TextView tvMessage;

    /**
     * Icon and label pairs for the four bottom-bar entries, recolored together by
     * setActiveNavItem.
     */
    private ImageView iconHome, iconMovies, iconSeries, iconFavorites;
    private TextView textHome, textMovies, textSeries, textFavorites;

    private SharedPreferences prefs;
    /**
     * Set by parseLoginData before any request and concatenated into every player_api.php link, so
     * the fetch methods rely on parseLoginData having run first.
     */
    private String xtreamHost;
    private String xtreamUser;
    private String xtreamPass;

    /**
     * Rebuilt in place by the fetch callbacks and read by displaySections; when filled, element 0
     * is the "All Series" section.
     */
    private final List<SectionData> sections = new ArrayList<>();
    /**
     * Category id to name, refilled together with categories whenever the category request
     * succeeds.
     */
    private Map<String, String> categoryNameMap = new HashMap<>();

    /**
     * Categories in the order the server returned them; this order decides the order of category
     * rows, and the "more" handler searches it by name.
     */
    private List<CategoryItem> categories = new ArrayList<>();
    
    // RecyclerView recycled view pool مشترك بين كل الأقسام
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

    /**
     * One row on screen: the title, the number shown next to it, and series maps with keys name,
     * icon and series_id; count is taken from items.size() when the section is built.
     */
    private static class SectionData {
        String title;
        int count;
        List<HashMap<String, String>> items;

        SectionData(String title, int count, List<HashMap<String, String>> items) {
            this.title = title;
            this.count = count;
            this.items = items;
        }
    }

    /**
     * An id and name pair from get_series_categories; either is an empty string when the server
     * omits that field.
     */
    private static class CategoryItem {
        String id;
        String name;

        CategoryItem(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);

        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);

        sectionsContainer = findViewById(R.id.sections_container);
        progressBar = findViewById(R.id.progress_bar);
        tvMessage = findViewById(R.id.tv_message);

        iconHome = findViewById(R.id.icon_home);
        iconMovies = findViewById(R.id.icon_movies);
        iconSeries = findViewById(R.id.icon_series);
        iconFavorites = findViewById(R.id.icon_favorites);

        textHome = findViewById(R.id.text_home);
        textMovies = findViewById(R.id.text_movies);
        textSeries = findViewById(R.id.text_series);
        textFavorites = findViewById(R.id.text_favorites);

        findViewById(R.id.btn_back_series).setOnClickListener(v -> finish());

        setupBottomNav();
        setupToolbarNavigation();
        getIptvConfig();
        setActiveNavItem(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActiveNavItem(2);
    }

    /**
     * Wires D-pad focus for the toolbar and bottom bar. Right moves Favorites to Series to Movies
     * to Home and wraps back to Favorites; Left runs the other way, so focus cycles through all
     * four entries. Up from any entry goes to the scroll view. Each null check lets a layout
     * without that id skip its wiring.
     */
    private void setupToolbarNavigation() {
        ImageView btnBack = findViewById(R.id.btn_back_series);
        if (btnBack != null) {
            btnBack.setNextFocusDownId(R.id.scroll_view);
        }

        LinearLayout navHome = findViewById(R.id.nav_home);
        LinearLayout navMovies = findViewById(R.id.nav_movies);
        LinearLayout navSeries = findViewById(R.id.nav_series);
        LinearLayout navFav = findViewById(R.id.nav_favorites);

        if (navHome != null) {
            navHome.setNextFocusRightId(R.id.nav_favorites);
            navHome.setNextFocusLeftId(R.id.nav_movies);
            navHome.setNextFocusUpId(R.id.scroll_view);
        }

        if (navMovies != null) {
            navMovies.setNextFocusRightId(R.id.nav_home);
            navMovies.setNextFocusLeftId(R.id.nav_series);
            navMovies.setNextFocusUpId(R.id.scroll_view);
        }

        if (navSeries != null) {
            navSeries.setNextFocusRightId(R.id.nav_movies);
            navSeries.setNextFocusLeftId(R.id.nav_favorites);
            navSeries.setNextFocusUpId(R.id.scroll_view);
        }

        if (navFav != null) {
            navFav.setNextFocusRightId(R.id.nav_series);
            navFav.setNextFocusLeftId(R.id.nav_home);
            navFav.setNextFocusUpId(R.id.scroll_view);
        }
    }

    /**
     * Resets all four entries to grey, then tints one gold: 0 home, 1 movies, 2 series, 3
     * favorites. Any other index leaves every entry grey.
     */
    private void setActiveNavItem(int activeIndex) {
        iconHome.setColorFilter(Color.parseColor("#888888"));
        iconMovies.setColorFilter(Color.parseColor("#888888"));
        iconSeries.setColorFilter(Color.parseColor("#888888"));
        iconFavorites.setColorFilter(Color.parseColor("#888888"));

        textHome.setTextColor(Color.parseColor("#888888"));
        textMovies.setTextColor(Color.parseColor("#888888"));
        textSeries.setTextColor(Color.parseColor("#888888"));
        textFavorites.setTextColor(Color.parseColor("#888888"));

        switch (activeIndex) {
            case 0:
                iconHome.setColorFilter(Color.parseColor("#FFD700"));
                textHome.setTextColor(Color.parseColor("#FFD700"));
                break;
            case 1:
                iconMovies.setColorFilter(Color.parseColor("#FFD700"));
                textMovies.setTextColor(Color.parseColor("#FFD700"));
                break;
            case 2:
                iconSeries.setColorFilter(Color.parseColor("#FFD700"));
                textSeries.setTextColor(Color.parseColor("#FFD700"));
                break;
            case 3:
                iconFavorites.setColorFilter(Color.parseColor("#FFD700"));
                textFavorites.setTextColor(Color.parseColor("#FFD700"));
                break;
        }
    }

    /**
     * The other entries start their screen and finish this one, so screens do not stack up; the
     * series entry only re-highlights itself.
     */
    private void setupBottomNav() {
        findViewById(R.id.nav_home).setOnClickListener(v -> {
            startActivity(new Intent(this, IptvActivity.class));
            finish();
        });

        findViewById(R.id.nav_movies).setOnClickListener(v -> {
            startActivity(new Intent(this, MoviesActivity.class));
            finish();
        });

        findViewById(R.id.nav_series).setOnClickListener(v -> {
            setActiveNavItem(2);
        });

        findViewById(R.id.nav_favorites).setOnClickListener(v ->
        {
            startActivity(new Intent(this, FavoritesActivity.class));
            finish();
        });
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The message stays visible until hideMessage is called after a successful load.
     */
    private void showMessage(String msg) {
        tvMessage.setText(msg);
        tvMessage.setVisibility(View.VISIBLE);
    }

    private void hideMessage() {
        tvMessage.setVisibility(View.GONE);
    }

    /**
     * With no saved link, shows the no-server message and closes the screen. Otherwise the
     * progress bar stays on until one of the fetch paths ends, either in displaySections or in an
     * empty message.
     */
    private void getIptvConfig() {
        showLoading(true);
        String serverLink = prefs.getString("selected_server_link", "");

        if (serverLink != null && !serverLink.isEmpty()) {
            parseLoginData(serverLink);
        } else {
            runOnUiThread(() -> {
                showLoading(false);
                showMessage("لم يتم اختيار سيرفر");
                finish();
            });
        }
    }

    private void parseLoginData(String serverLink) {
        Uri uri = Uri.parse(serverLink);
        xtreamHost = uri.getScheme() + "://" + uri.getHost();
        // getPort() returns -1 when the link has no explicit port
        if (uri.getPort() != -1) {
            xtreamHost += ":" + uri.getPort();
        }
        // Encoded because they go straight into the request links.
        xtreamUser = Uri.encode(uri.getQueryParameter("username"));
        xtreamPass = Uri.encode(uri.getQueryParameter("password"));
        fetchCategories();
    }

    /**
     * Asynchronous. On success it fills categories and moves on to the grouped series fetch. On a
     * network failure, a non-2xx reply, or a body that is not a JSON array, it falls back to
     * fetchAllSeries, which builds only the "All Series" row.
     */
    private void fetchCategories() {
        String url = xtreamHost + "/player_api.php?username=" + xtreamUser +
                "&password=" + xtreamPass + "&action=get_series_categories";

        OkHttpClient c = new OkHttpClient();
        c.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fetchAllSeries();
            }

            @Override
            public void onResponse(Call call, Response r) throws IOException {
                if (r.isSuccessful()) {
                    try {
                        String jsonStr = r.body().string();
                        JSONArray categoriesArray = new JSONArray(jsonStr);
                        // Cleared before filling so that a repeated call does not add duplicate
                        // categories.
                        categoryNameMap.clear();
                        categories.clear();

                        for (int i = 0; i < categoriesArray.length(); i++) {
                            JSONObject cat = categoriesArray.getJSONObject(i);
                            String categoryId = cat.optString("category_id", "");
                            String categoryName = cat.optString("category_name", "");
                            // If two categories share an id, the map keeps the later name, but
                            // both list entries remain and each later gets its own row with the
                            // same series.
                            categoryNameMap.put(categoryId, categoryName);
                            categories.add(new CategoryItem(categoryId, categoryName));
                        }

                        fetchAllSeriesWithCategories();
                    } catch (Exception e) {
                        e.printStackTrace();
                        fetchAllSeries();
                    }
                } else {
                    r.close();
                    fetchAllSeries();
                }
            }
        });
    }

    /**
     * Tries get_series_streams first, then get_series.
     */
    private void fetchAllSeriesWithCategories() {
        String[] possibleActions = {"get_series_streams", "get_series"};
        fetchSeriesWithAction(possibleActions, 0);
    }

    /**
     * Walks the actions array one request at a time. Each failure, empty result or parse error
     * calls this method again with index + 1. Once the index passes the end, it stops the spinner
     * and shows the no-series message on the UI thread.
     */
    private void fetchSeriesWithAction(final String[] actions, final int index) {
        if (index >= actions.length) {
            runOnUiThread(() -> {
                showLoading(false);
                showMessage("لا توجد مسلسلات متاحة");
            });
            return;
        }

        String currentAction = actions[index];
        String url = xtreamHost + "/player_api.php?username=" + xtreamUser +
                "&password=" + xtreamPass + "&action=" + currentAction;

        OkHttpClient c = new OkHttpClient();
        c.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fetchSeriesWithAction(actions, index + 1);
            }

            @Override
            public void onResponse(Call call, Response r) throws IOException {
                if (r.isSuccessful()) {
                    try {
                        String jsonStr = r.body().string();

                        // Accepts a top-level array, or an object carrying an array under series,
                        // data or items, checked in that order. An object with none of these
                        // leaves the array null, so the next action is tried. A body that is not
                        // JSON at all throws here and is caught by the outer catch.
                        JSONArray seriesArray = null;

                        try {
                            seriesArray = new JSONArray(jsonStr);
                        } catch (Exception e) {
                            JSONObject jsonObj = new JSONObject(jsonStr);

                            if (jsonObj.has("series")) {
                                seriesArray = jsonObj.getJSONArray("series");
                            } else if (jsonObj.has("data")) {
                                seriesArray = jsonObj.getJSONArray("data");
                            } else if (jsonObj.has("items")) {
                                seriesArray = jsonObj.getJSONArray("items");
                            }
                        }

                        // An empty array counts as a miss and moves on to the next action, as a
                        // failure would.
                        if (seriesArray != null && seriesArray.length() > 0) {
                            Map<String, List<HashMap<String, String>>> categorizedData = new HashMap<>();
                            List<HashMap<String, String>> allSeries = new ArrayList<>();

                            for (int i = 0; i < seriesArray.length(); i++) {
                                JSONObject s = seriesArray.getJSONObject(i);

                                HashMap<String, String> map = new HashMap<>();
                                String name = s.optString("name", "Unknown");

                                // Takes the first non-empty value of cover, stream_icon and icon;
                                // for example, an empty cover and a stream_icon of x.jpg give
                                // x.jpg. If all three are empty, the adapter shows the local
                                // placeholder.
                                String iconUrl = s.optString("cover", "");
                                if (iconUrl.isEmpty()) {
                                    iconUrl = s.optString("stream_icon", "");
                                }
                                if (iconUrl.isEmpty()) {
                                    iconUrl = s.optString("icon", "");
                                }

                                map.put("name", name);
                                map.put("icon", iconUrl);
                                // series_id is an empty string when missing and is passed on
                                // unchanged to the detail screen.
                                map.put("series_id", s.optString("series_id", ""));

                                // The same map object goes into allSeries and into its category
                                // list, so both rows share it.
                                allSeries.add(map);

                                String cat = s.optString("category_id", "");
                                // Entries without a category_id appear only in "All Series".
                                if (!cat.isEmpty()) {
                                    if (!categorizedData.containsKey(cat)) {
                                        categorizedData.put(cat, new ArrayList<>());
                                    }
                                    categorizedData.get(cat).add(map);
                                }
                            }

                            // Example: three series, two with category 5 and one without a
                            // category, with categories listed as 5 then 7. This gives "All
                            // Series" with 3 items, then category 5 with 2 items; category 7 is
                            // skipped because it has no series. Category ids that appear only on
                            // series, and not in the category list, get no row.
                            sections.clear();
                            
                            SectionData allData = new SectionData("All Series", allSeries.size(), allSeries);
                            sections.add(allData);

                            for (CategoryItem catItem : categories) {
                                List<HashMap<String, String>> categorySeries = categorizedData.get(catItem.id);
                                if (categorySeries != null && !categorySeries.isEmpty()) {
                                    sections.add(new SectionData(catItem.name, categorySeries.size(), categorySeries));
                                }
                            }

                            // The callback runs on an OkHttp thread, so view work is posted to the
                            // UI thread.
                            runOnUiThread(() -> {
                                showLoading(false);
                                hideMessage();
                                displaySections();
                            });
                        } else {
                            fetchSeriesWithAction(actions, index + 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        fetchSeriesWithAction(actions, index + 1);
                    }
                } else {
                    r.close();
                    fetchSeriesWithAction(actions, index + 1);
                }
            }
        });
    }

    /**
     * Same two action names in the same order, used when categories are unavailable; it produces
     * only the "All Series" row and has its own empty message.
     */
    private void fetchAllSeries() {
        String[] possibleActions = {"get_series_streams", "get_series"};
        fetchAllSeriesWithAction(possibleActions, 0);
    }

    private void fetchAllSeriesWithAction(final String[] actions, final int index) {
        if (index >= actions.length) {
            runOnUiThread(() -> {
                showLoading(false);
                showMessage("لا توجد مسلسلات");
            });
            return;
        }

        String currentAction = actions[index];
        String url = xtreamHost + "/player_api.php?username=" + xtreamUser +
                "&password=" + xtreamPass + "&action=" + currentAction;

        OkHttpClient c = new OkHttpClient();
        c.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fetchAllSeriesWithAction(actions, index + 1);
            }

            @Override
            public void onResponse(Call call, Response r) throws IOException {
                if (r.isSuccessful()) {
                    try {
                        String jsonStr = r.body().string();

                        JSONArray seriesArray = null;

                        try {
                            seriesArray = new JSONArray(jsonStr);
                        } catch (Exception e) {
                            JSONObject jsonObj = new JSONObject(jsonStr);

                            if (jsonObj.has("series")) {
                                seriesArray = jsonObj.getJSONArray("series");
                            } else if (jsonObj.has("data")) {
                                seriesArray = jsonObj.getJSONArray("data");
                            } else if (jsonObj.has("items")) {
                                seriesArray = jsonObj.getJSONArray("items");
                            }
                        }

                        // Parsing matches the grouped path, but category_id is ignored.
                        if (seriesArray != null && seriesArray.length() > 0) {
                            List<HashMap<String, String>> allSeries = new ArrayList<>();

                            for (int i = 0; i < seriesArray.length(); i++) {
                                JSONObject s = seriesArray.getJSONObject(i);

                                HashMap<String, String> map = new HashMap<>();
                                String name = s.optString("name", "Unknown");

                                String iconUrl = s.optString("cover", "");
                                if (iconUrl.isEmpty()) {
                                    iconUrl = s.optString("stream_icon", "");
                                }
                                if (iconUrl.isEmpty()) {
                                    iconUrl = s.optString("icon", "");
                                }

                                map.put("name", name);
                                map.put("icon", iconUrl);
                                map.put("series_id", s.optString("series_id", ""));

                                allSeries.add(map);
                            }

                            sections.clear();
                            SectionData allData = new SectionData("All Series", allSeries.size(), allSeries);
                            sections.add(allData);

                            runOnUiThread(() -> {
                                showLoading(false);
                                hideMessage();
                                displaySections();
                            });
                        } else {
                            fetchAllSeriesWithAction(actions, index + 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        fetchAllSeriesWithAction(actions, index + 1);
                    }
                } else {
                    r.close();
                    fetchAllSeriesWithAction(actions, index + 1);
                }
            }
        });
    }

    /**
     * Must run on the UI thread. It removes any earlier rows and inflates one item_movie_section
     * per entry in sections, in list order.
     */
    private void displaySections() {
        sectionsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        
        // HorizontalAdapter never overrides getItemViewType, so all posters are view type 0, and
        // this cap of 20 covers the pool shared by every row.
        viewPool.setMaxRecycledViews(0, 20); // زيادة الـViews المخزنة

        for (SectionData section : sections) {
            View sectionView = inflater.inflate(R.layout.item_movie_section, sectionsContainer, false);

            TextView tvTitle = sectionView.findViewById(R.id.tv_section_title);
            TextView tvMore = sectionView.findViewById(R.id.tv_section_more);
            RecyclerView rv = sectionView.findViewById(R.id.rv_section);

            // For example, a section of 42 series is titled "All Series 42".
            tvTitle.setText(section.title + " " + section.count);

            // تطبيق التركيز على زر المزيد
            tvMore.setFocusable(true);
            tvMore.setFocusableInTouchMode(false);
            tvMore.setClickable(true);

            // جعل زر المزيد يفتح SeriesSectionActivity
            tvMore.setOnClickListener(v -> {
                // The category id is found by matching the row title against category names, so
                // the first category with that name wins. The "All Series" row is then forced to
                // the id all, even if a category happens to share that name.
                String categoryId = null;
                for (CategoryItem cat : categories) {
                    if (cat.name.equals(section.title)) {
                        categoryId = cat.id;
                        break;
                    }
                }

                if ("All Series".equals(section.title)) {
                    categoryId = "all";
                }

                // With an id, SeriesSectionActivity receives both the id and the title; without
                // one, only a toast is shown.
                if (categoryId != null) {
                    Intent intent = new Intent(SeriesActivity.this, SeriesSectionActivity.class);
                    intent.putExtra("category_id", categoryId);
                    intent.putExtra("category_name", section.title);
                    startActivity(intent);
                } else {
                    showToast("المزيد من " + section.title);
                }
            });

            // Each row scrolls horizontally and shares viewPool with the other rows.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            rv.setLayoutManager(layoutManager);
            rv.setHasFixedSize(true);
            rv.setItemViewCacheSize(20); // زيادة الـViews المخزنة مؤقتاً
            rv.setDrawingCacheEnabled(true);
            rv.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);
            rv.setRecycledViewPool(viewPool);

            // The adapter gets its own list copy, while the series maps inside it are still shared
            // with the section.
            HorizontalAdapter adapter = new HorizontalAdapter(new ArrayList<>(section.items));
            rv.setAdapter(adapter);

            sectionsContainer.addView(sectionView);
        }

        // An empty sections list adds no rows, so only the message is shown.
        if (sections.isEmpty()) {
            showMessage("لا توجد مسلسلات");
        }
    }

    /**
     * Posting to the main looper lets this be called from any thread, including network callbacks.
     */
    private void showToast(String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * An inner class so it can use the activity's resources, Glide context and startActivity; it
     * binds series maps to poster items.
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.VH> {

        List<HashMap<String, String>> data;

        HorizontalAdapter(List<HashMap<String, String>> d) {
            data = d;
        }

        class VH extends RecyclerView.ViewHolder {
            TextView title;
            ImageView poster;

            VH(View v) {
                super(v);
                title = v.findViewById(R.id.txt_poster_name);
                poster = v.findViewById(R.id.img_poster);
            }
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.iptv_poster_item, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int pos) {
            // Each binding reads the name and icon keys written by the fetch callbacks.
            HashMap<String, String> item = data.get(pos);

            holder.title.setText(item.get("name"));

            // تطبيق التركيز على العنصر
            holder.itemView.setFocusable(true);
            holder.itemView.setFocusableInTouchMode(false);
            holder.itemView.setClickable(true);

            String iconUrl = item.get("icon");

            // Looks up a drawable named logo_poster by name at run time on every bind; a result of
            // 0 means it is not present, so the system gallery icon is used instead.
            int fallbackLocal = getResources().getIdentifier("logo_poster", "drawable", getPackageName());
            if (fallbackLocal == 0) {
                fallbackLocal = android.R.drawable.ic_menu_gallery;
            }

            // Both branches request a 200 by 300 center-cropped image, so recycled posters keep
            // one size; loading into holder.poster also replaces any earlier Glide request for
            // that view.
            if (iconUrl != null && !iconUrl.isEmpty()) {
                Glide.with(SeriesActivity.this)
                        .load(iconUrl)
                        .apply(new RequestOptions()
                                .override(200, 300)
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.ALL) // تخزين مؤقت
                                .error(fallbackLocal)
                                .placeholder(fallbackLocal))
                        .into(holder.poster);
            } else {
                Glide.with(SeriesActivity.this)
                        .load(fallbackLocal)
                        .apply(new RequestOptions()
                                .override(200, 300) // نفس الحجم
                                .centerCrop())
                        .into(holder.poster);
            }

            // Set again on every bind, so a recycled holder opens the series it currently shows;
            // the detail screen receives the series_id, name and icon extras.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(SeriesActivity.this, SeriesDetailActivity.class);
                intent.putExtra("series_id", item.get("series_id"));
                intent.putExtra("name", item.get("name"));
                intent.putExtra("icon", item.get("icon"));
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
