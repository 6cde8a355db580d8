/*
 * Shows a three-column grid of the channels in one category named by the launching intent, and
 * gates use behind an activation code kept in SharedPreferences. onCreate loads the whole channel
 * list on a background thread, filters it into filtered_channels, and hands that list to
 * ChannelAdapter. Tapping a cell calls fetchServersAndPlay, which downloads the server table,
 * picks the tapped channel's servers and starts PlayerActivity with them plus a sidebar built from
 * the same filtered list. Meanwhile a Handler loop re-checks the stored code every CHECK_INTERVAL
 * milliseconds while activated, and onResume opens the activation dialog when no activation is
 * recorded. Network calls run on new threads, and their results reach views and preferences
 * through runOnUiThread.
 */
package com.daldanor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class ChannelsActivity extends Activity {

    private RecyclerView rvChannels;
    private ProgressBar progressBar;
    private ChannelAdapter channelAdapter;
    /**
     * Holds only the channels whose category_id matches selectedCategoryId. The adapter is built
     * on this same list instance, so it is cleared and refilled in place rather than replaced, and
     * fetchServersAndPlay reads it to build the player's sidebar.
     */
    private ArrayList<HashMap<String, Object>> filtered_channels = new ArrayList<>();
    /**
     * Compared by string equality with each channel's category_id.toString(). Gson reads untyped
     * JSON numbers as Double, so a numeric id 5 becomes the string "5.0", while a JSON string "5"
     * stays "5".
     */
    private String selectedCategoryId;
    private String baqatName = "";
    /**
     * Set by each fetchServersAndPlay call, which replaces the previous reference. onDestroy
     * dismisses it if it is still showing.
     */
    private AlertDialog loadingDialog;

    private SharedPreferences prefs;
    private final String API_BASE = "https://media-portal.example/api/get_data.php";
    private final String API_CHECK = "https://media-portal.example/api/check_code.php";

    /**
     * Set true in showActivationDialog and reset by its dismiss listener. onResume and
     * checkCodeStatus read it so they do not open a second activation dialog.
     */
    private boolean isDialogShowing = false;
    /**
     * Used both as the first delay and as the gap between ticks, so the first status check comes
     * 3000 ms after startPeriodicCheck.
     */
    private static final long CHECK_INTERVAL = 3000; // 3 ثواني
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so the periodic runnable runs on the UI thread.
     */
    private Handler periodicCheckHandler = new Handler();
    private Runnable periodicCheckRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channels_activity);

        // Holds the activation state: is_activated, code_key, device counts, expiry fields and
        // status_code. The activation dialog writes these, and checkCodeStatus reads and refreshes
        // them.
        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);

        rvChannels = findViewById(R.id.rv_channels);
        progressBar = findViewById(R.id.progress_bar);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        rvChannels.setLayoutManager(layoutManager);
        // Forces left-to-right layout so the three grid columns fill from the left even under a
        // right-to-left locale.
        rvChannels.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        TextView txt_baqat_name = findViewById(R.id.txt_baqat_name);
        ImageView btn_back = findViewById(R.id.btn_back);

        // Either extra may be null. A null title falls back to the default text, while a null
        // categoryId matches no channel, because equals(null) is false, so the grid stays empty
        // and a toast appears.
        baqatName = getIntent().getStringExtra("baqatName");
        selectedCategoryId = getIntent().getStringExtra("categoryId");

        txt_baqat_name.setText(baqatName != null ? baqatName : "القنوات");
        btn_back.setOnClickListener(v -> finish());

        // Channels load at once, whatever the activation state; the activation gate comes only
        // from the dialog opened in onResume.
        loadChannelsData();

        // بدء الفحص الدوري
        startPeriodicCheck();
    }

    /**
     * Calls stopPeriodicCheck first, so repeated starts cannot leave two copies of the runnable
     * posting themselves. The runnable re-posts itself at the end of every run, even when not
     * activated, so the loop keeps ticking until stopPeriodicCheck removes the pending post.
     */
    private void startPeriodicCheck() {
        stopPeriodicCheck();
        periodicCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // Reads the flag on every tick, so once checkCodeStatus clears the preferences the
                // loop stops making network calls.
                if (prefs.getBoolean("is_activated", false)) {
                    checkCodeStatus();
                }
                periodicCheckHandler.postDelayed(this, CHECK_INTERVAL);
            }
        };
        periodicCheckHandler.postDelayed(periodicCheckRunnable, CHECK_INTERVAL);
    }

    /**
     * Asks the check endpoint about the stored code on a fresh thread each time it is called, and
     * applies the reply on the UI thread.
     */
    private void checkCodeStatus() {
        String code = prefs.getString("code_key", "");
        // Returns before any network work when no code is stored or the stored value is the
        // literal placeholder checked here.
        if (code.isEmpty() || code.equals("غير متوفر")) return;

        new Thread(() -> {
            try {
                String token = AppSecurity.getSecuredToken(this);
                String url = API_CHECK + "?token=" + token + "&code=" + code;

                Connection.Response response = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0")
                    .ignoreContentType(true)
                    .timeout(5000)
                    .execute();

                // A body that is not JSON, or lacks a "status" field, throws. The catch below
                // swallows it, so nothing changes until the next tick.
                JSONObject status = new JSONObject(response.body());
                String statusValue = status.getString("status");

                runOnUiThread(() -> {
                    // On blocked or expired, all preferences are cleared, is_activated included,
                    // so later ticks skip the network. The loop also stops, and the activation
                    // dialog opens unless one is already showing.
                    if ("blocked".equals(statusValue) || "expired".equals(statusValue)) {
                        prefs.edit().clear().apply();
                        stopPeriodicCheck();
                        if (!isDialogShowing) showActivationDialog();
                        String msg = "blocked".equals(statusValue) ? "تم حظر الكود" : "انتهت صلاحية الكود";
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        prefs.edit().putString("status_code", status.optString("status_code", "غير معروف")).apply();
                        prefs.edit().putInt("used_devices", status.optInt("used_devices", 0)).apply();
                        prefs.edit().putInt("max_devices", status.optInt("max_devices", 0)).apply();
                    }
                });
            } catch (Exception e) {
                // تجاهل الخطأ
            }
        }).start();
    }

    /**
     * Removes only the pending post. The runnable reference is kept, and onResume uses it as its
     * sign that the loop was started before.
     */
    private void stopPeriodicCheck() {
        if (periodicCheckRunnable != null) {
            periodicCheckHandler.removeCallbacks(periodicCheckRunnable);
        }
    }

    /**
     * Builds a non-cancelable dialog from dialog_activation, so the user cannot back out without a
     * code. It returns early if the flag shows a dialog is already up.
     */
    private void showActivationDialog() {
        if (isDialogShowing) return;
        isDialogShowing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_activation, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();
        // A transparent window background leaves only the inflated layout's own drawing visible.
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        alertDialog.setOnDismissListener(dialog -> isDialogShowing = false);
        alertDialog.show();

        EditText etCode = dialogView.findViewById(R.id.et_activation_code);
        ImageView btnPaste = dialogView.findViewById(R.id.btn_paste);
        TextView tvGetCode = dialogView.findViewById(R.id.tv_get_code);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        TextView tvStatus = dialogView.findViewById(R.id.tv_dialog_status);

        btnPaste.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                // Pastes the text of the first clip item into the code field and leaves the other
                // items alone.
                etCode.setText(clipboard.getPrimaryClip().getItemAt(0).getText());
            }
        });

        tvGetCode.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sample_channel"));
            startActivity(intent);
        });

        btnConfirm.setOnClickListener(v -> {
            // Normalises input before sending; for example, " ab12 " becomes "AB12".
            String code = etCode.getText().toString().trim().toUpperCase();

            if (code.isEmpty()) {
                tvStatus.setText("الرجاء إدخال الكود");
                tvStatus.setVisibility(View.VISIBLE);
                return;
            }

            tvStatus.setText("جارِ التحقق...");
            tvStatus.setTextColor(Color.parseColor("#FFD700"));
            tvStatus.setVisibility(View.VISIBLE);
            // Disabled while the request runs. Every result path, errors included, enables it
            // again on the UI thread.
            btnConfirm.setEnabled(false);

            new Thread(() -> {
                try {
                    // Sends ANDROID_ID with the code, so the reply can report used_devices against
                    // max_devices for this device.
                    String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    String token = AppSecurity.getSecuredToken(this);
                    String url = API_CHECK + "?token=" + token + "&code=" + URLEncoder.encode(code, "UTF-8") + "&device_id=" + deviceId;

                    Connection.Response response = Jsoup.connect(url)
                        .userAgent("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36")
                        .ignoreContentType(true)
                        .ignoreHttpErrors(true)
                        .timeout(15000)
                        .execute();

                    String responseBody = response.body();
                    JSONObject status = new JSONObject(responseBody);
                    String statusValue = status.getString("status");

                    runOnUiThread(() -> {
                        btnConfirm.setEnabled(true);
                        switch (statusValue) {
                            case "success":
                                tvStatus.setText("✅ تم التفعيل بنجاح!");
                                tvStatus.setTextColor(Color.parseColor("#4CAF50"));
                                // is_activated is written before the detail fields are read. If a
                                // field below is missing, activation stays on with only part of
                                // the details saved.
                                prefs.edit().putBoolean("is_activated", true).apply();

                                // The fields are read in order, so the first missing key throws
                                // and every later preference in this block stays unwritten.
                                try {
                                    int used = status.getInt("used_devices");
                                    int max = status.getInt("max_devices");

                                    prefs.edit().putString("code_key", status.getString("code")).apply();
                                    prefs.edit().putInt("used_devices", used).apply();
                                    prefs.edit().putInt("max_devices", max).apply();
                                    prefs.edit().putInt("expiry_day", status.getInt("expiry_day")).apply();
                                    prefs.edit().putInt("expiry_month", status.getInt("expiry_month")).apply();
                                    prefs.edit().putInt("expiry_year", status.getInt("expiry_year")).apply();
                                    prefs.edit().putInt("expiry_hour", status.getInt("expiry_hour")).apply();
                                    prefs.edit().putString("status_code", status.getString("status_code")).apply();
                                    prefs.edit().putInt("days_left", status.getInt("days_left")).apply();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Restarts the loop now that is_activated is true.
                                // startPeriodicCheck first removes any loop still pending.
                                startPeriodicCheck();

                                // The dialog closes after 1000 ms so the success text stays
                                // visible. The flag is reset here as well as in the dismiss
                                // listener.
                                new Handler().postDelayed(() -> {
                                    alertDialog.dismiss();
                                    isDialogShowing = false;
                                }, 1000);
                                Toast.makeText(this, "مرحباً بك في MEDIA HUB", Toast.LENGTH_SHORT).show();
                                break;
                            // Every non-success status only updates the status text, leaving the
                            // dialog open and the button enabled for another try.
                            case "expired":
                                tvStatus.setText("⏰ انتهت صلاحية الكود");
                                tvStatus.setTextColor(Color.parseColor("#FF5252"));
                                break;
                            case "blocked":
                                tvStatus.setText("🚫 هذا الكود محظور");
                                tvStatus.setTextColor(Color.parseColor("#FF5252"));
                                break;
                            case "limit_reached":
                                tvStatus.setText("📱 تم الوصول للحد الأقصى للأجهزة");
                                tvStatus.setTextColor(Color.parseColor("#FF5252"));
                                break;
                            case "invalid":
                                tvStatus.setText("❌ الكود غير صحيح");
                                tvStatus.setTextColor(Color.parseColor("#FF5252"));
                                break;
                            default:
                                tvStatus.setText("خطأ في التحقق");
                                tvStatus.setTextColor(Color.parseColor("#FF5252"));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Network or parse failures show the exception message in the dialog rather
                    // than closing it.
                    runOnUiThread(() -> {
                        btnConfirm.setEnabled(true);
                        tvStatus.setText("خطأ في الاتصال: " + e.getMessage());
                        tvStatus.setTextColor(Color.parseColor("#FF5252"));
                    });
                }
            }).start();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean isActivated = prefs.getBoolean("is_activated", false);
        if (!isActivated && !isDialogShowing) {
            // The dialog is posted 100 ms later on a new main-thread Handler. The flag is checked
            // before posting, and showActivationDialog checks it again when it runs.
            new Handler().postDelayed(() -> showActivationDialog(), 100);
        }
        // Restarts the loop only if one was created before. After onCreate the runnable exists, so
        // the first resume, if activated, restarts it with a fresh 3000 ms delay. After onPause
        // with activation cleared, the loop stays stopped until activation succeeds and calls
        // startPeriodicCheck.
        if (isActivated && periodicCheckRunnable != null) {
            startPeriodicCheck();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the status loop while the activity is not in the foreground; onResume restarts it
        // if activated.
        stopPeriodicCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPeriodicCheck();
        // Closes a loading dialog left open by fetchServersAndPlay when the activity goes away
        // mid-request.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Shows the spinner and hides the grid, then downloads the channel file on a new thread. The
     * grid is shown again only on success; on failure only the spinner is hidden.
     */
    private void loadChannelsData() {
        progressBar.setVisibility(View.VISIBLE);
        rvChannels.setVisibility(View.GONE);

        new Thread(() -> {
            try {
                String token = AppSecurity.getSecuredToken(this);
                String apiUrl = API_BASE + "?token=" + token + "&file=bein_channels.json";
                
                Connection.Response response = Jsoup.connect(apiUrl)
                        .userAgent("Mozilla/5.0")
                        .ignoreContentType(true)
                        .timeout(15000)
                        .execute();
                String jsonStr = response.body();

                // التحقق من استجابة الخطأ
                if (jsonStr.contains("\"status\":\"error\"") && jsonStr.contains("Invalid signature")) {
                    runOnUiThread(() -> {
                        Toast.makeText(ChannelsActivity.this, "تطبيق غير مصرح به - توقيع غير صحيح", Toast.LENGTH_LONG).show();
                        finish();
                    });
                    return;
                }

                Gson gson = new Gson();
                java.lang.reflect.Type typeToken = new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType();
                ArrayList<HashMap<String, Object>> all = gson.fromJson(jsonStr, typeToken);

                runOnUiThread(() -> {
                    // Cleared and refilled in place because ChannelAdapter holds this same list
                    // instance.
                    filtered_channels.clear();
                    for (HashMap<String, Object> channel : all) {
                        Object catId = channel.get("category_id");
                        if (catId != null && catId.toString().equals(selectedCategoryId)) {
                            filtered_channels.add(channel);
                        }
                    }

                    if (filtered_channels.isEmpty()) {
                        Toast.makeText(ChannelsActivity.this, "لا توجد قنوات في هذه الباقة", Toast.LENGTH_SHORT).show();
                    }

                    // The adapter is created once; later loads only notify it, since it already
                    // points at filtered_channels.
                    if (channelAdapter == null) {
                        channelAdapter = new ChannelAdapter(filtered_channels);
                        rvChannels.setAdapter(channelAdapter);
                    } else {
                        channelAdapter.notifyDataSetChanged();
                    }

                    progressBar.setVisibility(View.GONE);
                    rvChannels.setVisibility(View.VISIBLE);
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Falls back to a fixed message when the exception carries none, so the toast
                // never shows "null".
                final String errorMsg = e.getMessage() != null ? e.getMessage() : "خطأ غير معروف";
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(ChannelsActivity.this, "خطأ: " + errorMsg, Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Called from a cell's click listener on the main thread, where runOnUiThread runs the dialog
     * setup at once, before the background thread starts.
     */
    private void fetchServersAndPlay(String selectedChannelId, String channelName) {

        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View progressView = getLayoutInflater().inflate(R.layout.dialog_loading, null);
            builder.setView(progressView);
            builder.setCancelable(false);
            loadingDialog = builder.create();
            if (loadingDialog.getWindow() != null)
                loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            loadingDialog.show();
        });

        new Thread(() -> {
            try {
                String token = AppSecurity.getSecuredToken(this);
                String apiUrl = API_BASE + "?token=" + token + "&file=url.json";
                
                Connection.Response response = Jsoup.connect(apiUrl)
                        .userAgent("Mozilla/5.0")
                        .ignoreContentType(true)
                        .timeout(15000)
                        .execute();
                String jsonStr = response.body();

                // التحقق من استجابة الخطأ
                if (jsonStr.contains("\"status\":\"error\"") && jsonStr.contains("Invalid signature")) {
                    runOnUiThread(() -> {
                        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
                        Toast.makeText(ChannelsActivity.this, "تطبيق غير مصرح به", Toast.LENGTH_LONG).show();
                    });
                    return;
                }

                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType();
                // Parses the whole server table each call. Only the first entry whose channel_id
                // string equals selectedChannelId is used, and the loop breaks there.
                ArrayList<HashMap<String, Object>> allServers = gson.fromJson(jsonStr, type);

                ArrayList<HashMap<String, String>> selectedServers = null;
                for (HashMap<String, Object> item : allServers) {
                    Object idObj = item.get("channel_id");
                    if (idObj != null && idObj.toString().equals(selectedChannelId)) {
                        Object serverObj = item.get("servers");
                        // If servers is not a list, selectedServers stays null. Entries that are
                        // not maps are skipped, so the result may be an empty list.
                        if (serverObj instanceof List) {
                            List<?> rawList = (List<?>) serverObj;
                            selectedServers = new ArrayList<>();
                            for (Object entry : rawList) {
                                if (entry instanceof Map) {
                                    Map<?, ?> rawMap = (Map<?, ?>) entry;
                                    HashMap<String, String> singleServerMap = new HashMap<>();
                                    for (Map.Entry<?, ?> e : rawMap.entrySet()) {
                                        // Keys and values are stringified into plain String maps
                                        // for the intent extra. For example, a numeric port 8080
                                        // parsed by Gson becomes the string "8080.0".
                                        singleServerMap.put(e.getKey().toString(), e.getValue().toString());
                                    }
                                    selectedServers.add(singleServerMap);
                                }
                            }
                        }
                        break;
                    }
                }

                final ArrayList<HashMap<String, String>> finalServers = selectedServers;

                ArrayList<HashMap<String, String>> sidebarList = new ArrayList<>();
                for (HashMap<String, Object> ch : filtered_channels) {
                    HashMap<String, String> sideChannel = new HashMap<>();
                    // Each sidebar row takes its id from channel_id, else id, else an empty
                    // string. Name and logo get defaults, so every row has all three keys.
                    sideChannel.put("id", ch.get("channel_id") != null ? ch.get("channel_id").toString() : (ch.get("id") != null ? ch.get("id").toString() : ""));
                    sideChannel.put("name", ch.get("name") != null ? ch.get("name").toString() : "---");
                    sideChannel.put("logo", ch.get("logo") != null ? ch.get("logo").toString() : "");
                    sidebarList.add(sideChannel);
                }

                runOnUiThread(() -> {
                    if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
                    // The player starts only when at least one server was found; a null or empty
                    // list shows an unavailable toast instead.
                    if (finalServers != null && !finalServers.isEmpty()) {
                        Intent intent = new Intent(ChannelsActivity.this, PlayerActivity.class);
                        // ArrayList and HashMap are Serializable, so the server and sidebar lists
                        // travel as Serializable extras.
                        intent.putExtra("SERVERS", finalServers);
                        intent.putExtra("channel_name", channelName);
                        intent.putExtra("channel_sidebar_list", sidebarList);
                        intent.putExtra("current_channel_id", selectedChannelId);
                        intent.putExtra("sidebar_title", baqatName);
                        startActivity(intent);
                    } else {
                        Toast.makeText(ChannelsActivity.this, "عذراً، البث غير متوفر حالياً", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
                    Toast.makeText(ChannelsActivity.this, "خطأ في جلب السيرفرات", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VH> {
        /**
         * The same list instance as filtered_channels, so notifyDataSetChanged after a refill
         * shows the new contents.
         */
        ArrayList<HashMap<String, Object>> data;

        ChannelAdapter(ArrayList<HashMap<String, Object>> list) {
            this.data = list;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ChannelsActivity.this)
                    .inflate(R.layout.channel_item, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            HashMap<String, Object> item = data.get(position);
            holder.name.setText(item.get("name") != null ? item.get("name").toString() : "---");
            Object logoObj = item.get("logo");
            // The logo is loaded only when the item has a logo value; the name falls back to a
            // placeholder when absent.
            if (logoObj != null) Glide.with(ChannelsActivity.this).load(logoObj.toString()).into(holder.logo);

            // Cells take focus for key or remote navigation, but touch does not give them focus,
            // so a single tap fires the click listener.
            holder.itemView.setFocusable(true);
            holder.itemView.setFocusableInTouchMode(false);
            holder.itemView.setClickable(true);

            holder.itemView.setOnClickListener(v -> {
                String selectChannelId = null;
                // The channel id is looked up as channel_id, then id, then stream_id. A numeric id
                // 7 becomes "7.0", which matches a server entry whose channel_id is also the
                // number 7, since both are stringified the same way.
                if (item.containsKey("channel_id")) selectChannelId = item.get("channel_id").toString();
                else if (item.containsKey("id")) selectChannelId = item.get("id").toString();
                else if (item.containsKey("stream_id")) selectChannelId = item.get("stream_id").toString();
                if (selectChannelId != null && !selectChannelId.isEmpty()) {
                    String finalName = item.get("name") != null ? item.get("name").toString() : "قناة";
                    fetchServersAndPlay(selectChannelId, finalName);
                } else {
                    Toast.makeText(ChannelsActivity.this, "معرف القناة غير موجود", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Caches the name and logo views once per inflated cell so binding does not repeat
         * findViewById.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView name;
            ImageView logo;

            VH(@NonNull View v) {
                super(v);
                name = v.findViewById(R.id.txt_channel_name);
                logo = v.findViewById(R.id.img_channel_logo);
            }
        }
    }
}
