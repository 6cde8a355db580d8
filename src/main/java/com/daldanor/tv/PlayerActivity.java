package com.daldanor.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays stream_url, or the first server's url, in the platform's VideoView. The side list shows
 * the SERVERS when given, else the season's sidebar_episodes; a tap plays that entry's url.
 */
public class PlayerActivity extends Activity {

    private VideoView videoView;
    private ListView listView;
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> urls = new ArrayList<>();
    private final ArrayList<String> ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        videoView = findViewById(R.id.video_view);
        listView = findViewById(R.id.lv_player_list);
        TextView tvTitle = findViewById(R.id.tv_player_title);

        Intent intent = getIntent();
        String title = intent.getStringExtra("channel_name");
        if (title == null) title = intent.getStringExtra("name");
        tvTitle.setText(title != null ? title : "");

        // MatchesActivity hands on Gson's own maps, so entries are read as Map and their values
        // with String.valueOf.
        Serializable servers = intent.getSerializableExtra("SERVERS");
        if (servers instanceof List) {
            addEntries((List<?>) servers, "name");
        } else if (intent.getSerializableExtra("sidebar_episodes") instanceof List) {
            addEntries((List<?>) intent.getSerializableExtra("sidebar_episodes"), "title");
        }

        String streamUrl = intent.getStringExtra("stream_url");
        if ((streamUrl == null || streamUrl.isEmpty()) && !urls.isEmpty()) streamUrl = urls.get(0);

        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> play(urls.get(position), position));

        int current = ids.indexOf(intent.getStringExtra("current_episode_id"));
        play(streamUrl, current >= 0 ? current : urls.indexOf(streamUrl));
    }

    private void addEntries(List<?> list, String nameKey) {
        for (Object o : list) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> entry = (Map<?, ?>) o;
            names.add(String.valueOf(entry.get(nameKey)));
            urls.add(String.valueOf(entry.get("url")));
            ids.add(String.valueOf(entry.get("id")));
        }
    }

    private void play(String url, int position) {
        if (position >= 0) listView.setItemChecked(position, true);
        if (url == null || url.isEmpty()) return;
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }
}
