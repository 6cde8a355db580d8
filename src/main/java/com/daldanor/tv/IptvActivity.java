/*
 * Drives the IPTV home screen. It fetches a server list and lets the user pick one in a
 * remote-friendly dialog. It then splits the chosen link into a host, username and password and
 * loads movies and series from that host's player API into horizontal rows, an auto-advancing zoom
 * slider and an in-memory search. Alongside this, an activation code's status is kept in the
 * "app_prefs" preferences and polled every three seconds once activated; a blocked or expired
 * answer wipes those preferences and reopens the activation dialog. Network work runs on plain
 * threads (Jsoup) or OkHttp callbacks, and view updates from those threads are posted back with
 * runOnUiThread. The watch-history and favorites managers are rebuilt with the chosen server link
 * as their key.
 */
package com.daldanor.tv;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the views, fetched lists and flags that the UI thread and background callbacks share; the
 * catalog lists are only refilled inside runOnUiThread blocks.
 */
public class IptvActivity extends Activity {

    private RecyclerView rvLatestMovies, rvLatestSeries, rvWatchHistory, rvSearchResults;
    private TextView tvWatchHistoryTitle, tvNoResults;
    private ViewPager2 viewPagerSlider;
    private ProgressBar progressBar;
    private NestedScrollView scrollContent;
    /**
     * Replaced by initManagersForCurrentServer once a server is chosen; until then both are built
     * with an empty key.
     */
    private WatchHistoryManager historyManager;
    private FavoritesManager favoritesManager;
    private SharedPreferences prefs;

    private View toolbarNormal, toolbarSearch;
    private EditText etSearch;
    private TextView btnCancelSearch;

    private ImageView iconHome, iconMovies, iconSeries, iconFavorites;
    private TextView textHome, textMovies, textSeries, textFavorites;

    /**
     * Endpoint for app data files, called with the token and a file name.
     */
    private final String API_BASE = "https://media-portal.example/api/get_data.php";
    /**
     * Activation endpoint, called with the token and a code, plus the device ID when activating.
     */
    private final String API_CHECK = "https://media-portal.example/api/check_code.php";

    /**
     * Set by parseLoginData from the chosen server link; user and password are already
     * URL-encoded, and the host holds only scheme, host and an optional port, with no trailing
     * slash.
     */
    private String xtreamHost = "", xtreamUser = "", xtreamPass = "";
    /**
     * The latest lists hold the newest 20 entries for the home rows; the all lists hold every
     * entry and are the only source performSearch reads.
     */
    private ArrayList<HashMap<String, String>> latestMoviesList = new ArrayList<>();
    private ArrayList<HashMap<String, String>> latestSeriesList = new ArrayList<>();
    private ArrayList<HashMap<String, String>> allMoviesList = new ArrayList<>();
    private ArrayList<HashMap<String, String>> allSeriesList = new ArrayList<>();
    private ArrayList<WatchHistoryManager.HistoryItem> watchHistoryList = new ArrayList<>();
    /**
     * Final so SliderPagerAdapter and the auto-advance runnable keep the same list; refills clear
     * and add into it instead of reassigning.
     */
    private final List<HashMap<String, String>> sliderItems = new ArrayList<>();

    private Handler sliderHandler;
    private Runnable sliderRunnable;
    /**
     * Index the auto-advance runnable scrolls to next; the page callback also overwrites it
     * whenever the page changes.
     */
    private int currentPage = 0;

    /**
     * The image currently zooming, remembered so its scale can be reset to 1 before another page
     * starts zooming.
     */
    private ImageView currentZoomImageView;
    private Animator currentZoomAnimator;

    /**
     * Each is set when its fetch finishes, whether or not it succeeded; checkAllDataLoaded reveals
     * the content only once both are true.
     */
    private boolean moviesLoaded = false, seriesLoaded = false;
    private ArrayList<HashMap<String, String>> searchResultsList = new ArrayList<>();
    private SearchResultsAdapter searchAdapter;
    /**
     * Guards showActivationDialog against opening a second dialog; the dialog's dismiss listener
     * clears it.
     */
    private boolean isDialogShowing = false;
    private Runnable periodicCheckRunnable;
    /**
     * Milliseconds between status poll ticks.
     */
    private static final long CHECK_INTERVAL = 3000;
    /**
     * Created during construction on the main thread, so it posts to the main looper and each
     * tick's pref read runs there.
     */
    private Handler periodicCheckHandler = new Handler();

    /**
     * Replaced wholesale by the Gson result on the loader thread; the dialog then reads it on the
     * UI thread.
     */
    private ArrayList<ServerItem> serversList = new ArrayList<>();
    /**
     * Only set by a pick in the server dialog and never read back from prefs, so it is empty on
     * each fresh start until the user chooses. While it is empty, the dialog's cancel and dismiss
     * paths finish the activity.
     */
    private String selectedServerLink = "";

    // لتحديد أول اختيار للسيرفر
    private boolean isFirstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iptv);

        // Holds both the activation state and the chosen server; checkCodeStatus clears all of it
        // on a blocked or expired code.
        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // Managers with an empty key give onResume's loadWatchHistory something to read before a
        // server is chosen.
        historyManager = new WatchHistoryManager(this, "");
        favoritesManager = new FavoritesManager(this, "");

        rvLatestMovies = findViewById(R.id.rv_latest_movies);
        rvLatestSeries = findViewById(R.id.rv_latest_series);
        rvWatchHistory = findViewById(R.id.rv_watch_history);
        rvSearchResults = findViewById(R.id.rv_search_results);
        tvWatchHistoryTitle = findViewById(R.id.tv_watch_history_title);
        tvNoResults = findViewById(R.id.tv_no_results);
        viewPagerSlider = findViewById(R.id.viewPagerSlider);
        progressBar = findViewById(R.id.progress_bar);
        scrollContent = findViewById(R.id.scroll_content);

        toolbarNormal = findViewById(R.id.toolbar_normal);
        toolbarSearch = findViewById(R.id.toolbar_search);
        etSearch = findViewById(R.id.et_search);
        btnCancelSearch = findViewById(R.id.btn_cancel_search);

        iconHome = findViewById(R.id.icon_home);
        iconMovies = findViewById(R.id.icon_movies);
        iconSeries = findViewById(R.id.icon_series);
        iconFavorites = findViewById(R.id.icon_favorites);
        textHome = findViewById(R.id.text_home);
        textMovies = findViewById(R.id.text_movies);
        textSeries = findViewById(R.id.text_series);
        textFavorites = findViewById(R.id.text_favorites);

        setupHorizontalLayout(rvLatestMovies);
        setupHorizontalLayout(rvLatestSeries);
        setupHorizontalLayout(rvWatchHistory);

        // Search results show as a three-column grid, while the home rows use horizontal lists.
        rvSearchResults.setLayoutManager(new GridLayoutManager(this, 3));
        // The adapter keeps a reference to searchResultsList itself, so performSearch only edits
        // that list and notifies.
        searchAdapter = new SearchResultsAdapter(searchResultsList);
        rvSearchResults.setAdapter(searchAdapter);

        findViewById(R.id.btn_back_iptv).setOnClickListener(v -> finish());

        ImageView swapBtn = findViewById(R.id.btn_swap);
        // The swap button reopens the same loader and dialog used at start-up, which lets the user
        // switch servers.
        if (swapBtn != null) swapBtn.setOnClickListener(v -> loadServersAndShowDialog());

        findViewById(R.id.btn_search).setOnClickListener(v -> showSearchBar());
        btnCancelSearch.setOnClickListener(v -> hideSearchBar());

        // Searches on every keystroke; the lists are already in memory, so no request is made per
        // key.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                performSearch(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Runs the same search when the keyboard's search action fires and consumes only that
        // action, so other actions keep their default handling.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(etSearch.getText().toString());
                return true;
            }
            return false;
        });

        setupBottomNav();
        setupToolbarNavigation();
        // The views and listeners are wired before the poll starts and before the server list is
        // requested; the server dialog then drives the first content load.
        setActiveNavItem(0);
        startPeriodicCheck();
        loadServersAndShowDialog();
    }

    /**
     * Reads back the link the server dialog just saved and rebuilds both managers keyed by it,
     * then reloads history so the row shows that server's entries. With no saved link, the current
     * managers stay.
     */
    private void initManagersForCurrentServer() {
        String currentServerLink = prefs.getString("selected_server_link", "");
        if (!currentServerLink.isEmpty()) {
            historyManager = new WatchHistoryManager(this, currentServerLink);
            favoritesManager = new FavoritesManager(this, currentServerLink);
            loadWatchHistory();
        }
    }

    /**
     * Downloads the server list on a plain thread, because the Jsoup call blocks, and hands the
     * result to the UI thread, where a non-empty list opens the selection dialog.
     */
    private void loadServersAndShowDialog() {
        new Thread(() -> {
            try {
                String response = org.jsoup.Jsoup.connect(API_BASE + "?token=" + AppSecurity.getSecuredToken(this) + "&file=lptv.json")
                        .userAgent("Mozilla/5.0").ignoreContentType(true).timeout(15000)
                        .execute().body();

                // A body carrying both the error status and the signature message means the token
                // was refused; the activity shows a toast and closes instead of parsing.
                if (response.contains("\"status\":\"error\"") && response.contains("Invalid signature")) {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "تطبيق غير مصرح به", Toast.LENGTH_LONG).show();
                        finish();
                    });
                    return;
                }

                Gson gson = new Gson();
                // Gson fills ServerItem by field name, so the JSON entries must use the keys name
                // and server_link.
                serversList = gson.fromJson(response, new com.google.gson.reflect.TypeToken<ArrayList<ServerItem>>(){}.getType());

                runOnUiThread(() -> {
                    // A null result or an empty array only shows a toast and leaves the screen
                    // without a server.
                    if (serversList != null && !serversList.isEmpty()) {
                        showServerSelectionDialog();
                    } else {
                        Toast.makeText(IptvActivity.this, "لا توجد سيرفرات متاحة", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // Any network or parse failure ends here and only shows a toast.
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(IptvActivity.this, "فشل في تحميل السيرفرات", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Builds a non-cancelable dialog that lists the servers. Picking one saves it, swaps the
     * managers and starts the content load; cancelling or dismissing before any pick closes the
     * activity.
     */
    private void showServerSelectionDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_select_server, null);
        builder.setView(dialogView);
        // Not cancelable, so back or an outside tap cannot close it; only a pick or the cancel
        // control can.
        builder.setCancelable(false);

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // A transparent window lets the layout's own background and corners show.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        RecyclerView rvServers = dialogView.findViewById(R.id.rv_servers);
        TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        TextView tvTitle = dialogView.findViewById(R.id.tv_title_server);
        TextView tvDesc = dialogView.findViewById(R.id.tv_desc_server);

        // إعداد العناصر للتنقل بالريموت
        if (tvTitle != null) {
            tvTitle.setFocusable(true);
            tvTitle.setFocusableInTouchMode(false);
        }
        if (tvDesc != null) {
            tvDesc.setFocusable(true);
            tvDesc.setFocusableInTouchMode(false);
        }
        if (rvServers != null) {
            rvServers.setFocusable(true);
            rvServers.setFocusableInTouchMode(false);
        }
        if (tvCancel != null) {
            tvCancel.setFocusable(true);
            tvCancel.setFocusableInTouchMode(false);
            tvCancel.setClickable(true);
        }

        // Used without the null check applied above, so the dialog layout must contain rv_servers.
        rvServers.setLayoutManager(new LinearLayoutManager(this));
        rvServers.setAdapter(new ServerAdapter(serversList, new OnServerSelectedListener() {
            @Override
            public void onServerSelected(ServerItem server) {
                // Read before the new link is written, so the toast below can compare the old link
                // with the new one.
                String currentServerLink = prefs.getString("selected_server_link", "");

                selectedServerLink = server.server_link;
                // Saved before initManagersForCurrentServer runs, because that method reads the
                // link back from prefs.
                prefs.edit().putString("selected_server_link", selectedServerLink).apply();
                prefs.edit().putString("selected_server_name", server.name).apply();

                initManagersForCurrentServer();

                // طباعة رسالة توضيحية عند التغيير (إذا لم تكن أول مرة)
                if (!isFirstLoad && !selectedServerLink.equals(currentServerLink)) {
                    Toast.makeText(IptvActivity.this, "تم تغيير السيرفر - البيانات الخاصة بالسيرفر السابق محفوظة", Toast.LENGTH_LONG).show();
                }

                // تحديث حالة أول تحميل
                isFirstLoad = false;

                // Dismissing fires the dismiss listener, which now sees a non-empty link and does
                // not finish.
                dialog.dismiss();
                // Runs after every pick, so choosing a server, even the same one again, reloads
                // all rows.
                getIptvConfig();
            }
        }));

        // Handles touch and click on cancel; the key listener below covers the remote's centre and
        // enter keys on key down.
        tvCancel.setOnClickListener(v -> {
            dialog.dismiss();
            // Closes the activity only when no server has been picked in this instance; after an
            // earlier pick, the current content stays.
            if (selectedServerLink.isEmpty()) {
                finish();
            }
        });

        tvCancel.setOnKeyListener((v, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) &&
                    event.getAction() == KeyEvent.ACTION_DOWN) {
                dialog.dismiss();
                if (selectedServerLink.isEmpty()) {
                    finish();
                }
                return true;
            }
            return false;
        });

        // Runs however the dialog closes, including after a pick, so the empty-link check applies
        // here too.
        dialog.setOnDismissListener(d -> {
            if (selectedServerLink.isEmpty()) {
                finish();
            }
        });

        dialog.show();

        // Focus is requested after 100 ms, once the dialog's views are attached, so the remote
        // starts on the title.
        new Handler().postDelayed(() -> {
            if (tvTitle != null) tvTitle.requestFocus();
        }, 100);
    }

    /**
     * Restarts the status poll. Removing any queued runnable first keeps a single chain running.
     * The runnable reposts itself every CHECK_INTERVAL even while not activated, and only calls
     * the check when activated.
     */
    private void startPeriodicCheck() {
        stopPeriodicCheck();
        periodicCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // is_activated is read on each tick, so activating or a wipe takes effect at the
                // next tick without a restart.
                if (prefs.getBoolean("is_activated", false)) {
                    checkCodeStatus();
                }
                periodicCheckHandler.postDelayed(this, CHECK_INTERVAL);
            }
        };
        periodicCheckHandler.postDelayed(periodicCheckRunnable, CHECK_INTERVAL);
    }

    /**
     * Polls the saved code's status on a plain thread. A blocked or expired answer wipes all
     * prefs, stops polling and asks for a new code; any other answer refreshes the stored status
     * and device counts.
     */
    private void checkCodeStatus() {
        String savedCode = prefs.getString("code_key", "");
        // Skips the request when no code is stored or when the code equals the stored placeholder
        // text.
        if (savedCode.isEmpty() || savedCode.equals("غير متوفر")) return;

        new Thread(() -> {
            try {
                String url = API_CHECK + "?token=" + AppSecurity.getSecuredToken(this) + "&code=" + URLEncoder.encode(savedCode, "UTF-8");
                // A 5 s timeout bounds each poll request.
                String response = org.jsoup.Jsoup.connect(url).userAgent("Mozilla/5.0")
                        .ignoreContentType(true).timeout(5000).execute().body();
                org.json.JSONObject json = new org.json.JSONObject(response);
                // getString throws when status is missing, which ends the poll silently in the
                // empty catch.
                String status = json.getString("status");

                runOnUiThread(() -> {
                    if ("blocked".equals(status) || "expired".equals(status)) {
                        // clear() removes every key in app_prefs, including is_activated, the code
                        // and the chosen server link, so onResume will ask for activation again.
                        prefs.edit().clear().apply();
                        stopPeriodicCheck();
                        if (!isDialogShowing) showActivationDialog();
                        String msg = "blocked".equals(status) ? "تم حظر الكود" : "انتهت صلاحية الكود";
                        Toast.makeText(IptvActivity.this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // Missing fields fall back to a fixed default text and to zero counts
                        // instead of throwing.
                        prefs.edit().putString("status_code", json.optString("status_code", "غير معروف")).apply();
                        prefs.edit().putInt("used_devices", json.optInt("used_devices", 0)).apply();
                        prefs.edit().putInt("max_devices", json.optInt("max_devices", 0)).apply();
                    }
                });
            } catch (Exception e) {}
        }).start();
    }

    /**
     * Does nothing until startPeriodicCheck has created the runnable.
     */
    private void stopPeriodicCheck() {
        if (periodicCheckRunnable != null) periodicCheckHandler.removeCallbacks(periodicCheckRunnable);
    }

    /**
     * Shows the code entry dialog. Confirming sends the code and this device's Android ID to the
     * check endpoint and reports the returned status inside the dialog; on success it stores the
     * activation details and restarts the poll.
     */
    private void showActivationDialog() {
        if (isDialogShowing) return;
        // Set before the dialog is built, so a second call from onResume or the poll returns
        // early.
        isDialogShowing = true;

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_activation, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        android.app.AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Resets the guard however the dialog closes.
        dialog.setOnDismissListener(d -> isDialogShowing = false);
        dialog.show();

        EditText etActivationCode = dialogView.findViewById(R.id.et_activation_code);
        ImageView btnPaste = dialogView.findViewById(R.id.btn_paste);
        TextView tvGetCode = dialogView.findViewById(R.id.tv_get_code);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        TextView tvDialogStatus = dialogView.findViewById(R.id.tv_dialog_status);

        btnPaste.setOnClickListener(v -> {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            // Reads only the first item of the primary clip; an empty clipboard leaves the field
            // unchanged.
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                android.content.ClipData clip = clipboard.getPrimaryClip();
                etActivationCode.setText(clip.getItemAt(0).getText());
            }
        });

        // Opens an external page for getting a code with ACTION_VIEW.
        tvGetCode.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://t.me/example_channel")));
        });

        btnConfirm.setOnClickListener(v -> {
            // Codes are trimmed and upper-cased, so " ab12 " is sent as "AB12".
            String code = etActivationCode.getText().toString().trim().toUpperCase();
            // An empty code shows a prompt and sends no request.
            if (code.isEmpty()) {
                tvDialogStatus.setText("الرجاء إدخال الكود");
                tvDialogStatus.setVisibility(View.VISIBLE);
                return;
            }

            tvDialogStatus.setText("جارِ التحقق...");
            tvDialogStatus.setTextColor(Color.parseColor("#FFD700"));
            tvDialogStatus.setVisibility(View.VISIBLE);
            // The button stays disabled until an answer or an error arrives, which blocks
            // duplicate requests.
            btnConfirm.setEnabled(false);

            new Thread(() -> {
                try {
                    // Sent together with the code here; the poll in checkCodeStatus sends only the
                    // code.
                    String deviceId = android.provider.Settings.Secure.getString(
                            getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

                    String url = API_CHECK + "?token=" + AppSecurity.getSecuredToken(this)
                            + "&code=" + URLEncoder.encode(code, "UTF-8") + "&device_id=" + deviceId;

                    // ignoreHttpErrors makes error status pages still return their body, which is
                    // then parsed for a status field.
                    String response = org.jsoup.Jsoup.connect(url)
                            .userAgent("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36")
                            .ignoreContentType(true).ignoreHttpErrors(true).timeout(15000)
                            .execute().body();

                    org.json.JSONObject json = new org.json.JSONObject(response);
                    String status = json.getString("status");

                    runOnUiThread(() -> {
                        // Re-enabled on every answer, including success, where the dialog closes a
                        // second later.
                        btnConfirm.setEnabled(true);
                        switch (status) {
                            case "success":
                                tvDialogStatus.setText("✅ تم التفعيل بنجاح!");
                                tvDialogStatus.setTextColor(Color.parseColor("#4CAF50"));
                                // Set first, so activation holds even if one of the fields below
                                // is missing.
                                prefs.edit().putBoolean("is_activated", true).apply();

                                // The fields are read in order inside one try, so a missing key
                                // skips every write after it but keeps the ones before it.
                                try {
                                    int used = json.getInt("used_devices");
                                    int max = json.getInt("max_devices");
                                    prefs.edit().putString("code_key", json.getString("code")).apply();
                                    prefs.edit().putInt("used_devices", used).apply();
                                    prefs.edit().putInt("max_devices", max).apply();
                                    prefs.edit().putInt("expiry_day", json.getInt("expiry_day")).apply();
                                    prefs.edit().putInt("expiry_month", json.getInt("expiry_month")).apply();
                                    prefs.edit().putInt("expiry_year", json.getInt("expiry_year")).apply();
                                    prefs.edit().putInt("expiry_hour", json.getInt("expiry_hour")).apply();
                                    prefs.edit().putString("status_code", json.getString("status_code")).apply();
                                    prefs.edit().putInt("days_left", json.getInt("days_left")).apply();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Starts polling now that is_activated is true; before this, ticks
                                // skipped the check.
                                startPeriodicCheck();
                                // The one-second delay keeps the success text visible before the
                                // dialog closes.
                                new Handler().postDelayed(() -> {
                                    dialog.dismiss();
                                    isDialogShowing = false;
                                }, 1000);
                                Toast.makeText(IptvActivity.this, "مرحباً بك في NOVAPLAY", Toast.LENGTH_SHORT).show();
                                break;

                            case "blocked":
                                tvDialogStatus.setText("🚫 هذا الكود محظور");
                                tvDialogStatus.setTextColor(Color.parseColor("#FF5252"));
                                break;
                            case "expired":
                                tvDialogStatus.setText("⏰ انتهت صلاحية الكود");
                                tvDialogStatus.setTextColor(Color.parseColor("#FF5252"));
                                break;
                            case "limit_reached":
                                tvDialogStatus.setText("📱 تم الوصول للحد الأقصى للأجهزة");
                                tvDialogStatus.setTextColor(Color.parseColor("#FF5252"));
                                break;
                            case "invalid":
                                tvDialogStatus.setText("❌ الكود غير صحيح");
                                tvDialogStatus.setTextColor(Color.parseColor("#FF5252"));
                                break;
                            // Any other status string is shown as a generic failure.
                            default:
                                tvDialogStatus.setText("خطأ في التحقق");
                                tvDialogStatus.setTextColor(Color.parseColor("#FF5252"));
                        }
                    });
                } catch (Exception e) {
                    // Network errors, a non-JSON body or a missing status end here, and the
                    // exception message is shown in the dialog.
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        btnConfirm.setEnabled(true);
                        tvDialogStatus.setText("خطأ في الاتصال: " + e.getMessage());
                        tvDialogStatus.setTextColor(Color.parseColor("#FF5252"));
                    });
                }
            }).start();
        });
    }

    @Override
    protected void onResume() {
        // Runs at start and on return from the detail and section screens, so history and the home
        // highlight refresh each time.
        super.onResume();
        loadWatchHistory();
        setActiveNavItem(0);
        boolean isActivated = prefs.getBoolean("is_activated", false);
        if (!isActivated && !isDialogShowing) {
            // Posted 100 ms later, and only when no activation dialog is already open.
            new Handler().postDelayed(this::showActivationDialog, 100);
        }
        // Restarts polling on return only when startPeriodicCheck has already created the
        // runnable, which onCreate does.
        if (isActivated && periodicCheckRunnable != null) startPeriodicCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is hidden; onResume starts it again.
        stopPeriodicCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPeriodicCheck();
        // Stops the slider loop and the zoom animation, so no queued callback touches views after
        // destruction.
        if (sliderHandler != null && sliderRunnable != null) sliderHandler.removeCallbacks(sliderRunnable);
        if (currentZoomAnimator != null) currentZoomAnimator.cancel();
    }

    /**
     * Sets explicit D-pad focus targets. The toolbar buttons link left and right to each other and
     * down into the content, and the four bottom items form a ring that wraps at both ends.
     */
    private void setupToolbarNavigation() {
        ImageView btnBack = findViewById(R.id.btn_back_iptv);
        ImageView btnSwap = findViewById(R.id.btn_swap);
        ImageView btnSearch = findViewById(R.id.btn_search);
        TextView btnCancel = findViewById(R.id.btn_cancel_search);

        if (btnBack != null) {
            btnBack.setNextFocusRightId(R.id.btn_swap);
            btnBack.setNextFocusDownId(R.id.scroll_content);
        }
        if (btnSwap != null) {
            btnSwap.setNextFocusLeftId(R.id.btn_back_iptv);
            btnSwap.setNextFocusRightId(R.id.btn_search);
            btnSwap.setNextFocusDownId(R.id.scroll_content);
        }
        if (btnSearch != null) {
            btnSearch.setNextFocusLeftId(R.id.btn_swap);
            btnSearch.setNextFocusDownId(R.id.scroll_content);
        }
        if (btnCancel != null) {
            btnCancel.setNextFocusLeftId(R.id.et_search);
        }

        LinearLayout navHome = findViewById(R.id.nav_home);
        LinearLayout navMovies = findViewById(R.id.nav_movies);
        LinearLayout navSeries = findViewById(R.id.nav_series);
        LinearLayout navFavorites = findViewById(R.id.nav_favorites);

        // Moving left from home goes to movies, series, favorites and back to home; moving right
        // walks the ring the other way, and up leaves for the content.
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
     * Swaps the toolbar and content for the search field and results, then focuses the field and
     * asks for the soft keyboard.
     */
    private void showSearchBar() {
        toolbarNormal.setVisibility(View.GONE);
        toolbarSearch.setVisibility(View.VISIBLE);
        scrollContent.setVisibility(View.GONE);
        rvSearchResults.setVisibility(View.VISIBLE);
        etSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Clearing the text fires the watcher, which runs performSearch with an empty query and
     * empties the results.
     */
    private void hideSearchBar() {
        toolbarNormal.setVisibility(View.VISIBLE);
        toolbarSearch.setVisibility(View.GONE);
        scrollContent.setVisibility(View.VISIBLE);
        rvSearchResults.setVisibility(View.GONE);
        tvNoResults.setVisibility(View.GONE);
        etSearch.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    /**
     * Rebuilds the result list from the in-memory movie and series lists by a case-insensitive
     * substring match on the name, with movies first. Each result carries a common id and type, so
     * one adapter can open either detail screen.
     */
    private void performSearch(String query) {
        searchResultsList.clear();
        // A blank query empties the results without showing the no-results text.
        if (query.trim().isEmpty()) {
            tvNoResults.setVisibility(View.GONE);
            searchAdapter.notifyDataSetChanged();
            return;
        }
        // Example: " BAT " becomes "bat", which matches a name "The Batman" through its lowercase
        // form.
        String search = query.toLowerCase().trim();
        for (HashMap<String, String> movie : allMoviesList) {
            // The fetchers fill name through optString with a default, so get("name") is not null
            // for their entries.
            if (movie.get("name").toLowerCase().contains(search)) {
                HashMap<String, String> item = new HashMap<>();
                item.put("name", movie.get("name"));
                item.put("icon", movie.get("icon"));
                item.put("type", "movie");
                // Movie entries map stream_id to the shared id key; series entries map series_id
                // below.
                item.put("id", movie.get("stream_id"));
                searchResultsList.add(item);
            }
        }
        for (HashMap<String, String> series : allSeriesList) {
            if (series.get("name").toLowerCase().contains(search)) {
                HashMap<String, String> item = new HashMap<>();
                item.put("name", series.get("name"));
                item.put("icon", series.get("icon"));
                item.put("type", "series");
                item.put("id", series.get("series_id"));
                searchResultsList.add(item);
            }
        }
        // Before the catalogs have loaded, both lists are empty, so any query shows the no-results
        // text.
        if (searchResultsList.isEmpty()) tvNoResults.setVisibility(View.VISIBLE);
        else tvNoResults.setVisibility(View.GONE);
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Grid adapter for search results. It reads the type key to pick the movie or series detail
     * screen and passes id under the extra name that screen expects.
     */
    private class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ViewHolder> {
        List<HashMap<String, String>> itemsList;
        SearchResultsAdapter(List<HashMap<String, String>> items) { this.itemsList = items; }

        @NonNull @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.iptv_poster_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            HashMap<String, String> item = itemsList.get(position);
            holder.title.setText(item.get("name"));

            // Focusable but not in touch mode, so the remote can move onto each poster while a tap
            // still clicks directly.
            holder.itemView.setFocusable(true);
            holder.itemView.setFocusableInTouchMode(false);
            holder.itemView.setClickable(true);

            // Looks up the placeholder drawable by name at bind time; getIdentifier returns 0 when
            // it does not exist, and the system gallery icon is used instead.
            int placeholderId = getResources().getIdentifier("logo_poster", "drawable", getPackageName());
            if (placeholderId == 0) placeholderId = android.R.drawable.ic_menu_gallery;

            // Posters load at 200×300 and are centre-cropped to fill the cell.
            Glide.with(IptvActivity.this)
                    .load(item.get("icon"))
                    .placeholder(placeholderId)
                    .apply(new RequestOptions()
                            .override(200, 300)
                            .centerCrop())
                    .into(holder.poster);

            holder.itemView.setOnClickListener(v -> {
                // Any type other than movie opens the series screen.
                if (item.get("type").equals("movie")) {
                    startActivity(new Intent(IptvActivity.this, MovieDetailActivity.class)
                            .putExtra("stream_id", item.get("id"))
                            .putExtra("name", item.get("name"))
                            .putExtra("icon", item.get("icon")));
                } else {
                    startActivity(new Intent(IptvActivity.this, SeriesDetailActivity.class)
                            .putExtra("series_id", item.get("id"))
                            .putExtra("name", item.get("name"))
                            .putExtra("icon", item.get("icon")));
                }
            });
        }

        @Override public int getItemCount() { return itemsList.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView title; ImageView poster;
            ViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.txt_poster_name);
                poster = v.findViewById(R.id.img_poster);
            }
        }
    }

    /**
     * Horizontal single-row lists; setHasFixedSize tells the list that its own size does not
     * depend on its contents.
     */
    private void setupHorizontalLayout(RecyclerView rv) {
        if (rv != null) {
            rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            rv.setHasFixedSize(true);
        }
    }

    /**
     * Copies the current manager's history into the shared list and gives the row a new adapter;
     * an empty history hides both the row and its title.
     */
    private void loadWatchHistory() {
        if (historyManager == null) return;
        watchHistoryList.clear();
        watchHistoryList.addAll(historyManager.getHistory());
        if (!watchHistoryList.isEmpty()) {
            tvWatchHistoryTitle.setVisibility(View.VISIBLE);
            rvWatchHistory.setVisibility(View.VISIBLE);
            rvWatchHistory.setAdapter(new WatchHistoryAdapter(watchHistoryList));
        } else {
            tvWatchHistoryTitle.setVisibility(View.GONE);
            rvWatchHistory.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter for history entries. Movies open with their own id; any other entry opens its parent
     * series through parentId and seriesName, so an episode entry leads to its series.
     */
    private class WatchHistoryAdapter extends RecyclerView.Adapter<WatchHistoryAdapter.ViewHolder> {
        List<WatchHistoryManager.HistoryItem> itemsList;
        WatchHistoryAdapter(List<WatchHistoryManager.HistoryItem> items) { this.itemsList = items; }

        @NonNull @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.iptv_poster_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            WatchHistoryManager.HistoryItem item = itemsList.get(position);
            holder.title.setText(item.name);

            holder.itemView.setFocusable(true);
            holder.itemView.setFocusableInTouchMode(false);
            holder.itemView.setClickable(true);

            int placeholderId = getResources().getIdentifier("logo_poster", "drawable", getPackageName());
            if (placeholderId == 0) placeholderId = android.R.drawable.ic_menu_gallery;

            Glide.with(IptvActivity.this)
                    .load(item.icon)
                    .placeholder(placeholderId)
                    .apply(new RequestOptions()
                            .override(200, 300)
                            .centerCrop())
                    .into(holder.poster);

            holder.itemView.setOnClickListener(v -> {
                // equals is called on the literal, so a null type falls through to the series
                // branch.
                if ("movie".equals(item.type)) {
                    startActivity(new Intent(IptvActivity.this, MovieDetailActivity.class)
                            .putExtra("stream_id", item.id).putExtra("name", item.name).putExtra("icon", item.icon));
                } else {
                    startActivity(new Intent(IptvActivity.this, SeriesDetailActivity.class)
                            .putExtra("series_id", item.parentId).putExtra("name", item.seriesName).putExtra("icon", item.icon));
                }
            });
        }

        @Override public int getItemCount() { return itemsList.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView title; ImageView poster;
            ViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.txt_poster_name);
                poster = v.findViewById(R.id.img_poster);
            }
        }
    }

    /**
     * Binds the slider to sliderItems. Only the first call registers the page callback and starts
     * the 4 s auto-advance; later calls, one per movie load, just swap the adapter. Every call
     * starts the zoom on page 0 after 300 ms.
     */
    private void setupImageSlider() {
        // An empty list gets one item with an empty icon, which the adapter binds to the
        // placeholder image.
        if (sliderItems.isEmpty()) {
            HashMap<String, String> defaultItem = new HashMap<>();
            defaultItem.put("name", "NOVAPLAY");
            defaultItem.put("icon", "");
            sliderItems.add(defaultItem);
        }
        SliderPagerAdapter adapter = new SliderPagerAdapter(sliderItems);
        viewPagerSlider.setAdapter(adapter);
        // Registered on the first setup only; the slider is set up again on each movie load.
        if (sliderHandler == null) viewPagerSlider.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) {
                currentPage = position;
                startZoomAnimation(position);
            }
            @Override public void onPageScrollStateChanged(int state) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) startZoomAnimation(currentPage);
            }
        });
        // sliderHandler doubles as the first-setup marker, so only one auto-advance chain is ever
        // posted.
        if (sliderHandler == null) {
            sliderHandler = new Handler(Looper.getMainLooper());
            sliderRunnable = () -> {
                if (!sliderItems.isEmpty()) {
                    // Wraps back to the first page once the counter reaches the item count, for
                    // example after the fifth of five pages.
                    if (currentPage >= sliderItems.size()) currentPage = 0;
                    // Post-increment: the runnable scrolls to the current index, and the counter
                    // moves on to the next one.
                    viewPagerSlider.setCurrentItem(currentPage++, true);
                    sliderHandler.postDelayed(sliderRunnable, 4000);
                }
            };
            sliderHandler.postDelayed(sliderRunnable, 4000);
        }
        // Delayed so ViewPager2 has laid out page 0 and its view holder can be found.
        new Handler(Looper.getMainLooper()).postDelayed(() -> startZoomAnimation(0), 300);
    }

    /**
     * Cancels the running zoom and resets the previous image's scale. It then finds the bound view
     * holder for the page through ViewPager2's inner RecyclerView, its first child, and starts an
     * endless zoom; a page not yet laid out gets no zoom.
     */
    private void startZoomAnimation(int position) {
        if (currentZoomAnimator != null) currentZoomAnimator.cancel();
        if (currentZoomImageView != null) {
            currentZoomImageView.setScaleX(1.0f);
            currentZoomImageView.setScaleY(1.0f);
        }
        View v = viewPagerSlider.getChildAt(0);
        if (v instanceof RecyclerView) {
            RecyclerView.ViewHolder holder = ((RecyclerView) v).findViewHolderForAdapterPosition(position);
            if (holder instanceof SliderPagerAdapter.ViewHolder) {
                ImageView imgView = ((SliderPagerAdapter.ViewHolder) holder).imageView;
                currentZoomImageView = imgView;
                // Scales from 1.0 to 1.1 over 4 s and then reverses, so the image grows by 10% and
                // shrinks back in an 8 s cycle.
                ObjectAnimator sx = ObjectAnimator.ofFloat(imgView, "scaleX", 1.0f, 1.1f);
                ObjectAnimator sy = ObjectAnimator.ofFloat(imgView, "scaleY", 1.0f, 1.1f);
                sx.setDuration(4000); sy.setDuration(4000);
                sx.setRepeatCount(ObjectAnimator.INFINITE); sy.setRepeatCount(ObjectAnimator.INFINITE);
                sx.setRepeatMode(ObjectAnimator.REVERSE); sy.setRepeatMode(ObjectAnimator.REVERSE);
                AnimatorSet zoom = new AnimatorSet();
                zoom.playTogether(sx, sy);
                currentZoomAnimator = zoom;
                zoom.start();
            }
        }
    }

    /**
     * Slider pages. A non-empty icon loads with the placeholder shown while loading and on error,
     * an empty icon loads the placeholder directly, and a tap shows the item's name.
     */
    private class SliderPagerAdapter extends RecyclerView.Adapter<SliderPagerAdapter.ViewHolder> {
        private final List<HashMap<String, String>> sliderItems;
        SliderPagerAdapter(List<HashMap<String, String>> items) { this.sliderItems = items; }

        @NonNull @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            HashMap<String, String> item = sliderItems.get(position);
            String imageUrl = item.get("icon");

            int placeholderId = getResources().getIdentifier("logo_poster", "drawable", getPackageName());
            if (placeholderId == 0) placeholderId = android.R.drawable.ic_menu_gallery;

            if (imageUrl != null && !imageUrl.isEmpty()) {
                // fitCenter keeps the whole image visible inside 800×600 instead of cropping it.
                Glide.with(IptvActivity.this)
                        .load(imageUrl)
                        .apply(new RequestOptions()
                                .override(800, 600)
                                .fitCenter()
                                .error(placeholderId))
                        .placeholder(placeholderId)
                        .into(holder.imageView);
            } else {
                Glide.with(IptvActivity.this)
                        .load(placeholderId)
                        .apply(new RequestOptions()
                                .override(800, 600)
                                .fitCenter())
                        .into(holder.imageView);
            }

            // Black fills the space that fitCenter leaves around the image.
            holder.imageView.setBackgroundColor(Color.BLACK);
            holder.imageView.setOnClickListener(v -> showToast(item.get("name")));
        }

        @Override public int getItemCount() { return sliderItems.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            ViewHolder(View v) {
                super(v);
                imageView = v.findViewById(R.id.iv_auto_image_slider);
            }
        }
    }

    /**
     * Shows the spinner, hides the content and resets both load flags before the fetches start, so
     * checkAllDataLoaded waits for this round's results.
     */
    private void getIptvConfig() {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            scrollContent.setVisibility(View.GONE);
            moviesLoaded = false; seriesLoaded = false;
        });
        // With no link chosen, it only hides the spinner and shows a toast; the content stays
        // hidden.
        if (selectedServerLink != null && !selectedServerLink.isEmpty()) {
            parseLoginData(selectedServerLink);
        } else {
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                showToast("لم يتم اختيار سيرفر");
            });
        }
    }

    private void parseLoginData(String url) {
        Uri u = Uri.parse(url);
        xtreamHost = u.getScheme() + "://" + u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "");
        // Encoded because they go straight into the request links.
        xtreamUser = Uri.encode(u.getQueryParameter("username"));
        xtreamPass = Uri.encode(u.getQueryParameter("password"));
        fetchLatestMovies();
        fetchLatestSeries();
    }

    /**
     * Called from background callbacks; it reveals the content on the UI thread only after both
     * flags are true.
     */
    private void checkAllDataLoaded() {
        if (moviesLoaded && seriesLoaded) {
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                scrollContent.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Fetches every VOD stream and sorts newest first by the added timestamp. It builds the full
     * list, the top 20 for the row and the top 5 for the slider, then swaps them in on the UI
     * thread. Success, a parse failure and an unsuccessful status all set moviesLoaded, so the
     * spinner still clears.
     */
    private void fetchLatestMovies() {
        String url = xtreamHost + "/player_api.php?username=" + xtreamUser + "&password=" + xtreamPass + "&action=get_vod_streams";
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                moviesLoaded = true; checkAllDataLoaded();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONArray list = new JSONArray(response.body().string());
                        List<JSONObject> movies = new ArrayList<>();
                        for (int i=0; i<list.length(); i++) movies.add(list.getJSONObject(i));
                        // Sorted descending by added; entries without it count as 0 and sink to
                        // the end.
                        Collections.sort(movies, (a,b) -> Long.compare(b.optLong("added",0), a.optLong("added",0)));

                        // Filled here and swapped in on the UI thread, where the search, the row and the
                        // slider read them.
                        ArrayList<HashMap<String, String>> all = new ArrayList<>(), latest = new ArrayList<>(), slider = new ArrayList<>();
                        for (int i=0; i<movies.size(); i++) {
                            JSONObject item = movies.get(i);
                            HashMap<String, String> map = new HashMap<>();
                            // Missing names show as Unknown, so search never meets a null name.
                            map.put("name", item.optString("name", "Unknown"));
                            map.put("icon", item.optString("stream_icon", ""));
                            map.put("stream_id", item.optString("stream_id", ""));
                            all.add(map);
                        }
                        // Math.min keeps short catalogs working: with 7 movies, the row gets 7 and
                        // the slider gets 5.
                        for (int i=0; i<Math.min(20, movies.size()); i++) {
                            JSONObject item = movies.get(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("name", item.optString("name", "Unknown"));
                            map.put("icon", item.optString("stream_icon", ""));
                            map.put("stream_id", item.optString("stream_id", ""));
                            latest.add(map);
                        }
                        for (int i=0; i<Math.min(5, movies.size()); i++) {
                            JSONObject item = movies.get(i);
                            HashMap<String, String> sMap = new HashMap<>();
                            // Slider entries default to an empty name instead of Unknown.
                            sMap.put("name", item.optString("name", ""));
                            sMap.put("icon", item.optString("stream_icon", ""));
                            sMap.put("stream_id", item.optString("stream_id", ""));
                            slider.add(sMap);
                        }
                        runOnUiThread(() -> {
                            allMoviesList.clear(); latestMoviesList.clear(); sliderItems.clear();
                            allMoviesList.addAll(all); latestMoviesList.addAll(latest); sliderItems.addAll(slider);
                            // The row gets a new adapter over the freshly refilled list.
                            rvLatestMovies.setAdapter(new HorizontalAdapter(latestMoviesList));
                            setupImageSlider();
                            // History is reloaded here too, so its row matches the current server
                            // once content arrives.
                            loadWatchHistory();
                        });
                    } catch (Exception e) { e.printStackTrace(); }
                } else response.close();
                moviesLoaded = true; checkAllDataLoaded();
            }
        });
    }

    /**
     * Tries the two series actions in order, and moves to the second only when the first yields
     * nothing.
     */
    private void fetchLatestSeries() { fetchSeriesWithAction(new String[]{"get_series_streams", "get_series"}, 0); }

    /**
     * Requests the series list with actions[idx]. A network failure, an unsuccessful status, or an
     * unparseable or empty list moves on to idx + 1. Running past the last action marks series as
     * loaded with nothing, so the spinner still clears.
     */
    private void fetchSeriesWithAction(String[] actions, int idx) {
        if (idx >= actions.length) { seriesLoaded = true; checkAllDataLoaded(); return; }
        String url = xtreamHost + "/player_api.php?username=" + xtreamUser + "&password=" + xtreamPass + "&action=" + actions[idx];
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { fetchSeriesWithAction(actions, idx + 1); }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean loaded = false;
                if (response.isSuccessful()) {
                    try {
                        String resp = response.body().string();
                        JSONArray list = null;
                        // The body may be a bare array or an object that wraps the array under
                        // series, data or items, checked in that order.
                        try { list = new JSONArray(resp); } catch (Exception e) {
                            JSONObject obj = new JSONObject(resp);
                            if (obj.has("series")) list = obj.getJSONArray("series");
                            else if (obj.has("data")) list = obj.getJSONArray("data");
                            else if (obj.has("items")) list = obj.getJSONArray("items");
                        }
                        // Only a non-empty list counts as loaded; an empty one also falls through
                        // to the next action.
                        if (list != null && list.length() > 0) {
                            List<JSONObject> series = new ArrayList<>();
                            for (int i=0; i<list.length(); i++) series.add(list.getJSONObject(i));
                            Collections.sort(series, (a,b) -> Long.compare(b.optLong("added",0), a.optLong("added",0)));
                            // Filled here and swapped in on the UI thread, where the search and the
                            // row read them.
                            ArrayList<HashMap<String, String>> all = new ArrayList<>(), latest = new ArrayList<>();

                            for (int i=0; i<series.size(); i++) {
                                JSONObject item = series.get(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("name", item.optString("name", "Unknown"));
                                // The cover image falls back to stream_icon, then to icon,
                                // whenever the earlier key is missing or empty.
                                String cover = item.optString("cover", "");
                                if (cover.isEmpty()) cover = item.optString("stream_icon", "");
                                if (cover.isEmpty()) cover = item.optString("icon", "");
                                map.put("icon", cover);
                                map.put("series_id", item.optString("series_id", ""));
                                all.add(map);
                            }
                            for (int i=0; i<Math.min(20, series.size()); i++) {
                                JSONObject item = series.get(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("name", item.optString("name", "Unknown"));
                                String cover = item.optString("cover", "");
                                if (cover.isEmpty()) cover = item.optString("stream_icon", "");
                                if (cover.isEmpty()) cover = item.optString("icon", "");
                                map.put("icon", cover);
                                map.put("series_id", item.optString("series_id", ""));
                                latest.add(map);
                            }
                            loaded = true;
                            runOnUiThread(() -> {
                                allSeriesList.clear(); latestSeriesList.clear();
                                allSeriesList.addAll(all); latestSeriesList.addAll(latest);
                                rvLatestSeries.setAdapter(new HorizontalAdapter(latestSeriesList));
                            });
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
                // Closed on every path; after body().string(), the body has already been consumed.
                response.close();
                if (loaded) { seriesLoaded = true; checkAllDataLoaded(); }
                else fetchSeriesWithAction(actions, idx + 1);
            }
        });
    }

    /**
     * Adapter shared by the movie and series rows. An item with a non-empty series_id opens the
     * series screen; otherwise one with a stream_id opens the movie screen; otherwise a toast says
     * there is no usable id.
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.ViewHolder> {
        ArrayList<HashMap<String, String>> list;
        HorizontalAdapter(ArrayList<HashMap<String, String>> l) { this.list = l; }

        @NonNull @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.iptv_poster_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            HashMap<String, String> item = list.get(position);
            holder.title.setText(item.get("name"));

            holder.itemView.setFocusable(true);
            holder.itemView.setFocusableInTouchMode(false);
            holder.itemView.setClickable(true);

            String img = item.get("icon");
            int placeholderId = getResources().getIdentifier("logo_poster", "drawable", getPackageName());
            if (placeholderId == 0) placeholderId = android.R.drawable.ic_menu_gallery;

            // An empty icon loads the placeholder directly instead of giving Glide an empty URL.
            if (img != null && !img.isEmpty()) {
                Glide.with(IptvActivity.this)
                        .load(img)
                        .apply(new RequestOptions()
                                .override(200, 300)
                                .centerCrop()
                                .error(placeholderId))
                        .placeholder(placeholderId)
                        .into(holder.poster);
            } else {
                Glide.with(IptvActivity.this)
                        .load(placeholderId)
                        .apply(new RequestOptions()
                                .override(200, 300)
                                .centerCrop())
                        .into(holder.poster);
            }

            holder.itemView.setOnClickListener(v -> {
                // Movie maps carry no series_id, so get returns null for them and they fall to the
                // stream_id branch.
                String streamId = item.get("stream_id"), seriesId = item.get("series_id");
                if (seriesId != null && !seriesId.isEmpty()) {
                    startActivity(new Intent(IptvActivity.this, SeriesDetailActivity.class)
                            .putExtra("series_id", seriesId).putExtra("name", item.get("name")).putExtra("icon", item.get("icon")));
                } else if (streamId != null && !streamId.isEmpty()) {
                    startActivity(new Intent(IptvActivity.this, MovieDetailActivity.class)
                            .putExtra("stream_id", streamId).putExtra("name", item.get("name")).putExtra("icon", item.get("icon")));
                } else showToast("هذا المحتوى لا يحتوي على معرف صالح");
            });
        }

        @Override public int getItemCount() { return list.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView title; ImageView poster;
            ViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.txt_poster_name);
                poster = v.findViewById(R.id.img_poster);
            }
        }
    }

    /**
     * Greys all four items, then colours the one at index i gold; an index outside 0 to 3 leaves
     * them all grey.
     */
    private void setActiveNavItem(int i) {
        iconHome.setColorFilter(Color.parseColor("#888888")); iconMovies.setColorFilter(Color.parseColor("#888888"));
        iconSeries.setColorFilter(Color.parseColor("#888888")); iconFavorites.setColorFilter(Color.parseColor("#888888"));
        textHome.setTextColor(Color.parseColor("#888888")); textMovies.setTextColor(Color.parseColor("#888888"));
        textSeries.setTextColor(Color.parseColor("#888888")); textFavorites.setTextColor(Color.parseColor("#888888"));
        switch (i) {
            case 0: iconHome.setColorFilter(Color.parseColor("#FFD700")); textHome.setTextColor(Color.parseColor("#FFD700")); break;
            case 1: iconMovies.setColorFilter(Color.parseColor("#FFD700")); textMovies.setTextColor(Color.parseColor("#FFD700")); break;
            case 2: iconSeries.setColorFilter(Color.parseColor("#FFD700")); textSeries.setTextColor(Color.parseColor("#FFD700")); break;
            case 3: iconFavorites.setColorFilter(Color.parseColor("#FFD700")); textFavorites.setTextColor(Color.parseColor("#FFD700")); break;
        }
    }

    private void setupBottomNav() {
        // Home only updates the highlight; the others also open their section screen, and onResume
        // resets the highlight to home on return.
        findViewById(R.id.nav_home).setOnClickListener(v -> { setActiveNavItem(0); });
        findViewById(R.id.nav_movies).setOnClickListener(v -> { setActiveNavItem(1); startActivity(new Intent(IptvActivity.this, MoviesActivity.class)); });
        findViewById(R.id.nav_series).setOnClickListener(v -> { setActiveNavItem(2); startActivity(new Intent(IptvActivity.this, SeriesActivity.class)); });
        findViewById(R.id.nav_favorites).setOnClickListener(v -> { setActiveNavItem(3); startActivity(new Intent(IptvActivity.this, FavoritesActivity.class)); });
    }

    /**
     * Posts to the UI thread, so background callbacks can call it directly.
     */
    private void showToast(String m) { runOnUiThread(() -> Toast.makeText(this, m, Toast.LENGTH_SHORT).show()); }

    /**
     * Filled by Gson from the server list JSON; the field names are the JSON keys.
     */
    private class ServerItem {
        String name;
        String server_link;
    }

    private interface OnServerSelectedListener {
        void onServerSelected(ServerItem item);
    }

    /**
     * Lists server names and passes the tapped item to the listener that the dialog supplies.
     */
    private class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ViewHolder> {
        List<ServerItem> itemsList;
        OnServerSelectedListener listener;
        ServerAdapter(List<ServerItem> items, OnServerSelectedListener l) { this.itemsList = items; this.listener = l; }

        @NonNull @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ServerItem item = itemsList.get(position);
            holder.name.setText(item.name);

            // إعداد العنصر للتنقل بالريموت
            holder.itemView.setFocusable(true);
            holder.itemView.setFocusableInTouchMode(false);
            holder.itemView.setClickable(true);

            holder.itemView.setOnClickListener(v -> {
                if (listener != null) listener.onServerSelected(item);
            });
        }

        @Override public int getItemCount() { return itemsList.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            ViewHolder(View v) {
                super(v);
                name = v.findViewById(R.id.tv_server_name);
            }
        }
    }
}
