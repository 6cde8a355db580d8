/*
 * Drives the movie detail, series detail and player screens under Robolectric against the panel
 * that StandIns serves. It checks the shown metadata, favorite toggling, the stream URL handed to
 * the player, season tabs, fallbacks and the continue-watching row. Every test starts from the
 * server link that the no-argument chooseServer writes before it. A few tests replace that link,
 * or edit the shared standIns.catalogue and restore it in a finally block. watchMovie is the
 * shared path for opening a movie, pressing watch and returning the intent that starts the player.
 */
package com.daldanor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailAndPlayerTest extends AppTestBase {

    /**
     * Runs before every test, so the detail screens read SERVER_1's panel from this preference
     * unless a test overwrites the key afterwards.
     */
    @Before
    public void chooseServer() {
        prefs.edit().putString("selected_server_link", SERVER_1).apply();
    }

    /**
     * Opens the movie detail for the given id and returns the intent started by the watch button,
     * whose stream_url extra the movie tests compare; only stream_id differs between calls.
     */
    private Intent watchMovie(String id) {
        MovieDetailActivity detail = launch(MovieDetailActivity.class,
                new Intent(context, MovieDetailActivity.class).putExtra("stream_id", id).putExtra("name", "x").putExtra("icon", ""));
        TextView plot = detail.findViewById(R.id.tv_movie_plot);
        // Watch is pressed only once the progress bar has left the visible state, so the URL is
        // built from the loaded details rather than from a screen still loading.
        waitFor("details", () -> detail.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        detail.findViewById(R.id.btn_watch).performClick();
        // A one-element array lets the lambda store the started intent, because a lambda can only
        // capture effectively final locals.
        Intent[] player = new Intent[1];
        // The condition both records the latest started intent and ends the wait once there is
        // one.
        waitFor("player", () -> (player[0] = started(detail)) != null);
        return player[0];
    }

    @Test
    public void movieDetailShowsInfoAndWatchPlaysTheBuiltUrl() {
        MovieDetailActivity detail = launch(MovieDetailActivity.class,
                new Intent(context, MovieDetailActivity.class).putExtra("stream_id", "1001").putExtra("name", "x").putExtra("icon", ""));
        // Waits on the plot text being filled instead of on the progress bar, so the name, year
        // and rating asserted below are read from loaded details.
        waitFor("details", () -> ((TextView) detail.findViewById(R.id.tv_movie_plot)).length() > 0);
        assertEquals("The Long Road", ((TextView) detail.findViewById(R.id.tv_movie_name)).getText().toString());
        assertEquals("2019", ((TextView) detail.findViewById(R.id.tv_movie_year)).getText().toString());
        // Movie 1001's rating is expected as four filled stars and one empty star.
        assertEquals("★★★★☆", ((TextView) detail.findViewById(R.id.tv_movie_rating)).getText().toString());
        // The first click saves 1001 as a movie favorite of SERVER_1 and the second removes it
        // again, leaving that server's list empty.
        detail.findViewById(R.id.btn_favorite).performClick();
        assertTrue(new FavoritesManager(context, SERVER_1).isFavorite("1001", "movie"));
        detail.findViewById(R.id.btn_favorite).performClick();
        assertTrue(new FavoritesManager(context, SERVER_1).getFavorites().isEmpty());
        RecyclerView similar = detail.findViewById(R.id.rv_similar);
        // The similar row receives its adapter later than the screen opens, so its count of five
        // is read only once an adapter is set.
        waitFor("similar", () -> similar.getAdapter() != null);
        assertEquals(5, similar.getAdapter().getItemCount());

        // Expected form: host:port/movie/username/password/id.extension, with the demo account and
        // mp4 for 1001.
        assertEquals("http://panel.example:25461/movie/demo/demo/1001.mp4", watchMovie("1001").getStringExtra("stream_url"));
    }

    @Test
    public void movieUrlsFollowStreamUrlExtensionAndMkvRules() {
        // The three ids cover three cases: 1003 plays a direct URL under /movie/direct/ without
        // the account segments, 1002 keeps the account path with mkv, and 1004 is built from its
        // list entry.
        assertEquals("http://panel.example:25461/movie/direct/1003.mp4", watchMovie("1003").getStringExtra("stream_url"));
        assertEquals("http://panel.example:25461/movie/demo/demo/1002.mkv", watchMovie("1002").getStringExtra("stream_url"));
        // No info: the list entry is used, and without an extension .mkv.
        assertEquals("http://panel.example:25461/movie/demo/demo/1004.mkv", watchMovie("1004").getStringExtra("stream_url"));
    }

    @Test
    public void seriesEpisodesPlayWithTheSeasonAndAreMarkedWatched() {
        SeriesDetailActivity detail = launch(SeriesDetailActivity.class,
                new Intent(context, SeriesDetailActivity.class).putExtra("series_id", "2001").putExtra("name", "Desert Tales").putExtra("icon", ""));
        RecyclerView episodes = detail.findViewById(R.id.rv_episodes);
        // Season 1 is expected to hold exactly two episodes, and the wait ends when the adapter
        // holds both.
        waitFor("episodes", () -> episodes.getAdapter().getItemCount() == 2);
        assertEquals("E1 Pilot", ((TextView) items(episodes).get(0).findViewById(R.id.tv_episode_title)).getText().toString());
        // Tapping the second episode must start the player with episode 30012's series URL and
        // both season-1 episodes as the sidebar list, and then show that row's watched mark.
        items(episodes).get(1).performClick();
        Intent[] player = new Intent[1];
        waitFor("player", () -> (player[0] = started(detail)) != null);
        assertEquals("http://panel.example:25461/series/demo/demo/30012.mp4", player[0].getStringExtra("stream_url"));
        assertEquals(2, ((List<?>) player[0].getSerializableExtra("sidebar_episodes")).size());
        assertEquals(View.VISIBLE, items(episodes).get(1).findViewById(R.id.img_watched).getVisibility());

        RecyclerView seasons = detail.findViewById(R.id.rv_seasons);
        // The second season tab swaps the episode list; the wait compares the first row's title
        // until it shows season 2's first episode.
        items(seasons).get(1).performClick();
        waitFor("season 2", () -> "E1 New Dawn".equals(((TextView) items(episodes).get(0).findViewById(R.id.tv_episode_title)).getText().toString()));
        // Watch here plays season 2's first episode, 30021 with ts, while the sidebar's second
        // entry carries 30022's direct URL, so each episode keeps its own extension and URL form.
        detail.findViewById(R.id.btn_watch).performClick();
        waitFor("player", () -> (player[0] = started(detail)) != null);
        assertEquals("http://panel.example:25461/series/demo/demo/30021.ts", player[0].getStringExtra("stream_url"));
        List<?> sidebar = (List<?>) player[0].getSerializableExtra("sidebar_episodes");
        assertEquals("http://panel.example:25461/series/direct/30022.mp4", ((java.util.Map<?, ?>) sidebar.get(1)).get("url"));
    }

    @Test
    public void movieDetailShowsTheServerErrorWhenTheListAnswersAnError() {
        // The content service has no panel, so it answers 404 to the details and to the list.
        prefs.edit().putString("selected_server_link", "https://media-portal.example/get.php?username=demo&password=demo").apply();
        MovieDetailActivity detail = launch(MovieDetailActivity.class,
                new Intent(context, MovieDetailActivity.class).putExtra("stream_id", "1001").putExtra("name", "x").putExtra("icon", ""));
        // Once loading ends, the screen must show the server error text in tv_message.
        waitFor("message", () -> detail.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        assertEquals("خطأ في السيرفر", ((TextView) detail.findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void everySeasonGetsATabInNumericOrder() {
        // Adds seasons 11 and 0 by copying seasons 2 and 1 into the first series of the shared
        // catalogue, which the panel's find and details read directly on each request.
        com.google.gson.JsonObject seasons = standIns.catalogue.getAsJsonArray("series").get(0).getAsJsonObject().getAsJsonObject("episodes");
        seasons.add("11", seasons.get("2"));
        seasons.add("0", seasons.get("1"));
        try {
            SeriesDetailActivity detail = launch(SeriesDetailActivity.class,
                    new Intent(context, SeriesDetailActivity.class).putExtra("series_id", "2001").putExtra("name", "Desert Tales").putExtra("icon", ""));
            RecyclerView tabs = detail.findViewById(R.id.rv_seasons);
            waitFor("seasons", () -> tabs.getAdapter().getItemCount() > 0);
            // Tabs must come in numeric order 0, 1, 2, 11; a plain string sort would give 0, 1,
            // 11, 2.
            assertEquals("[الموسم 0, الموسم 1, الموسم 2, الموسم 11]", texts(tabs).toString());
        } finally {
            // Removing the added keys in finally keeps them out of later tests that share the same
            // catalogue object.
            seasons.remove("11");
            seasons.remove("0");
        }
    }

    @Test
    public void seriesWithoutInfoFallsBackToTheList() {
        // The test expects no details for series 2002. The screen must then show the
        // unavailable-episodes message and take the name from the series list entry, not from the
        // name extra "x".
        SeriesDetailActivity detail = launch(SeriesDetailActivity.class,
                new Intent(context, SeriesDetailActivity.class).putExtra("series_id", "2002").putExtra("name", "x").putExtra("icon", ""));
        TextView message = detail.findViewById(R.id.tv_message);
        waitFor("fallback", () -> message.getVisibility() == View.VISIBLE);
        assertEquals("تفاصيل الحلقات غير متوفرة", message.getText().toString());
        assertEquals("City Lights", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void continueWatchingListsEachWatchedItemOnceNewestFirst() {
        // Watch order: 1001, then episode 1 of 2001, then episode 2 from the player's list, then
        // 1001 again. History must keep one row per item, newest first, so the second watch moves
        // 1001 back to the front.
        watchMovie("1001");
        SeriesDetailActivity series = launch(SeriesDetailActivity.class,
                new Intent(context, SeriesDetailActivity.class).putExtra("series_id", "2001").putExtra("name", "Desert Tales").putExtra("icon", ""));
        RecyclerView episodes = series.findViewById(R.id.rv_episodes);
        waitFor("episodes", () -> episodes.getAdapter().getItemCount() == 2);
        items(episodes).get(0).performClick();
        Intent[] player = new Intent[1];
        waitFor("player", () -> (player[0] = started(series)) != null);
        // The next episode, chosen in the player's list.
        ((ListView) launch(PlayerActivity.class, player[0]).findViewById(R.id.lv_player_list)).performItemClick(null, 1, 1);
        watchMovie("1001");

        IptvActivity iptv = launch(IptvActivity.class);
        // The history row on the home screen shows only the entries of the server chosen at index
        // 0.
        chooseServer(iptv, 0);
        RecyclerView history = iptv.findViewById(R.id.rv_watch_history);
        assertEquals("[The Long Road, E2 Return, Pilot]", posters(history).toString());
        // A series episode entry opens the series detail for 2001, and the movie entry opens the
        // movie detail for 1001.
        items(history).get(1).performClick();
        Intent opened = started(iptv);
        assertEquals(SeriesDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2001", opened.getStringExtra("series_id"));
        items(history).get(0).performClick();
        assertEquals("1001", started(iptv).getStringExtra("stream_id"));
    }

    @Test
    public void playerFromAPackageSwitchesChannelOrToastsWithoutServers() {
        ChannelsActivity channels = launch(ChannelsActivity.class, new Intent(context, ChannelsActivity.class)
                .putExtra("baqatName", "باقة الرياضة").putExtra("categoryId", "1"));
        RecyclerView rv = channels.findViewById(R.id.rv_channels);
        waitFor("channels", () -> rv.getAdapter() != null);
        items(rv).get(0).performClick();
        Intent[] opened = new Intent[1];
        waitFor("player", () -> (opened[0] = started(channels)) != null);
        PlayerActivity player = launch(PlayerActivity.class, opened[0]);
        assertEquals("باقة الرياضة", ((TextView) player.findViewById(R.id.tv_sidebar_title)).getText().toString());
        ListView channelList = player.findViewById(R.id.lv_player_channels);
        // The tapped first channel must arrive preselected in the player's channel list.
        assertEquals(0, channelList.getCheckedItemPosition());

        // Choosing the second channel must switch the video to its URL, retitle the player and
        // leave one entry in the server list.
        channelList.performItemClick(null, 1, 1);
        VideoView video = player.findViewById(R.id.video_view);
        waitFor("Sport 2", () -> "http://panel.example:25461/live/sport2/main.m3u8".equals(shadowOf(video).getVideoURIString()));
        assertEquals("Sport 2", ((TextView) player.findViewById(R.id.tv_player_title)).getText().toString());
        assertEquals(1, ((ListView) player.findViewById(R.id.lv_player_list)).getCount());

        // The third channel is expected to have no servers, so a toast appears and the checked row
        // stays on the second channel.
        channelList.performItemClick(null, 2, 2);
        waitFor("toast", () -> "عذراً، البث غير متوفر حالياً".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, channelList.getCheckedItemPosition());
    }

    @Test
    public void playerPlaysTheFirstServerAndSwitchesOnTap() {
        // Builds servers A and B as maps with name and url, passed as the SERVERS extra.
        ArrayList<HashMap<String, String>> servers = new ArrayList<>();
        for (String n : new String[]{"A", "B"}) {
            HashMap<String, String> s = new HashMap<>();
            s.put("name", "Server " + n);
            s.put("url", "http://panel.example:25461/live/" + n + ".m3u8");
            servers.add(s);
        }
        PlayerActivity player = launch(PlayerActivity.class,
                new Intent(context, PlayerActivity.class).putExtra("SERVERS", servers).putExtra("channel_name", "Sport 1"));
        VideoView video = player.findViewById(R.id.video_view);
        // The first server plays at launch with no tap; tapping row 1 then switches the video to B
        // and checks that row.
        assertEquals("http://panel.example:25461/live/A.m3u8", shadowOf(video).getVideoURIString());
        ListView list = player.findViewById(R.id.lv_player_list);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        assertEquals("http://panel.example:25461/live/B.m3u8", shadowOf(video).getVideoURIString());
        assertEquals(1, list.getCheckedItemPosition());
    }
}
