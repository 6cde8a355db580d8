/*
 * Builds a movie browsing screen from an Xtream-style player API, using the server link saved in
 * preferences. The host and credentials are taken from that link, VOD categories are requested,
 * and then the full stream list is requested and grouped into an "All" section plus one section
 * per non-empty category. If the category request fails in any way, a flat fetch builds only the
 * "All" section. The network callbacks run off the UI thread and fill the shared `sections` list,
 * then post `displaySections` to draw one horizontal poster row per section. The bottom bar and
 * D-pad focus links lead to sibling screens, posters open a detail screen, and each row's "more"
 * label opens a section screen.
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

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoviesActivity extends Activity {

    private LinearLayout sectionsContainer;
    private ProgressBar progressBar;
    private NestedScrollView scrollContent;
    private SharedPreferences prefs;
    /**
     * Icons and labels of the four bottom-bar entries; setActiveNavItem recolors all eight
     * together, so each entry's icon and text stay in step.
     */
    private ImageView iconHome, iconMovies, iconSeries, iconFavorites;
    private TextView textHome, textMovies, textSeries, textFavorites;

    // Xtream config
    private String xtreamHost;
    /**
     * Set by parseLoginData already URL-encoded and concatenated as-is into every player_api.php
     * request URL.
     */
    private String xtreamUser, xtreamPass;

    private final String API_BASE = "https://media-portal.example/api/get_data.php";

    // Sections data
    private static class SectionData {
        /**
         * The title is displayed and also matched against category names by the row's "more"
         * label. Count is taken from the list size when the section is built.
         */
        String title;
        int count;
        List<HashMap<String, String>> movies;

        SectionData(String title, int count, List<HashMap<String, String>> movies) {
            this.title = title;
            this.count = count;
            this.movies = movies;
        }
    }
    /**
     * Cleared and refilled on an OkHttp callback thread, then read by displaySections on the UI
     * thread. Both fetch paths put the "All" section first.
     */
    private final List<SectionData> sections = new ArrayList<>();

    // ✅ الفئات: خريطة المعرّف إلى الاسم والقائمة المرتبة
    private Map<String, String> categoryNameMap = new HashMap<>();
    /**
     * Keeps the server's category order, which sets the order of the rows after "All". Both
     * collections are cleared and refilled on each successfully parsed category response.
     */
    private List<CategoryItem> categories = new ArrayList<>();

    // ✅ RecycledViewPool مشترك بين كل الأقسام
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);

        // prefs must be assigned before getIptvConfig below reads the saved server link from it.
        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        sectionsContainer = findViewById(R.id.sections_container);
        progressBar = findViewById(R.id.progress_bar);
        scrollContent = findViewById(R.id.scroll_content);

        // إعداد الشريط السفلي
        iconHome = findViewById(R.id.icon_home);
        iconMovies = findViewById(R.id.icon_movies);
        iconSeries = findViewById(R.id.icon_series);
        iconFavorites = findViewById(R.id.icon_favorites);

        textHome = findViewById(R.id.text_home);
        textMovies = findViewById(R.id.text_movies);
        textSeries = findViewById(R.id.text_series);
        textFavorites = findViewById(R.id.text_favorites);

        // The back arrow only finishes this activity and returns to whatever screen started it.
        findViewById(R.id.btn_back_movies).setOnClickListener(v -> finish());
        setupBottomNav();
        setupToolbarNavigation();

        // Starts the asynchronous load and returns at once, so the screen shows the loader while
        // the requests run. With no saved link, it queues a toast and finish instead.
        getIptvConfig();

        // تعيين العنصر النشط (Movies في الصفحة 1)
        setActiveNavItem(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the highlight each time the screen comes back to the front; index 1 is the
        // Movies entry.
        setActiveNavItem(1);
    }

    /**
     * Right and Left form a ring over the four entries: Right goes
     * Home→Favorites→Series→Movies→Home and Left goes the reverse. Up from any entry sends focus
     * back to the scrolling content.
     */
    private void setupToolbarNavigation() {
        ImageView btnBack = findViewById(R.id.btn_back_movies);

        // Each view is wired only if the inflated layout contains it.
        if (btnBack != null) {
            btnBack.setNextFocusDownId(R.id.scroll_content);
        }

        LinearLayout navHome = findViewById(R.id.nav_home);
        LinearLayout navMovies = findViewById(R.id.nav_movies);
        LinearLayout navSeries = findViewById(R.id.nav_series);
        LinearLayout navFavorites = findViewById(R.id.nav_favorites);

        if (navHome != null) {
            navHome.setNextFocusRightId(R.id.nav_favorites);
            navHome.setNextFocusLeftId(R.id.nav_movies);
            navHome.setNextFocusUpId(R.id.scroll_content);
        }

        if (navMovies != null) {
            navMovies.setNextFocusRightId(R.id.nav_home);
            navMovies.setNextFocusLeftId(R.id.nav_series);
            navMovies.setNextFocusUpId(R.id.scroll_content);
        }

        if (navSeries != null) {
            navSeries.setNextFocusRightId(R.id.nav_movies);
            navSeries.setNextFocusLeftId(R.id.nav_favorites);
            navSeries.setNextFocusUpId(R.id.scroll_content);
        }

        if (navFavorites != null) {
            navFavorites.setNextFocusRightId(R.id.nav_series);
            navFavorites.setNextFocusLeftId(R.id.nav_home);
            navFavorites.setNextFocusUpId(R.id.scroll_content);
        }
    }

    /**
     * Resets all four entries to the grey color, then highlights the entry at activeIndex (0 to
     * 3). Any other value leaves every entry grey.
     */
    private void setActiveNavItem(int activeIndex) {
        // إعادة تعيين جميع الألوان
        iconHome.setColorFilter(Color.parseColor("#888888"));
        iconMovies.setColorFilter(Color.parseColor("#888888"));
        iconSeries.setColorFilter(Color.parseColor("#888888"));
        iconFavorites.setColorFilter(Color.parseColor("#888888"));

        textHome.setTextColor(Color.parseColor("#888888"));
        textMovies.setTextColor(Color.parseColor("#888888"));
        textSeries.setTextColor(Color.parseColor("#888888"));
        textFavorites.setTextColor(Color.parseColor("#888888"));

        // تفعيل العنصر النشط بلون أصفر
        switch (activeIndex) {
            case 0: // Live TV (Home)
                iconHome.setColorFilter(Color.parseColor("#FFD700"));
                textHome.setTextColor(Color.parseColor("#FFD700"));
                break;
            case 1: // Movies (أفلام)
                iconMovies.setColorFilter(Color.parseColor("#FFD700"));
                textMovies.setTextColor(Color.parseColor("#FFD700"));
                break;
            case 2: // Series (مسلسلات)
                iconSeries.setColorFilter(Color.parseColor("#FFD700"));
                textSeries.setTextColor(Color.parseColor("#FFD700"));
                break;
            case 3: // Favorites (قنواتي)
                iconFavorites.setColorFilter(Color.parseColor("#FFD700"));
                textFavorites.setTextColor(Color.parseColor("#FFD700"));
                break;
        }
    }

    /**
     * Home, Series and Favorites start their activity and finish this one, so they replace this
     * screen rather than stacking on it. Movies is the current screen and only re-highlights
     * itself.
     */
    private void setupBottomNav() {
        findViewById(R.id.nav_home).setOnClickListener(v -> {
            startActivity(new Intent(this, IptvActivity.class));
            finish();
        });

        findViewById(R.id.nav_movies).setOnClickListener(v -> {
            setActiveNavItem(1);
        });

        findViewById(R.id.nav_series).setOnClickListener(v -> {
            Intent intent = new Intent(this, SeriesActivity.class);
            startActivity(intent);
            finish();
        });

        findViewById(R.id.nav_favorites).setOnClickListener(v -> {
            startActivity(new Intent(this, FavoritesActivity.class));
            finish();
        });
    }

    // ===================== Fetch Xtream Config =====================
    private void getIptvConfig() {
        // إضافة تأثير اللودر
        runOnUiThread(() -> {
            // The content stays hidden until displaySections reverses both visibilities. On a load
            // failure only the loader is hidden.
            progressBar.setVisibility(View.VISIBLE);
            scrollContent.setVisibility(View.GONE);
        });

        // An empty default means no server has been chosen, which takes the else branch below.
        String savedLink = prefs.getString("selected_server_link", "");

        if (savedLink != null && !savedLink.isEmpty()) {
            parseLoginData(savedLink);
        } else {
            // The toast is posted before finish; showToast goes through the main looper, so the
            // message can still show after the activity closes.
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                showToast("لم يتم اختيار سيرفر");
                finish();
            });
        }
    }

    private void parseLoginData(String url) {
        Uri uri = Uri.parse(url);
        // المنفذ يُضاف فقط إذا كان محدداً في الرابط
        xtreamHost = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        // تُرمَّز القيم لأنها تُدرج مباشرة في روابط الطلبات
        xtreamUser = Uri.encode(uri.getQueryParameter("username"));
        // getQueryParameter returns decoded text, so a username "a b" is stored as "a%20b" again
        // before it goes into the request URLs.
        xtreamPass = Uri.encode(uri.getQueryParameter("password"));

        // ✅ جلب الفئات أولاً
        fetchCategories();
    }

    // ✅ دالة جلب الفئات (Categories)
    private void fetchCategories() {
        String catUrl = xtreamHost + "/player_api.php?username=" + xtreamUser +
                "&password=" + xtreamPass + "&action=get_vod_categories";

        // A new client and a single request are built for each fetch. enqueue runs the callback on
        // an OkHttp worker thread, not the UI thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(catUrl).build();
        client.newCall(request).enqueue(new Callback() {
            // Any failure of the category step, whether network, HTTP status or parsing, falls
            // back to fetchAllMovies, so the screen can still get an "All" section.
            @Override
            public void onFailure(Call call, IOException e) {
                // جلب جميع الأفلام في حالة فشل جلب الفئات
                fetchAllMovies();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // The body must be a JSON array; anything else throws and lands in the
                        // catch below, which also falls back.
                        JSONArray categoriesArray = new JSONArray(response.body().string());
                        categoryNameMap.clear();
                        categories.clear();

                        for (int i = 0; i < categoriesArray.length(); i++) {
                            JSONObject catObj = categoriesArray.getJSONObject(i);
                            // A missing category_id becomes "". Streams with an empty category are
                            // never grouped, so such a category gets no row.
                            String catId = catObj.optString("category_id", "");
                            String catName = catObj.optString("category_name", "");

                            // With a duplicate category_id the map keeps the last name, but the
                            // list keeps both entries. Both then look up the same stream list and
                            // produce two rows with the same movies.
                            categoryNameMap.put(catId, catName);
                            categories.add(new CategoryItem(catId, catName));
                        }

                        // ✅ بعد جلب الفئات، جلب الأفلام مع أسماء الفئات
                        fetchAllMoviesWithCategories();

                    } catch (Exception e) {
                        e.printStackTrace();
                        // في حالة فشل جلب الفئات، جلب جميع الأفلام
                        fetchAllMovies();
                    }
                } else {
                    // جلب جميع الأفلام في حالة فشل الاستجابة
                    response.close();
                    fetchAllMovies();
                }
            }
        });
    }

    // ✅ جلب الأفلام مع أسماء الفئات
    private void fetchAllMoviesWithCategories() {
        // Same request as fetchAllMovies. Only the parsing differs, adding the grouping by
        // category.
        String allUrl = xtreamHost + "/player_api.php?username=" + xtreamUser +
                "&password=" + xtreamPass + "&action=get_vod_streams";

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(allUrl).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showLoadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONArray json = new JSONArray(response.body().string());
                        // Groups the stream maps by category_id. Each movie map object is shared
                        // between the "All" list and its category list.
                        Map<String, List<HashMap<String, String>>> categoryMoviesMap = new HashMap<>();
                        List<HashMap<String, String>> allStreamsData = new ArrayList<>();

                        for (int i = 0; i < json.length(); i++) {
                            JSONObject obj = json.getJSONObject(i);
                            HashMap<String, String> movie = new HashMap<>();
                            // Missing fields get defaults: name "Unknown", icon "" (which makes
                            // the adapter show the fallback drawable) and stream_id "".
                            String name = obj.optString("name", "Unknown");
                            String icon = obj.optString("stream_icon", "");
                            movie.put("name", name);
                            movie.put("icon", icon);
                            movie.put("stream_id", obj.optString("stream_id", ""));
                            allStreamsData.add(movie);

                            // ✅ تصنيف حسب الفئة
                            String categoryId = obj.optString("category_id", "");
                            // Streams without a category appear only in the "All" section.
                            if (!categoryId.isEmpty()) {
                                if (!categoryMoviesMap.containsKey(categoryId)) {
                                    categoryMoviesMap.put(categoryId, new ArrayList<>());
                                }
                                categoryMoviesMap.get(categoryId).add(movie);
                            }
                        }

                        // Sections are cleared only after the whole array has parsed, so a parse
                        // error leaves the previous sections untouched.
                        sections.clear();

                        // ✅ قسم "الكل" أولاً
                        SectionData allSection = new SectionData("All", allStreamsData.size(), allStreamsData);
                        sections.add(allSection);

                        // ✅ أقسام الفئات الأخرى
                        for (CategoryItem catItem : categories) {
                            // Rows follow the category list order. Categories with no streams get
                            // no row, and streams whose category is not in the list appear only
                            // under "All".
                            List<HashMap<String, String>> catMovies = categoryMoviesMap.get(catItem.id);
                            if (catMovies != null && !catMovies.isEmpty()) {
                                SectionData sectionData = new SectionData(catItem.name, catMovies.size(), catMovies);
                                sections.add(sectionData);
                            }
                        }

                        // Views may only be changed on the UI thread, so the rebuild is posted
                        // there from this worker thread.
                        runOnUiThread(() -> displaySections());

                    } catch (Exception e) {
                        e.printStackTrace();
                        showLoadFailed();
                    }
                } else {
                    response.close();
                    showLoadFailed();
                }
            }
        });
    }

    // ✅ دالة جلب جميع الأفلام (في حالة فشل جلب الفئات)
    private void fetchAllMovies() {
        // Used when categories are unavailable. It parses streams the same way but builds only the
        // single "All" section.
        String allUrl = xtreamHost + "/player_api.php?username=" + xtreamUser +
                "&password=" + xtreamPass + "&action=get_vod_streams";

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(allUrl).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showLoadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONArray json = new JSONArray(response.body().string());
                        List<HashMap<String, String>> allMovies = new ArrayList<>();

                        for (int i = 0; i < json.length(); i++) {
                            JSONObject obj = json.getJSONObject(i);
                            HashMap<String, String> movie = new HashMap<>();

                            String name = obj.optString("name", "Unknown");
                            String icon = obj.optString("stream_icon", "");

                            movie.put("name", name);
                            movie.put("icon", icon);
                            movie.put("stream_id", obj.optString("stream_id", ""));
                            allMovies.add(movie);
                        }

                        sections.clear();
                        SectionData allSection = new SectionData("All", allMovies.size(), allMovies);
                        sections.add(allSection);

                        // As in the categorized path, drawing is posted to the UI thread because
                        // this callback runs on an OkHttp thread.
                        runOnUiThread(() -> displaySections());

                    } catch (Exception e) {
                        e.printStackTrace();
                        showLoadFailed();
                    }
                } else {
                    response.close();
                    showLoadFailed();
                }
            }
        });
    }

    // ===================== Display Sections =====================
    private void displaySections() {
        // Removing the old rows first makes each call a full rebuild from the current `sections`
        // list rather than an append.
        sectionsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        // ✅ إعداد RecycledViewPool
        viewPool.setMaxRecycledViews(0, 20);

        // View type 0 is the adapter's only type, since getItemViewType is not overridden. The
        // shared pool is capped at 20 spare holders of that type for all rows together.
        for (SectionData section : sections) {
            View sectionView = inflater.inflate(R.layout.item_movie_section, sectionsContainer, false);
            TextView title = sectionView.findViewById(R.id.tv_section_title);
            TextView more = sectionView.findViewById(R.id.tv_section_more);
            RecyclerView rv = sectionView.findViewById(R.id.rv_section);

            // Example: a section "Action" holding 42 streams is titled "Action 42".
            title.setText(section.title + " " + section.count);

            more.setFocusable(true);
            more.setFocusableInTouchMode(false);
            more.setClickable(true);

            // The category id is found by matching the section title to a category name, and the
            // first match wins. Example: a row "Action" with CategoryItem("7", "Action") sends
            // category_id "7". "All" is then forced to "all", even if a real category shares that
            // name. With no match, only a toast is shown.
            more.setOnClickListener(v -> {
                String categoryId = null;
                for (CategoryItem cat : categories) {
                    if (cat.name.equals(section.title)) {
                        categoryId = cat.id;
                        break;
                    }
                }

                // ✅ التعامل الخاص مع قسم "All"
                if ("All".equals(section.title)) {
                    categoryId = "all";
                }

                if (categoryId != null) {
                    Intent intent = new Intent(this, MovieSectionActivity.class);
                    intent.putExtra("category_id", categoryId);
                    intent.putExtra("category_name", section.title);
                    startActivity(intent);
                } else {
                    showToast("المزيد من " + section.title);
                }
            });

            // Each row scrolls horizontally inside the vertical NestedScrollView.
            rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            rv.setHasFixedSize(true);
            rv.setItemViewCacheSize(20);
            rv.setDrawingCacheEnabled(true);
            rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            // Every row shares one pool, so holders scrolled out of one row can be reused by
            // another. This works because all rows use the same item layout and view type.
            rv.setRecycledViewPool(viewPool);

            // The adapter gets its own copy of the list; the movie maps inside are still the same
            // objects as in the section.
            HorizontalAdapter adapter = new HorizontalAdapter(new ArrayList<>(section.movies));
            rv.setAdapter(adapter);

            sectionsContainer.addView(sectionView);
        }

        // إخفاء اللودر وإظهار المحتوى
        progressBar.setVisibility(View.GONE);
        // This is the only place the content is shown, so it appears only after a successful
        // parse.
        scrollContent.setVisibility(View.VISIBLE);
    }

    // The streams could not be loaded: the loader is hidden and the failure shown.
    private void showLoadFailed() {
        // Only the loader is hidden here; the scroll content stays GONE, so the screen shows just
        // the toast.
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            showToast("فشل تحميل الأفلام");
        });
    }

    /**
     * Posting to the main looper lets this be called from OkHttp worker threads as well as the UI
     * thread.
     */
    private void showToast(String message) {
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        );
    }

    // ===================== Horizontal Adapter =====================
    private class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.ViewHolder> {
        List<HashMap<String, String>> items;

        HorizontalAdapter(List<HashMap<String, String>> items) {
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.iptv_poster_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder h, int i) {
            HashMap<String, String> item = items.get(i);
            h.title.setText(item.get("name"));

            // Items must be focusable to be reachable with a D-pad; touch mode gets no focus, so a
            // tap clicks directly.
            h.itemView.setFocusable(true);
            h.itemView.setFocusableInTouchMode(false);
            h.itemView.setClickable(true);

            String iconUrl = item.get("icon");

            // The "logo_poster" drawable is resolved by name on each bind. getIdentifier returns 0
            // when it does not exist, and the system gallery icon is used instead.
            int resId = getResources().getIdentifier("logo_poster", "drawable", getPackageName());
            if (resId == 0) resId = android.R.drawable.ic_menu_gallery;

            // With a URL, the fallback drawable serves as both placeholder and error image. With
            // an empty or missing URL, the fallback itself is loaded at the same 200x300 size.
            if (iconUrl != null && !iconUrl.isEmpty()) {
                RequestOptions options = new RequestOptions()
                        .override(200, 300)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL) // ✅ دائماً للأفلام
                        .placeholder(resId)
                        .error(resId);

                // Glide.with(activity) ties the request to this activity's lifecycle, so loads
                // stop when it is destroyed.
                Glide.with(MoviesActivity.this)
                        .load(iconUrl)
                        .apply(options)
                        .into(h.poster);
            } else {
                Glide.with(MoviesActivity.this)
                        .load(resId)
                        .apply(new RequestOptions()
                                .override(200, 300)
                                .centerCrop())
                        .into(h.poster);
            }

            // Passes stream_id, name and icon as extras; these may be the "" or "Unknown" defaults
            // set while parsing.
            h.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(MoviesActivity.this, MovieDetailActivity.class);
                intent.putExtra("stream_id", item.get("stream_id"));
                intent.putExtra("name", item.get("name"));
                intent.putExtra("icon", item.get("icon"));
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the two child views once per holder, so binding does not search the view tree
         * each time.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView poster;
            TextView title;

            ViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.txt_poster_name);
                poster = v.findViewById(R.id.img_poster);
            }
        }
    }

    // ✅ فئة مساعدة لتخزين معلومات الفئات
    private static class CategoryItem {
        /**
         * The id matches a stream's category_id, and the name is both the row title and the key
         * used by the "more" lookup.
         */
        String id;
        String name;

        CategoryItem(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
