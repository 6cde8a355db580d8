package com.daldanor.tv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest extends AppTestBase {

    /**
     * Channel names from the laid-out rows, in screen order.
     */
    private static List<String> names(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (android.view.View v : items(rv)) out.add(((TextView) v.findViewById(R.id.txt_channel_name)).getText().toString());
        return out;
    }

    @Test
    public void packageChannelPlaysWithItsServersOrToastsWithout() {
        ChannelsActivity channels = launch(ChannelsActivity.class, new Intent(context, ChannelsActivity.class)
                .putExtra("baqatName", "باقة الرياضة").putExtra("categoryId", "1"));
        RecyclerView rv = channels.findViewById(R.id.rv_channels);
        waitFor("channels", () -> rv.getAdapter() != null);
        assertEquals("[Sport 1, Sport 2, Sport 3]", names(rv).toString());
        items(rv).get(0).performClick();
        Intent[] player = new Intent[1];
        // The assignment inside the condition keeps the intent, because getNextStartedActivity
        // removes it from the queue.
        waitFor("player", () -> (player[0] = started(channels)) != null);
        assertEquals(2, ((List<?>) player[0].getSerializableExtra("SERVERS")).size());
        assertEquals("Sport 1", player[0].getStringExtra("channel_name"));

        // Sport 3 has no servers, so no player starts and the toast for a missing stream shows
        // instead.
        items(rv).get(2).performClick();
        waitFor("toast", () -> "عذراً، البث غير متوفر حالياً".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void matchPlaysItsChannelsServersOrToastsWithoutChannel() {
        MatchesActivity matches = launch(MatchesActivity.class);
        RecyclerView rv = matches.findViewById(R.id.rv_matches);
        waitFor("matches", () -> rv.getAdapter() != null);
        android.view.View withChannel = null, withoutChannel = null;
        for (android.view.View v : items(rv)) {
            String team = ((TextView) v.findViewById(R.id.team1)).getText().toString();
            if (team.equals("Al Nasr")) withChannel = v;
            if (team.equals("Wydad")) withoutChannel = v;
        }
        // The no-channel toast is checked at once, without waiting, so it must come from the click
        // itself.
        withoutChannel.performClick();
        assertEquals("لا يوجد قناة مرتبطة", ShadowToast.getTextOfLatestToast());
        withChannel.performClick();
        Intent[] player = new Intent[1];
        waitFor("player", () -> (player[0] = started(matches)) != null);
        assertEquals(2, ((List<?>) player[0].getSerializableExtra("SERVERS")).size());
    }

    @Test
    public void liveChannelsListSearchAndPlayTheLiveUrl() {
        FunActivity fun = launch(FunActivity.class);
        chooseServer(fun, 0);
        RecyclerView rv = fun.findViewById(R.id.rv_channels);
        assertEquals("[Sport Live, News 24, Kids TV]", names(rv).toString());
        // Opening the search and typing filters the list straight away, and lowercase news matches
        // News 24.
        fun.findViewById(R.id.btn_search).performClick();
        ((EditText) fun.findViewById(R.id.et_search)).setText("news");
        assertEquals("[News 24]", names(rv).toString());
        items(rv).get(0).performClick();
        Intent[] player = new Intent[1];
        waitFor("player", () -> (player[0] = started(fun)) != null);
        // The live URL is the panel host, then live, the user and the password, then the stream id
        // with .ts.
        assertEquals("http://panel.example:25461/live/demo/demo/502.ts", player[0].getStringExtra("stream_url"));
    }

    /**
     * Clock time now plus the given minutes, as HH:mm in the default zone, the form the match
     * times use.
     */
    private static String at(int minutesFromNow) {
        java.util.Calendar time = java.util.Calendar.getInstance();
        time.add(java.util.Calendar.MINUTE, minutesFromNow);
        return new java.text.SimpleDateFormat("HH:mm", java.util.Locale.ENGLISH).format(time.getTime());
    }

    @Test
    public void matchesAreSortedLiveUpcomingFinishedWithTheirLabels() {
        // A zone where it is now noon keeps the three times on today's date at any hour.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        long day = 24 * 3600_000L;
        // The offset is noon minus the current UTC time of day, so local time reads 12:00. At
        // 03:00 UTC the offset is +9 hours, and at 20:00 UTC it is -8 hours. The three matches
        // then sit at 09:30, 13:00 and 11:30 on one date.
        java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((int) (day / 2 - java.time.Instant.now().toEpochMilli() % day), "noon"));
        List<String> rows = new ArrayList<>();
        try {
            // The matches are given out of order (finished, upcoming, live), so the assertions
            // test the sorting; setUp clears the files before each test.
            standIns.files.put("match.json", "[" + match("Finished", at(-150)) + "," + match("Upcoming", at(60)) + "," + match("Live", at(-30)) + "]");
            MatchesActivity matches = launch(MatchesActivity.class);
            RecyclerView rv = matches.findViewById(R.id.rv_matches);
            waitFor("matches", () -> rv.getAdapter() != null);
            for (android.view.View v : items(rv)) rows.add(((TextView) v.findViewById(R.id.team1)).getText() + " "
                    + ((TextView) v.findViewById(R.id.timermaths)).getText());
        } finally {
            // Restored even when the test fails, so later tests keep the real zone.
            java.util.TimeZone.setDefault(zone);
        }
        assertEquals("Live جارية الآن", rows.get(0));
        // Only the team is compared for the upcoming row, not its label.
        assertEquals("Upcoming", rows.get(1).split(" ")[0]);
        assertEquals("Finished انتهت", rows.get(2));
    }

    private static String match(String team, String time) {
        // Every match points at channel 101.
        return "{\"time\":\"" + time + "\",\"home_team\":\"" + team + "\",\"away_team\":\"B\",\"home_logo\":\"\",\"away_logo\":\"\",\"match_channel_id\":\"101\"}";
    }
}
