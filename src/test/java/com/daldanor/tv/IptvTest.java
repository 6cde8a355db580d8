/*
 * Exercises the IPTV home screen after a server is chosen: the latest movies and series rows, the
 * slider, search, and server swapping with per-server history. It also covers the bottom
 * navigation bar and the refusal when the content service rejects the token. Most tests launch
 * IptvActivity and pick a server with chooseServer before asserting on its views. Some first
 * change standIns, through files or token, to alter what the content service answers.
 */
package com.daldanor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IptvTest extends AppTestBase {

    @Test
    public void chosenServerLoadsLatestMoviesAndSeriesNewestFirst() {
        IptvActivity iptv = launch(IptvActivity.class);
        // Choosing index 0 must store SERVER_1 as the selected link.
        chooseServer(iptv, 0);
        assertEquals(SERVER_1, prefs.getString("selected_server_link", ""));
        RecyclerView movies = iptv.findViewById(R.id.rv_latest_movies);
        waitFor("movies", () -> movies.getAdapter() != null);
        // Movies come newest first, so 1005 leads the row ahead of 1001; the slider is expected to
        // hold five pages.
        assertEquals("[Blue Sea, The Long Road, Desert Storm, Night Drive, Green Hills, Old Film]", posters(movies).toString());
        RecyclerView series = iptv.findViewById(R.id.rv_latest_series);
        waitFor("series", () -> series.getAdapter() != null);
        assertEquals("[Desert Tales, City Lights]", posters(series).toString());
        assertEquals(5, ((ViewPager2) iptv.findViewById(R.id.viewPagerSlider)).getAdapter().getItemCount());

        // The first poster opens the movie detail with its id, 1005.
        items(movies).get(0).performClick();
        Intent detail = started(iptv);
        assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1005", detail.getStringExtra("stream_id"));
    }

    @Test
    public void serverLinkWithoutPortLoadsWithoutCrash() {
        // Replaces the lptv.json server list with a single link that has no port; the test only
        // checks that choosing it leaves the activity running.
        standIns.files.put("lptv.json", "[{\"name\":\"Nile\",\"server_link\":\"http://nile.example/get.php?username=ali&password=s3cret\"}]");
        IptvActivity iptv = launch(IptvActivity.class);
        chooseServer(iptv, 0);
        assertTrue(!iptv.isFinishing());
    }

    @Test
    public void sliderZoomLeavesThePreviousPageUnscaled() {
        // Frames come every 16 ms of the looper's clock, so that the endless zoom runs.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // A duration scale of 1 keeps animator durations as set, so the zoom advances with the
        // paused looper's clock.
        ValueAnimator.setDurationScale(1);
        IptvActivity iptv = launch(IptvActivity.class);
        chooseServer(iptv, 0);
        ViewPager2 slider = iptv.findViewById(R.id.viewPagerSlider);
        RecyclerView pages = (RecyclerView) slider.getChildAt(0);
        // Waits until page 0's image has zoomed past scale 1.
        waitFor("zoom", () -> pages.findViewHolderForAdapterPosition(0) != null
                && pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_auto_image_slider).getScaleY() > 1f);
        View first = pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_auto_image_slider);
        // Switching without smooth scrolling moves to page 1; the previous page's image must then
        // be back at exactly 1, with a delta of 0.
        slider.setCurrentItem(1, false);
        // Frame by frame: one long idle runs the zoom's frames no further.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1f, first.getScaleY(), 0f);
    }

    @Test
    public void wrongSignatureClosesTheScreen() {
        // getData answers Invalid signature unless the token sent matches this value, so the home
        // screen must finish and toast its refusal text.
        standIns.token = "another-build";
        IptvActivity iptv = launch(IptvActivity.class);
        waitFor("refusal", iptv::isFinishing);
        assertEquals("تطبيق غير مصرح به", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swapChangesServerAndKeepsEachServersHistory() {
        // Only SERVER_1 gets a history entry. Its row is visible, hidden after swapping to the
        // second server, and visible again after swapping back.
        new WatchHistoryManager(context, SERVER_1).addToHistory(
                new WatchHistoryManager.HistoryItem("1001", "The Long Road", "", "movie", null, null));
        IptvActivity iptv = launch(IptvActivity.class);
        chooseServer(iptv, 0);
        View history = iptv.findViewById(R.id.rv_watch_history);
        assertEquals(View.VISIBLE, history.getVisibility());

        iptv.findViewById(R.id.btn_swap).performClick();
        chooseServer(iptv, 1);
        assertEquals(SERVER_2, prefs.getString("selected_server_link", ""));
        assertEquals(View.GONE, history.getVisibility());

        iptv.findViewById(R.id.btn_swap).performClick();
        chooseServer(iptv, 0);
        assertEquals(View.VISIBLE, history.getVisibility());
    }

    @Test
    public void searchFindsMoviesAndSeriesOrShowsNoResults() {
        IptvActivity iptv = launch(IptvActivity.class);
        chooseServer(iptv, 0);
        waitFor("series", () -> ((RecyclerView) iptv.findViewById(R.id.rv_latest_series)).getAdapter() != null);
        iptv.findViewById(R.id.btn_search).performClick();
        EditText search = iptv.findViewById(R.id.et_search);
        // Matching ignores case: DESERT finds one movie and one series, with the movie listed
        // first.
        search.setText("DESERT");
        RecyclerView results = iptv.findViewById(R.id.rv_search_results);
        assertEquals("[Desert Storm, Desert Tales]", posters(results).toString());
        items(results).get(1).performClick();
        assertEquals("2001", started(iptv).getStringExtra("series_id"));

        // A query with no match empties the results and shows the no-results text.
        search.setText("zzz");
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, iptv.findViewById(R.id.tv_no_results).getVisibility());
    }

    @Test
    public void bottomBarOpensTheOtherScreensAndMarksTheActiveTab() {
        IptvActivity iptv = launch(IptvActivity.class);
        chooseServer(iptv, 0);
        // Gold marks the active tab of the bottom bar.
        int gold = Color.parseColor("#FFD700");
        assertEquals(gold, ((TextView) iptv.findViewById(R.id.text_home)).getCurrentTextColor());
        // Tapping series starts SeriesActivity and moves the gold from the home label to the
        // series label.
        iptv.findViewById(R.id.nav_series).performClick();
        assertEquals(SeriesActivity.class.getName(), started(iptv).getComponent().getClassName());
        assertEquals(gold, ((TextView) iptv.findViewById(R.id.text_series)).getCurrentTextColor());
        assertTrue(((TextView) iptv.findViewById(R.id.text_home)).getCurrentTextColor() != gold);

        MoviesActivity movies = launch(MoviesActivity.class);
        assertEquals(gold, ((TextView) movies.findViewById(R.id.text_movies)).getCurrentTextColor());
        // Leaving through favorites also finishes the movies screen.
        movies.findViewById(R.id.nav_favorites).performClick();
        assertEquals(FavoritesActivity.class.getName(), started(movies).getComponent().getClassName());
        assertTrue(movies.isFinishing());
    }
}
