/*
 * Shows a list of football matches fetched as JSON from a remote service, sorted so live matches
 * come first, then upcoming ones, then finished ones. Network calls run on background threads and
 * hand results back through runOnUiThread, which is the only place the shared list, the adapter
 * and the loading dialog are touched. Each row works out its status from the gap between now and
 * its kickoff time, and plays a staggered entry animation on first display. Tapping a row fetches
 * a second JSON file, finds the servers for that match's channel, and opens PlayerActivity with
 * them.
 */
package com.daldanor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.jsoup.Jsoup;

public class MatchesActivity extends Activity {
    private RecyclerView rv;
    private ProgressBar progressBar;
    /**
     * Backing data for MatchAdapter; each map is one match object as Gson parsed it. It is cleared
     * and refilled only on the UI thread, so the adapter never sees a half-filled list.
     */
    private ArrayList<HashMap<String, Object>> list = new ArrayList<>();
    
    /**
     * Created afresh on each showLoadingDialog call; it stays null until the first row is tapped.
     */
    private AlertDialog loadingDialog; 
    
    private final String API_BASE = "https://matches-service.example/api/get_data.php";

    // متغيرات للتحكم في الأنيميشن الأول
    private int lastAnimatedPosition = -1;
    /**
     * Stays true until the last row has been bound once, so the entry animation plays only on the
     * first pass through the list.
     */
    private boolean isFirstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.matches_activity);

        ImageView back = findViewById(R.id.btn_back_matches);
        back.setOnClickListener(v -> finish());
        // Lets a D-pad or remote move focus from the back button down into the match list.
        back.setNextFocusDownId(R.id.rv_matches);

        rv = findViewById(R.id.rv_matches);
        progressBar = findViewById(R.id.progress_bar);
        rv.setLayoutManager(new LinearLayoutManager(this));

        // Attached before any data arrives, so it also covers the adapter that fetchData sets
        // later.
        setupScrollAnimation();

        fetchData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would otherwise stay attached to a
        // window that no longer exists.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Animates rows that come into view while scrolling, but skips rows already at rest with zero
     * horizontal offset and full alpha.
     */
    private void setupScrollAnimation() {
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override 
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) return;

                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                    View child = layoutManager.findViewByPosition(i);
                    if (child != null) {
                        if (child.getTranslationX() == 0f && child.getAlpha() == 1f) {
                            continue;
                        }

                        // Scrolling down slides rows up from 100 px below, and scrolling up slides
                        // them down from 100 px above, each fading in from 0.3. When dy is 0,
                        // nothing is animated.
                        if (dy > 0) { 
                            child.setTranslationY(100f); 
                            child.setAlpha(0.3f);
                            child.animate().translationY(0f).alpha(1f).setDuration(400).setInterpolator(new OvershootInterpolator(0.6f)).start();
                        } else if (dy < 0) { 
                            child.setTranslationY(-100f);
                            child.setAlpha(0.3f);
                            child.animate().translationY(0f).alpha(1f).setDuration(400).setInterpolator(new OvershootInterpolator(0.6f)).start();
                        }
                    }
                }
            }
        });
    }

    /**
     * Hides the list behind the progress bar and loads the matches off the main thread, because
     * Android does not allow network I/O on the UI thread.
     */
    private void fetchData() {
        progressBar.setVisibility(View.VISIBLE);
        rv.setVisibility(View.GONE);
        new Thread(() -> {
            try {
                // The token comes from AppSecurity and is added to the query string together with
                // the file name. The request times out after 15 seconds and goes to the catch
                // below.
                String jsonResponse = Jsoup.connect(API_BASE + "?token=" + AppSecurity.getSecuredToken(this) + "&file=match.json")
                        .userAgent("Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36")
                        .ignoreContentType(true).timeout(15000).execute().body();
                
                Type type = new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType();
                ArrayList<HashMap<String, Object>> temp = new Gson().fromJson(jsonResponse, type);
                
                // Sorts ascending by getPriority, so live matches (0) come before upcoming ones
                // (1) and finished ones (2). A row with no "time" key throws here and ends in the
                // error toast.
                Collections.sort(temp, (m1, m2) -> getPriority(m1.get("time").toString()) - getPriority(m2.get("time").toString()));

                runOnUiThread(() -> {
                    list.clear();
                    list.addAll(temp);
                    
                    // Both flags are reset before the new adapter is set, so every reload replays
                    // the entry animation from row 0.
                    isFirstLoad = true;
                    lastAnimatedPosition = -1;
                    
                    rv.setAdapter(new MatchAdapter());
                    progressBar.setVisibility(View.GONE);
                    rv.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
                // The list and adapter are not changed on failure, and the list view stays hidden.
                e.printStackTrace();
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "خطأ في تحميل المباريات", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Works from the minute gap given by calcDiff. At 20:00, "19:00" gives 60, which is priority 0
     * (live). "21:30" gives -90, priority 1 (upcoming). "17:00" gives 180, priority 2 (ended). A
     * time that cannot be parsed comes back as -1 and ranks as upcoming.
     */
    private int getPriority(String time) {
        long diff = calcDiff(time);
        if (diff > 100) return 2; 
        if (diff >= 0) return 0;  
        return 1;                
    }

    /**
     * Returns how many minutes now is past kickoff: a negative value means the match has not
     * started, and -1 is also what a parse failure returns.
     */
    private long calcDiff(String time) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            Calendar now = Calendar.getInstance();
            Calendar matchTime = Calendar.getInstance();
            matchTime.setTime(sdf.parse(time));
            // The "HH:mm" parse yields a date of 1 January 1970, so the date is moved to today
            // while the parsed hour and minute are kept.
            matchTime.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
            // Integer division truncates toward zero, so a kickoff 30 seconds from now gives 0 and
            // already counts as live.
            return (now.getTimeInMillis() - matchTime.getTimeInMillis()) / (1000 * 60);
        } catch (Exception e) { return -1; }
    }

    /**
     * Posts to the UI thread so it can be called from any thread, and it cannot be cancelled, so
     * only hideLoadingDialog closes it.
     */
    private void showLoadingDialog() {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            android.view.View dialogView = inflater.inflate(R.layout.dialog_loading, null);
            builder.setView(dialogView);
            builder.setCancelable(false);
            loadingDialog = builder.create();
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            loadingDialog.show();
        });
    }

    /**
     * Called inside runOnUiThread blocks, and does nothing if no dialog has been shown yet.
     */
    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * An inner class, so it reads the activity's list, its animation flags and calcDiff directly.
     */
    class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.VH> {
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.match_item, p, false));
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            HashMap<String, Object> m = list.get(pos);
            String timeStr = m.get("time").toString();
            // Uses the same thresholds as getPriority, so a row's badge matches the group it was
            // sorted into.
            long diff = calcDiff(timeStr);

            h.channel.setText(m.get("tv_channel") != null ? m.get("tv_channel").toString().trim() : "لم يحدد بعد");
            h.commentator.setText(m.get("commentator") != null ? m.get("commentator").toString().trim() : "لم يحدد بعد");
            h.championship.setText(m.get("championship") != null ? m.get("championship").toString().trim() : "لم يحدد بعد");

            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", new Locale("ar"));
                
                String formattedTime = outputFormat.format(inputFormat.parse(timeStr));
                // Turns the 24-hour time into 12-hour form with Arabic markers, for example
                // "21:30" becomes "09:30 م". If parsing fails, the catch below leaves the timer
                // view unchanged.
                formattedTime = formattedTime.replace("AM", "ص").replace("PM", "م");

                // Below 0 is upcoming: plain gold time with no badge. 0 to 100 minutes is live:
                // red badge. Above 100 is finished: gray badge. Padding and background are set in
                // every branch because a recycled view may carry another branch's styling.
                if (diff < 0) {
                    h.timer.setText(formattedTime);
                    h.timer.setBackground(null); 
                    h.timer.setPadding(0, 0, 0, 0);
                    h.timer.setTextColor(Color.parseColor("#FFFFD700")); 
                } else if (diff <= 100) {
                    h.timer.setText("جارية الآن"); 
                    h.timer.setTextColor(Color.WHITE);
                    h.timer.setPadding(15, 5, 15, 5);
                    GradientDrawable shape = new GradientDrawable();
                    shape.setColor(Color.RED);
                    shape.setCornerRadius(12);
                    h.timer.setBackground(shape);
                } else {
                    h.timer.setText("انتهت"); 
                    h.timer.setTextColor(Color.WHITE);
                    h.timer.setPadding(15, 5, 15, 5);
                    GradientDrawable shape = new GradientDrawable();
                    shape.setColor(Color.GRAY); 
                    shape.setCornerRadius(12);
                    h.timer.setBackground(shape);
                }
            } catch (Exception e) { e.printStackTrace(); }

            // Unlike the optional text fields above, these four keys are read without null checks.
            h.homeTeam.setText(m.get("home_team").toString());
            h.awayTeam.setText(m.get("away_team").toString());
            Glide.with(MatchesActivity.this).load(m.get("home_logo").toString()).into(h.homeLogo);
            Glide.with(MatchesActivity.this).load(m.get("away_logo").toString()).into(h.awayLogo);

            // Rows take focus from a remote but not from touch, and they stay clickable so that
            // selecting one fires the listener below.
            h.itemView.setFocusable(true);
            h.itemView.setFocusableInTouchMode(false);
            h.itemView.setClickable(true);

            h.itemView.setOnClickListener(v -> {
                // A missing id becomes an empty string, so the toast covers both a missing and an
                // empty channel.
                final String channelId = (m.get("match_channel_id") != null) ? m.get("match_channel_id").toString() : "";
                
                if (channelId.isEmpty()) {
                    Toast.makeText(MatchesActivity.this, "لا يوجد قناة مرتبطة", Toast.LENGTH_SHORT).show();
                    return;
                }

                showLoadingDialog();

                // The lookup runs off the UI thread, and the loading dialog covers the screen
                // until one of the two runOnUiThread blocks hides it.
                new Thread(() -> {
                    try {
                   String allData = Jsoup.connect(API_BASE + "?token=" + AppSecurity.getSecuredToken(MatchesActivity.this) + "&file=url.json")
                 .userAgent("Mozilla/5.0")
                 .ignoreContentType(true).timeout(15000).execute().body();
                        
                        Type type = new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType();
                        ArrayList<HashMap<String, Object>> allChannels = new Gson().fromJson(allData, type);
                        
                        ArrayList<HashMap<String, String>> foundServers = null;

                        // Compares ids as strings and stops at the first channel whose id matches.
                        // If that channel has no "servers" list, foundServers stays null and the
                        // user gets the unavailable toast.
                        for (HashMap<String, Object> chan : allChannels) {
                            Object currentId = chan.get("channel_id");
                            if (currentId != null && currentId.toString().equals(channelId)) {
                                Object serversObj = chan.get("servers");
                                if (serversObj instanceof ArrayList) {
                                    foundServers = (ArrayList<HashMap<String, String>>) serversObj;
                                }
                                break;
                            }
                        }

                        final ArrayList<HashMap<String, String>> finalServers = foundServers;

                        runOnUiThread(() -> {
                            hideLoadingDialog();
                            if (finalServers != null && !finalServers.isEmpty()) {
                                Intent intent = new Intent(MatchesActivity.this, PlayerActivity.class);
                                // The list is passed as a Serializable extra under "SERVERS".
                                intent.putExtra("SERVERS", finalServers);
                                startActivity(intent);
                            } else {
                                Toast.makeText(MatchesActivity.this, "عذراً، البث غير متوفر حالياً", Toast.LENGTH_SHORT).show();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> {
                            hideLoadingDialog();
                            Toast.makeText(MatchesActivity.this, "خطأ في جلب السيرفرات", Toast.LENGTH_SHORT).show();
                        });
                    }
                }).start();
            });

            // Each row slides in from the right on even positions and from the left on odd ones,
            // starting 60 ms after the previous row, so position 5 starts after 300 ms. Because of
            // lastAnimatedPosition, a row that is bound again by scrolling back is not animated a
            // second time.
            if (isFirstLoad && pos > lastAnimatedPosition) {
                h.itemView.setAlpha(0f);
                h.itemView.setTranslationX(pos % 2 == 0 ? 300f : -300f);
                h.itemView.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .setDuration(500)
                    .setStartDelay(pos * 60) 
                    .setInterpolator(new OvershootInterpolator(0.9f))
                    .start();
                
                lastAnimatedPosition = pos;
            }

            // Once the last row has been bound, first-load mode ends and later binds skip the
            // entry animation.
            if (pos == getItemCount() - 1) {
                isFirstLoad = false;
            }
        }
        
        @Override public int getItemCount() { return list.size(); }

        /**
         * Looks up each row's views once, so bind calls do not repeat findViewById.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView homeTeam, awayTeam, timer, championship, channel, commentator;
            ImageView homeLogo, awayLogo;
            VH(View v) {
                super(v);
                homeTeam = v.findViewById(R.id.team1); awayTeam = v.findViewById(R.id.team2);
                timer = v.findViewById(R.id.timermaths); 
                championship = v.findViewById(R.id.championshiptext); channel = v.findViewById(R.id.channeltext);
                commentator = v.findViewById(R.id.combtext); homeLogo = v.findViewById(R.id.logo1); awayLogo = v.findViewById(R.id.logo2);
            }
        }
    }
}
