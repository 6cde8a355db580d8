/*
 * Video screen that plays one URL in a VideoView and keeps a side list of alternatives, read from
 * intent extras as lists of maps. names, urls and ids are parallel lists filled by addEntries and
 * shown through one ArrayAdapter, so a row's position indexes all three. A tap plays that
 * position, and when series_id is given it also records the episode in the watch history. When a
 * channel list is passed, a second panel shows it: switchChannel refetches url.json on a worker
 * thread, then refills the parallel lists with the new channel's servers on the UI thread.
 */
package com.daldanor.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;

/**
 * Plays stream_url, or the first server's url, in the platform's VideoView. The side list shows
 * the SERVERS when given, else the season's sidebar_episodes; a tap plays that entry's url, and an
 * episode tapped goes to continue watching. From a channel package, channel_sidebar_list also
 * lists the package's channels: a tap plays that channel's first server from url.json.
 */
public class PlayerActivity extends Activity {

    private final String API_BASE = "https://media-portal.example/api/get_data.php";

    private VideoView videoView;
    private ListView listView;
    private ListView channelList;
    private TextView tvTitle;
    private ArrayAdapter<String> adapter;
    /**
     * names, urls and ids grow and shrink together. The adapter wraps names itself, so any change
     * needs notifyDataSetChanged.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> urls = new ArrayList<>();
    private final ArrayList<String> ids = new ArrayList<>();
    /**
     * Holds the ids in the same index order as the channel panel's rows.
     */
    private final ArrayList<String> channelIds = new ArrayList<>();
    /**
     * The channel now playing. switchChannel sets it only after servers were found, so a failed
     * switch leaves it on the old channel.
     */
    private String currentChannelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        videoView = findViewById(R.id.video_view);
        listView = findViewById(R.id.lv_player_list);
        channelList = findViewById(R.id.lv_player_channels);
        tvTitle = findViewById(R.id.tv_player_title);

        Intent intent = getIntent();
        String title = intent.getStringExtra("channel_name");
        // Channels pass channel_name and other callers pass name; with neither, the title is
        // blank.
        if (title == null) title = intent.getStringExtra("name");
        tvTitle.setText(title != null ? title : "");

        // MatchesActivity hands on Gson's own maps, so entries are read as Map and their values
        // with String.valueOf.
        Serializable servers = intent.getSerializableExtra("SERVERS");
        // SERVERS wins over sidebar_episodes when both are present. Servers are labelled by name
        // and episodes by title.
        if (servers instanceof List) {
            addEntries((List<?>) servers, "name");
        } else if (intent.getSerializableExtra("sidebar_episodes") instanceof List) {
            addEntries((List<?>) intent.getSerializableExtra("sidebar_episodes"), "title");
        }

        String streamUrl = intent.getStringExtra("stream_url");
        // With no stream_url, the first list entry plays.
        if ((streamUrl == null || streamUrl.isEmpty()) && !urls.isEmpty()) streamUrl = urls.get(0);

        adapter = new ArrayAdapter<>(this, R.layout.item_player_entry, names);
        listView.setAdapter(adapter);
        String seriesId = intent.getStringExtra("series_id");
        listView.setOnItemClickListener((parent, view, position, id) -> {
            play(urls.get(position), position);
            // Without a series_id extra, a tap only plays.
            if (seriesId == null) return;
            String serverLink = getSharedPreferences("app_prefs", MODE_PRIVATE).getString("selected_server_link", "");
            // The server link is read at tap time, so history goes to the file of the server
            // chosen now. The episode is stored under its id with type episode and the series as
            // parent, which moves it to the front of that list.
            new WatchHistoryManager(this, serverLink).addToHistory(new WatchHistoryManager.HistoryItem(ids.get(position),
                    names.get(position), intent.getStringExtra("series_icon"), "episode", seriesId, intent.getStringExtra("series_name")));
        });

        if (intent.getSerializableExtra("channel_sidebar_list") instanceof List) {
            showChannels((List<?>) intent.getSerializableExtra("channel_sidebar_list"), intent.getStringExtra("sidebar_title"),
                    intent.getStringExtra("current_channel_id"));
        }

        int current = ids.indexOf(intent.getStringExtra("current_episode_id"));
        // current_episode_id picks the checked row. Otherwise it is the row whose url equals
        // streamUrl, and -1, when nothing matches, leaves every row unchecked.
        play(streamUrl, current >= 0 ? current : urls.indexOf(streamUrl));
    }

    private void addEntries(List<?> list, String nameKey) {
        for (Object o : list) {
            // A non-map item is skipped whole, so the three lists keep one index per row. A
            // missing key is stored as the text null.
            if (!(o instanceof Map)) continue;
            Map<?, ?> entry = (Map<?, ?>) o;
            names.add(String.valueOf(entry.get(nameKey)));
            urls.add(String.valueOf(entry.get("url")));
            ids.add(String.valueOf(entry.get("id")));
        }
    }

    /** The package's channels as ChannelsActivity hands them on: id/name/logo maps. */
    private void showChannels(List<?> channels, String sidebarTitle, String channelId) {
        ArrayList<String> channelNames = new ArrayList<>();
        for (Object o : channels) {
            if (!(o instanceof Map)) continue;
            channelNames.add(String.valueOf(((Map<?, ?>) o).get("name")));
            channelIds.add(String.valueOf(((Map<?, ?>) o).get("id")));
        }
        // The channel panel appears only when a channel list was passed.
        findViewById(R.id.channels_panel).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_sidebar_title)).setText(sidebarTitle != null ? sidebarTitle : "");
        channelList.setAdapter(new ArrayAdapter<>(this, R.layout.item_player_entry, channelNames));
        channelList.setOnItemClickListener((parent, view, position, id) -> switchChannel(channelIds.get(position), channelNames.get(position)));
        currentChannelId = channelId;
        checkCurrentChannel();
    }

    private void checkCurrentChannel() {
        int position = channelIds.indexOf(currentChannelId);
        // Puts the check mark back on the channel now playing. An id that is not in the list
        // leaves the checks as they are.
        if (position >= 0) channelList.setItemChecked(position, true);
    }

    /** Gets the channel's servers from url.json as ChannelsActivity does and plays the first. */
    private void switchChannel(String channelId, String channelName) {
        new Thread(() -> {
            try {
                String jsonStr = Jsoup.connect(API_BASE + "?token=" + AppSecurity.getSecuredToken(this) + "&file=url.json")
                        .userAgent("Mozilla/5.0").ignoreContentType(true).timeout(15000).execute().body();
                ArrayList<HashMap<String, Object>> allServers = new Gson().fromJson(jsonStr,
                        new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
                List<?> servers = null;
                // There is no break, so when several entries share the channel_id the last one is
                // used.
                for (HashMap<String, Object> item : allServers) {
                    if (channelId.equals(String.valueOf(item.get("channel_id"))) && item.get("servers") instanceof List) {
                        servers = (List<?>) item.get("servers");
                    }
                }
                final List<?> found = servers;
                runOnUiThread(() -> {
                    // No entry, or an entry with an empty server list, keeps the old channel
                    // playing and puts its check mark back.
                    if (found == null || found.isEmpty()) {
                        checkCurrentChannel();
                        Toast.makeText(this, "عذراً، البث غير متوفر حالياً", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The old channel's rows are replaced wholesale, so server taps now play the
                    // new channel's urls.
                    names.clear(); urls.clear(); ids.clear();
                    addEntries(found, "name");
                    adapter.notifyDataSetChanged();
                    currentChannelId = channelId;
                    tvTitle.setText(channelName);
                    play(urls.get(0), 0);
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    checkCurrentChannel();
                    Toast.makeText(this, "خطأ في جلب السيرفرات", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    private void play(String url, int position) {
        // The row is checked even when the url is null or empty; in that case the current playback
        // keeps running.
        if (position >= 0) listView.setItemChecked(position, true);
        if (url == null || url.isEmpty()) return;
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the screen is destroyed.
        videoView.stopPlayback();
    }
}
