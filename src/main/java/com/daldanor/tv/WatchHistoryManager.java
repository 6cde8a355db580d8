/*
 * The whole list is read, changed and written back as one Gson JSON array under history_list.
 * getHistory parses it again on each call, so a returned list is a fresh object, and changing it
 * saves nothing until addToHistory writes.
 */
package com.daldanor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Continue-watching list of one server, kept like FavoritesManager: one prefs file per server
 * link, newest first, one entry per id and type.
 */
public class WatchHistoryManager {
    private static final String PREF_NAME_PREFIX = "watch_history_";
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public WatchHistoryManager(Context context, String serverLink) {
        // A null link maps to suffix 0, the same file as any link whose hashCode is 0.
        this.prefs = context.getSharedPreferences(PREF_NAME_PREFIX + (serverLink != null ? serverLink.hashCode() : 0), Context.MODE_PRIVATE);
    }

    public static class HistoryItem {
        public String id;
        public String name;
        public String icon;
        public String type;
        public String parentId; // Series ID for episodes
        public String seriesName;

        public HistoryItem(String id, String name, String icon, String type, String parentId, String seriesName) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.type = type;
            this.parentId = parentId;
            this.seriesName = seriesName;
        }
    }

    public List<HistoryItem> getHistory() {
        String json = prefs.getString("history_list", "[]");
        Type type = new TypeToken<ArrayList<HistoryItem>>(){}.getType();
        // A missing key yields the default "[]", and so an empty list.
        return gson.fromJson(json, type);
    }

    public void addToHistory(HistoryItem item) {
        List<HistoryItem> history = getHistory();
        history.removeIf(h -> h.id.equals(item.id) && h.type.equals(item.type));
        history.add(0, item);
        // apply writes to disk in the background, but the in-memory prefs already hold the new
        // list for the next read.
        prefs.edit().putString("history_list", gson.toJson(history)).apply();
    }
}
