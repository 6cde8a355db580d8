/*
 * Persists a per-server list of favorites as a single JSON string in SharedPreferences using Gson.
 * Nothing is cached: every read parses the whole stored list, and every change parses it, edits it
 * and writes the whole list back. Items are matched by the pair of id and type, so the same id can
 * be saved once as a movie and once as a series.
 */
package com.daldanor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FavoritesManager {
    private static final String PREF_NAME_PREFIX = "favorites_";
    private final SharedPreferences prefs;
    private final Gson gson;
    private final String serverId;

    public FavoritesManager(Context context, String serverId) {
        this.serverId = serverId;
        // The file name is the prefix plus the server string's hash code, e.g. a hash of 123 gives
        // "favorites_123"; a null server uses "favorites_0".
        this.prefs = context.getSharedPreferences(PREF_NAME_PREFIX + (serverId != null ? serverId.hashCode() : 0), Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    public static class FavoriteItem {
        public String id;
        public String name;
        public String icon;
        public String type;
        public String parentId; // Series ID for non-movie items

        public FavoriteItem(String id, String name, String icon, String type, String parentId) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.type = type;
            this.parentId = parentId;
        }
    }

    public List<FavoriteItem> getFavorites() {
        // The "[]" default makes a new or cleared store parse to an empty list.
        String json = prefs.getString("favorites_list", "[]");
        // The TypeToken keeps the element type, so Gson builds FavoriteItem objects instead of
        // generic maps.
        Type type = new TypeToken<ArrayList<FavoriteItem>>(){}.getType();
        return gson.fromJson(json, type);
    }

    public void addFavorite(FavoriteItem item) {
        List<FavoriteItem> favorites = getFavorites();
        // Removing any match first and inserting at index 0 keeps one entry per id and type,
        // newest first: adding B to [A, B] gives [B, A].
        favorites.removeIf(f -> f.id.equals(item.id) && f.type.equals(item.type));
        favorites.add(0, item);
        String json = gson.toJson(favorites);
        prefs.edit().putString("favorites_list", json).apply();
    }

    public void removeFavorite(String id, String type) {
        List<FavoriteItem> favorites = getFavorites();
        // If no entry matches, the unchanged list is still written back.
        favorites.removeIf(f -> f.id.equals(id) && f.type.equals(type));
        String json = gson.toJson(favorites);
        prefs.edit().putString("favorites_list", json).apply();
    }

    public boolean isFavorite(String id, String type) {
        List<FavoriteItem> favorites = getFavorites();
        for (FavoriteItem item : favorites) {
            if (item.id.equals(id) && item.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public void clearFavorites() {
        // Dropping the key means the next read falls back to the "[]" default and returns an empty
        // list.
        prefs.edit().remove("favorites_list").apply();
    }
}
