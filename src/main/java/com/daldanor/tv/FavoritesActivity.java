/*
 * Shows the favorites saved for the currently selected server as a three-column poster grid and
 * opens a movie or series detail screen when a poster is clicked. onCreate reads the selected
 * server link from "app_prefs"; if none is set it closes at once, otherwise it builds a
 * FavoritesManager scoped to that link and wires up the back button, bottom navigation and D-pad
 * focus order. onResume reloads the list every time the screen comes back to the foreground, so
 * favorites changed while away appear without a restart. setActiveNavItem relies on the nav views
 * found in onCreate, so it can only run after them.
 */
package com.daldanor.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends Activity {

    private RecyclerView rvFavorites;
    private TextView tvEmpty;
    private FavoritesManager favoritesManager;
    /**
     * Shared by reference with the adapter; loadFavorites refills this same list in place instead
     * of replacing it.
     */
    private List<FavoritesManager.FavoriteItem> favoriteItems = new ArrayList<>();
    /**
     * Key the favorites store is scoped to; an empty value means no server has been chosen.
     */
    private String currentServerLink;

    // Nav UI
    private ImageView iconHome, iconMovies, iconSeries, iconFavorites;
    private TextView textHome, textMovies, textSeries, textFavorites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        rvFavorites = findViewById(R.id.rv_favorites);
        tvEmpty = findViewById(R.id.tv_empty);

        // Get current server link
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        currentServerLink = prefs.getString("selected_server_link", "");

        // An unset preference comes back as the empty default above and lands here.
        if (currentServerLink.isEmpty()) {
            Toast.makeText(this, "لم يتم اختيار سيرفر بعد", Toast.LENGTH_SHORT).show();
            // Finishing inside onCreate skips onStart and onResume, and return stops the setup
            // below, so loadFavorites never runs with a null manager.
            finish();
            return;
        }

        // Each server link gets its own favorites store, so switching servers shows a different
        // list.
        favoritesManager = new FavoritesManager(this, currentServerLink);

        iconHome = findViewById(R.id.icon_home);
        iconMovies = findViewById(R.id.icon_movies);
        iconSeries = findViewById(R.id.icon_series);
        iconFavorites = findViewById(R.id.icon_favorites);
        textHome = findViewById(R.id.text_home);
        textMovies = findViewById(R.id.text_movies);
        textSeries = findViewById(R.id.text_series);
        textFavorites = findViewById(R.id.text_favorites);

        // Three posters per row.
        rvFavorites.setLayoutManager(new GridLayoutManager(this, 3));

        findViewById(R.id.btn_back_favorites).setOnClickListener(v -> finish());

        setupBottomNav();
        setupToolbarNavigation();
        // Highlights index 3, the favorites tab.
        setActiveNavItem(3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated here so the favorites tab is highlighted again whenever the screen returns.
        setActiveNavItem(3);
        // Reloading on each resume picks up favorites added or removed while another screen was in
        // front.
        loadFavorites();
    }

    private void setupToolbarNavigation() {
        android.widget.ImageView backButton = findViewById(R.id.btn_back_favorites);
        // Null-checked in case the layout lacks the view; D-pad down from the back button goes to
        // the grid.
        if (backButton != null) {
            // Set focus navigation for back button
            backButton.setNextFocusDownId(R.id.rv_favorites);
        }
        
        // Focus order for the bottom navigation items
        android.widget.LinearLayout navHome = findViewById(R.id.nav_home);
        android.widget.LinearLayout navMovies = findViewById(R.id.nav_movies);
        android.widget.LinearLayout navSeries = findViewById(R.id.nav_series);
        android.widget.LinearLayout navFavorites = findViewById(R.id.nav_favorites);
        
        // Right and left wire the four tabs into a ring: right goes home, favorites, series,
        // movies, then home again, and left runs the same ring backwards, so focus never leaves
        // the bar sideways.
        if (navHome != null) {
            navHome.setNextFocusRightId(R.id.nav_favorites);
            navHome.setNextFocusLeftId(R.id.nav_movies);
            navHome.setNextFocusUpId(R.id.rv_favorites); // Nav to content when moving up
        }
        if (navMovies != null) {
            navMovies.setNextFocusRightId(R.id.nav_home);
            navMovies.setNextFocusLeftId(R.id.nav_series);
            navMovies.setNextFocusUpId(R.id.rv_favorites); // Nav to content when moving up
        }
        if (navSeries != null) {
            navSeries.setNextFocusRightId(R.id.nav_movies);
            navSeries.setNextFocusLeftId(R.id.nav_favorites);
            navSeries.setNextFocusUpId(R.id.rv_favorites); // Nav to content when moving up
        }
        if (navFavorites != null) {
            navFavorites.setNextFocusRightId(R.id.nav_series);
            navFavorites.setNextFocusLeftId(R.id.nav_home);
            navFavorites.setNextFocusUpId(R.id.rv_favorites); // Nav to content when moving up
        }
    }

    /**
     * Refills the shared list from storage; an empty result hides the grid and shows the empty
     * message, otherwise the grid is shown with the new contents.
     */
    private void loadFavorites() {
        favoriteItems.clear();
        favoriteItems.addAll(favoritesManager.getFavorites());
        
        if (favoriteItems.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            rvFavorites.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            rvFavorites.setVisibility(View.VISIBLE);
            // A fresh adapter is set on every load rather than notifying the old one, so the grid
            // always redraws from the refilled list.
            rvFavorites.setAdapter(new FavoritesAdapter(favoriteItems));
        }
    }

    /**
     * Index 0 is home, 1 movies, 2 series, 3 favorites; every tab is greyed first, so any other
     * value leaves all four grey.
     */
    private void setActiveNavItem(int i) {
        String grey = "#888888";
        String active = "#FFD700";
        
        // Reset all to grey
        iconHome.setColorFilter(Color.parseColor(grey));
        iconMovies.setColorFilter(Color.parseColor(grey));
        iconSeries.setColorFilter(Color.parseColor(grey));
        iconFavorites.setColorFilter(Color.parseColor(grey));
        textHome.setTextColor(Color.parseColor(grey));
        textMovies.setTextColor(Color.parseColor(grey));
        textSeries.setTextColor(Color.parseColor(grey));
        textFavorites.setTextColor(Color.parseColor(grey));
        
        // Set active item - Favorites is at index 3
        switch (i) {
            case 0: iconHome.setColorFilter(Color.parseColor(active)); textHome.setTextColor(Color.parseColor(active)); break;
            case 1: iconMovies.setColorFilter(Color.parseColor(active)); textMovies.setTextColor(Color.parseColor(active)); break;
            case 2: iconSeries.setColorFilter(Color.parseColor(active)); textSeries.setTextColor(Color.parseColor(active)); break;
            case 3: iconFavorites.setColorFilter(Color.parseColor(active)); textFavorites.setTextColor(Color.parseColor(active)); break;
        }
    }

    /**
     * The home, movies and series tabs open their screen and finish this one so it does not stay
     * on the back stack; the favorites tab only re-highlights itself.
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
            startActivity(new Intent(this, SeriesActivity.class));
            finish();
        });

        findViewById(R.id.nav_favorites).setOnClickListener(v -> {
            setActiveNavItem(3);
        });
    }

    /**
     * Binds each favorite to a poster cell and builds the detail intent from the item's type.
     */
    private class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.VH> {
        List<FavoritesManager.FavoriteItem> items;
        FavoritesAdapter(List<FavoritesManager.FavoriteItem> items) { this.items = items; }
        @Override public VH onCreateViewHolder(ViewGroup p, int v) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.iptv_poster_item, p, false));
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            FavoritesManager.FavoriteItem item = items.get(pos);
            h.title.setText(item.name);
            // Focusable for D-pad use but not in touch mode, so a touch click fires at once
            // instead of first taking focus.
            h.itemView.setFocusable(true);
            h.itemView.setFocusableInTouchMode(false);
            h.itemView.setClickable(true);

            // Looks the placeholder up by name at run time; 0 means no such drawable, so a system
            // gallery icon is used instead.
            int placeholder = getResources().getIdentifier("logo_poster", "drawable", getPackageName());
            if (placeholder == 0) placeholder = android.R.drawable.ic_menu_gallery;
            // Loads the icon resized to 200x300 and center-cropped, showing the placeholder until
            // it arrives.
            Glide.with(FavoritesActivity.this).load(item.icon).placeholder(placeholder).apply(new RequestOptions().override(200, 300).centerCrop()).into(h.poster);

            h.itemView.setOnClickListener(v -> {
                Intent i;
                // Only type "movie" opens the movie screen with id as stream_id; any other type is
                // treated as a series and sends parentId as series_id.
                if (item.type.equals("movie")) {
                    i = new Intent(FavoritesActivity.this, MovieDetailActivity.class);
                    i.putExtra("stream_id", item.id);
                    i.putExtra("icon", item.icon);
                } else {
                    i = new Intent(FavoritesActivity.this, SeriesDetailActivity.class);
                    i.putExtra("series_id", item.parentId); // parentId = series_id
                    i.putExtra("icon", item.icon);
                }
                // Both branches pass the name so the detail screen gets a title.
                i.putExtra("name", item.name);
                startActivity(i);
            });
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView title; ImageView poster;
            VH(View v) { super(v); title = v.findViewById(R.id.txt_poster_name); poster = v.findViewById(R.id.img_poster); }
        }
    }
}
