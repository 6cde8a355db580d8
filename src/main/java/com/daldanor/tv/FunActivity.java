/*
 * Shows a grid of live channels from a server the user picks, and opens a player when a channel is
 * tapped, while a remote activation code gates use of the screen. onCreate wires the views, starts
 * the periodic status check and calls loadServersAndShowDialog. That method fetches the server
 * list in the background and shows a picker. Picking a server stores its link, then getIptvConfig,
 * parseLoginData and fetchLiveChannels fill channelsList and filteredList, which ChannelAdapter
 * renders and performSearch filters. Network work runs off the main thread and hands results back
 * through runOnUiThread; onResume shows the activation dialog whenever the stored activation flag
 * is false.
 */
package com.daldanor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class FunActivity extends Activity {

    /**
     * Preferences file "app_prefs" holds the activation state (is_activated, code_key, status and
     * expiry values) and the chosen server's link and name; clearing it in checkCodeStatus wipes
     * all of these together.
     */
    private SharedPreferences prefs;
    private final String API_BASE = "https://api.service.example/api/get_data.php";
    private final String API_CHECK = "https://api.service.example/api/check_code.php";
    private RecyclerView rvChannels;
    private ProgressBar progressBar;
    private TextView tvNoResults;
    private String xtreamHost, xtreamUser, xtreamPass;
    /**
     * Full channel list from the last successful fetch; each map has the keys name, logo and
     * stream_id. It is only replaced on the UI thread, where performSearch reads it.
     */
    private ArrayList<HashMap<String, String>> channelsList = new ArrayList<>();
    /**
     * The adapter keeps this exact list object, so it is always changed in place with clear and
     * addAll and never reassigned; reassigning it would leave the grid showing the old list.
     */
    private ArrayList<HashMap<String, String>> filteredList = new ArrayList<>();
    private ChannelAdapter channelAdapter;
    private View toolbarNormal;
    private View toolbarSearch;
    private EditText etSearch;
    private TextView btnCancelSearch;
    /**
     * Guards against stacking activation dialogs. showActivationDialog sets it and the dialog's
     * dismiss listener resets it.
     */
    private boolean isDialogShowing = false;
    /**
     * Created while the activity is built on the main thread, so the status-check runnable also
     * runs on the main thread.
     */
    private Handler periodicCheckHandler = new Handler();
    private Runnable periodicCheckRunnable;
    /**
     * Milliseconds between two status checks.
     */
    private static final long CHECK_INTERVAL = 3000;
    private AlertDialog loadingDialog;
    /**
     * Replaced wholesale by the Gson result of each server-list fetch; it can be null, which the
     * UI callback tests for.
     */
    private ArrayList<ServerItem> serversList = new ArrayList<>();
    /**
     * An empty value means no server has been chosen yet. The picker's cancel and dismiss paths
     * then close the activity instead of leaving an empty grid.
     */
    private String selectedServerLink = "";
    private boolean isFirstLoad = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fun);

        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);

        rvChannels = findViewById(R.id.rv_channels);
        progressBar = findViewById(R.id.progress_bar);
        tvNoResults = findViewById(R.id.tv_no_results);
        toolbarNormal = findViewById(R.id.toolbar_fun);
        toolbarSearch = findViewById(R.id.toolbar_search);
        etSearch = findViewById(R.id.et_search);
        btnCancelSearch = findViewById(R.id.btn_cancel_search);
        
        // Three columns; the grid is forced left-to-right so the column order and D-pad left/right
        // movement stay the same under a right-to-left locale.
        int spanCount = 3;
        rvChannels.setLayoutManager(new GridLayoutManager(this, spanCount));
        rvChannels.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        ImageView btnBack = findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }
        
        ImageView btnSwap = findViewById(R.id.btn_swap);
        if (btnSwap != null) {
            btnSwap.setOnClickListener(v -> loadServersAndShowDialog());
        }
        
        ImageView btnSearch = findViewById(R.id.btn_search);
        if (btnSearch != null) {
            btnSearch.setOnClickListener(v -> showSearchBar());
        }
        
        btnCancelSearch.setOnClickListener(v -> hideSearchBar());
        
        // Filters on every keystroke, so the grid tracks the field as the user types.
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
        
        // The IME search key re-runs the same filter; returning true consumes the action so the
        // keyboard does not treat it further.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(etSearch.getText().toString());
                return true;
            }
            return false;
        });

        // The adapter is bound to filteredList, not channelsList, so search results and fresh
        // loads show up through notifyDataSetChanged alone.
        channelAdapter = new ChannelAdapter(filteredList);
        rvChannels.setAdapter(channelAdapter);
        
        setupToolbarNavigation();

        // The first check runs only after one full interval; each check still does nothing unless
        // the activation flag is set.
        startPeriodicCheck();
        
        // The server picker opens on every creation; the activation dialog comes separately from
        // onResume.
        loadServersAndShowDialog();
    }
    
    /**
     * Runs on a plain thread because the Jsoup execute call blocks. The body is expected to be a
     * JSON array of objects with server_link and name. Any failure (timeout after 15 s, network
     * error, or a body that is not an array) is caught and ends in a toast, and the activity stays
     * open with an empty grid.
     */
    private void loadServersAndShowDialog() {
        new Thread(() -> {
            try {
                String token = AppSecurity.getSecuredToken(this);
                String url = API_BASE + "?token=" + token + "&file=lptv.json";
                
                Connection.Response doc = Jsoup.connect(url)
                        .userAgent("Mozilla/5.0")
                        .ignoreContentType(true)
                        .timeout(15000)
                        .execute();
                
                String response = doc.body();
                
                // The server rejects builds whose token signature does not match
                if (response.contains("\"status\":\"error\"") && response.contains("Invalid signature")) {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "تطبيق غير مصرح به", Toast.LENGTH_LONG).show();
                        finish();
                    });
                    return;
                }
                
                Gson gson = new Gson();
                // The TypeToken keeps the generic element type, so Gson builds ServerItem objects
                // by matching the JSON keys to the field names server_link and name.
                serversList = gson.fromJson(response, new TypeToken<ArrayList<ServerItem>>(){}.getType());
                
                runOnUiThread(() -> {
                    if (serversList != null && !serversList.isEmpty()) {
                        showServerSelectionDialog();
                    } else {
                        Toast.makeText(this, "لا توجد سيرفرات متاحة", Toast.LENGTH_SHORT).show();
                    }
                });
                
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, "فشل في تحميل السيرفرات", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
    
    /**
     * Shows the server list in a dialog that back and outside taps cannot close, so it ends only
     * through a selection or Cancel. All three exit paths share one rule: if no server was ever
     * chosen, the activity finishes. If a server was chosen earlier, for example when the swap
     * button reopens the picker, the current channels remain.
     */
    private void showServerSelectionDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_select_server, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        RecyclerView rvServers = dialogView.findViewById(R.id.rv_servers);
        TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        TextView tvTitleServer = dialogView.findViewById(R.id.tv_title_server);
        TextView tvDescServer = dialogView.findViewById(R.id.tv_desc_server);
        
        // Focusable but not in touch mode, so a TV remote's D-pad can land on these views while
        // touch input does not leave focus highlights behind.
        if (tvTitleServer != null) {
            tvTitleServer.setFocusable(true);
            tvTitleServer.setFocusableInTouchMode(false);
        }
        
        if (tvDescServer != null) {
            tvDescServer.setFocusable(true);
            tvDescServer.setFocusableInTouchMode(false);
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
        
        rvServers.setLayoutManager(new LinearLayoutManager(this));
        ServerAdapter adapter = new ServerAdapter(serversList, new OnServerSelectedListener() {
            @Override
            public void onServerSelected(ServerItem item) {
                // The link is stored before dismiss is called, because dismissing fires the
                // listener below, which would finish the activity while the link was still empty.
                selectedServerLink = item.server_link;
                prefs.edit().putString("selected_server_link", item.server_link).apply();
                prefs.edit().putString("selected_server_name", item.name).apply();
                isFirstLoad = false;
                dialog.dismiss();
                getIptvConfig();
            }
        });
        rvServers.setAdapter(adapter);
        
        tvCancel.setOnClickListener(v -> {
            dialog.dismiss();
            if (selectedServerLink.isEmpty()) {
                finish();
            }
        });

        // Remotes send DPAD_CENTER or ENTER rather than a click. Acting only on ACTION_DOWN keeps
        // the matching key-up from triggering a second dismiss.
        tvCancel.setOnKeyListener((v, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
                dialog.dismiss();
                if (selectedServerLink.isEmpty()) {
                    finish();
                }
                return true;
            }
            return false;
        });
        
        // Covers every way the dialog can close, so an unchosen server always ends the activity.
        dialog.setOnDismissListener(dialogInterface -> {
            if (selectedServerLink.isEmpty()) {
                finish();
            }
        });
        
        dialog.show();
        
        // The 100 ms delay lets the dialog lay out first, so remote focus starts at the title at
        // the top of the dialog rather than on an arbitrary view.
        new Handler().postDelayed(() -> {
            if (tvTitleServer != null) {
                tvTitleServer.requestFocus();
            }
        }, 100);
    }
    
    /**
     * Sets an explicit D-pad focus chain across the toolbar (back, swap, search) with down leading
     * into the grid, and moves left from the search bar's cancel button to the search field.
     */
    private void setupToolbarNavigation() {
        ImageView btnBack = findViewById(R.id.btn_back);
        ImageView btnSwap = findViewById(R.id.btn_swap);
        ImageView btnSearch = findViewById(R.id.btn_search);
        TextView btnCancel = findViewById(R.id.btn_cancel_search);
        
        if(btnBack != null) {
            btnBack.setNextFocusRightId(R.id.btn_swap);
            btnBack.setNextFocusDownId(R.id.rv_channels);
        }
        
        if(btnSwap != null) {
            btnSwap.setNextFocusLeftId(R.id.btn_back);
            btnSwap.setNextFocusRightId(R.id.btn_search);
            btnSwap.setNextFocusDownId(R.id.rv_channels);
        }
        
        if(btnSearch != null) {
            btnSearch.setNextFocusLeftId(R.id.btn_swap);
            btnSearch.setNextFocusDownId(R.id.rv_channels);
        }
        
        if(btnCancel != null) {
            btnCancel.setNextFocusLeftId(R.id.et_search);
        }
    }
    
    /**
     * Any earlier runnable is removed first, so repeated calls from onResume and from activation
     * never leave two loops running at double the rate. The runnable reposts itself every 3000 ms
     * whether or not the device is activated. It calls checkCodeStatus only while is_activated is
     * true, so an unactivated app just keeps ticking idle.
     */
    private void startPeriodicCheck() {
        stopPeriodicCheck();
        periodicCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (prefs.getBoolean("is_activated", false)) {
                    checkCodeStatus();
                }
                periodicCheckHandler.postDelayed(periodicCheckRunnable, CHECK_INTERVAL);
            }
        };
        periodicCheckHandler.postDelayed(periodicCheckRunnable, CHECK_INTERVAL);
    }
    
    /**
     * Returns at once when no code is stored or when the stored value equals the fixed sentinel
     * text.
     */
    private void checkCodeStatus() {
        String code = prefs.getString("code_key", "");
        if (code.isEmpty() || code.equals("غير متوفر")) return;
        
        // A missing status key or any network error is swallowed here, so a failed check leaves
        // the stored state as it was and the next tick simply tries again.
        new Thread(() -> {
            try {
                String token = AppSecurity.getSecuredToken(this);
                String url = API_CHECK + "?token=" + token + "&code=" + code;
                Connection.Response doc = Jsoup.connect(url)
                        .userAgent("Mozilla/5.0")
                        .ignoreContentType(true)
                        .timeout(5000)
                        .execute();
                
                String response = doc.body();
                JSONObject jsonResponse = new JSONObject(response);
                String status = jsonResponse.getString("status");

                runOnUiThread(() -> {
                    // A blocked or expired code clears every preference, including is_activated
                    // and the chosen server. It also stops the loop and asks for a new code; the
                    // loop restarts only after a successful activation.
                    if ("blocked".equals(status) || "expired".equals(status)) {
                        prefs.edit().clear().apply();
                        stopPeriodicCheck();
                        if (!isDialogShowing) {
                            showActivationDialog();
                        }
                        Toast.makeText(FunActivity.this,
                                "blocked".equals(status) ? "تم حظر الكود" : "انتهت صلاحية الكود",
                                Toast.LENGTH_LONG).show();
                    } else {
                        // For other statuses the stored fields are refreshed with defaults for
                        // missing keys, for example used_devices becomes 0 when the server omits
                        // it.
                        prefs.edit().putString("status_code",
                                jsonResponse.optString("status_code", "غير معروف")).apply();
                        prefs.edit().putInt("used_devices",
                                jsonResponse.optInt("used_devices", 0)).apply();
                        prefs.edit().putInt("max_devices",
                                jsonResponse.optInt("max_devices", 0)).apply();
                    }
                });
            } catch (Exception e) {
            }
        }).start();
    }
    
    /**
     * Only removes the pending callback; the runnable object is kept, so onResume's non-null test
     * can still restart the loop.
     */
    private void stopPeriodicCheck() {
        if (periodicCheckRunnable != null) {
            periodicCheckHandler.removeCallbacks(periodicCheckRunnable);
        }
    }
    
    /**
     * Builds a non-cancelable activation dialog. Confirm sends the trimmed, upper-cased code with
     * the device's ANDROID_ID to the check endpoint, and on success stores the activation data and
     * restarts the status loop.
     */
    private void showActivationDialog() {
        if (isDialogShowing) return;
        isDialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_activation, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        dialog.setOnDismissListener(dialogInterface -> isDialogShowing = false);
        dialog.show();
        
        EditText codeInput = dialogView.findViewById(R.id.et_activation_code);
        ImageView btnPaste = dialogView.findViewById(R.id.btn_paste);
        TextView tvGetCode = dialogView.findViewById(R.id.tv_get_code);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        TextView tvDialogStatus = dialogView.findViewById(R.id.tv_dialog_status);
        
        // Pastes only the first item of the primary clip.
        btnPaste.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                codeInput.setText(clipboard.getPrimaryClip().getItemAt(0).getText());
            }
        });

        tvGetCode.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel")));
        });

        btnConfirm.setOnClickListener(v -> {
            // Normalised before sending, for example " ab12 " becomes "AB12"; an empty result
            // shows an inline prompt and sends nothing.
            String code = codeInput.getText().toString().trim().toUpperCase();
            if (code.isEmpty()) {
                tvDialogStatus.setText("الرجاء إدخال الكود");
                tvDialogStatus.setVisibility(View.VISIBLE);
                return;
            }
            
            tvDialogStatus.setText("جارِ التحقق...");
            tvDialogStatus.setTextColor(Color.parseColor("#FFD700"));
            tvDialogStatus.setVisibility(View.VISIBLE);
            // The button is disabled during the request so repeated taps cannot start several
            // checks; every result path below turns it back on.
            btnConfirm.setEnabled(false);
            
            new Thread(() -> {
                try {
                    String deviceId = android.provider.Settings.Secure.getString(
                            getContentResolver(), 
                            android.provider.Settings.Secure.ANDROID_ID);
                    String token = AppSecurity.getSecuredToken(this);
                    String url = API_CHECK + "?token=" + token + "&code=" + URLEncoder.encode(code, "UTF-8") + "&device_id=" + deviceId;
                    
                    Connection.Response doc = Jsoup.connect(url)
                            .userAgent("Mozilla/5.0")
                            .ignoreContentType(true)
                            .ignoreHttpErrors(true)
                            .timeout(15000)
                            .execute();
                    
                    String response = doc.body();
                    JSONObject jsonResponse = new JSONObject(response);
                    String status = jsonResponse.getString("status");
                    
                    runOnUiThread(() -> {
                        btnConfirm.setEnabled(true);
                        
                        if ("success".equals(status)) {
                            tvDialogStatus.setText("✅ تم التفعيل بنجاح!");
                            tvDialogStatus.setTextColor(Color.parseColor("#4CAF50"));
                            
                            // Set before the detail fields on purpose: if any field is missing,
                            // getString or getInt throws, and the empty catch skips the fields
                            // after it. The device stays activated with only the fields stored up
                            // to that point.
                            prefs.edit().putBoolean("is_activated", true).apply();
                            
                            try {
                                prefs.edit().putString("code_key", jsonResponse.getString("code")).apply();
                                prefs.edit().putInt("used_devices", jsonResponse.getInt("used_devices")).apply();
                                prefs.edit().putInt("max_devices", jsonResponse.getInt("max_devices")).apply();
                                prefs.edit().putInt("expiry_day", jsonResponse.getInt("expiry_day")).apply();
                                prefs.edit().putInt("expiry_month", jsonResponse.getInt("expiry_month")).apply();
                                prefs.edit().putInt("expiry_year", jsonResponse.getInt("expiry_year")).apply();
                                prefs.edit().putInt("expiry_hour", jsonResponse.getInt("expiry_hour")).apply();
                                prefs.edit().putString("status_code", jsonResponse.getString("status_code")).apply();
                                prefs.edit().putInt("days_left", jsonResponse.getInt("days_left")).apply();
                            } catch (Exception e) {}
                            
                            // Restarts the status loop, which a blocked or expired result or
                            // onPause may have stopped.
                            startPeriodicCheck();
                            
                            // The dialog stays open for one second so the success message can be
                            // read before it closes.
                            new Handler().postDelayed(() -> {
                                dialog.dismiss();
                                isDialogShowing = false;
                            }, 1000);
                            
                            Toast.makeText(FunActivity.this, "مرحباً بك في StreamBox", Toast.LENGTH_SHORT).show();
                        } else {
                            // Maps each known rejection status to its own message; any other
                            // status, such as a missing or new value, falls through to a generic
                            // verification error.
                            String errorMessage = "invalid".equals(status) ? "❌ الكود غير صحيح" :
                                    "blocked".equals(status) ? "🚫 هذا الكود محظور" :
                                            "expired".equals(status) ? "⏰ انتهت صلاحية الكود" :
                                                    "limit_reached".equals(status) ? "📱 تم الوصول للحد الأقصى للأجهزة" : "خطأ في التحقق";
                            tvDialogStatus.setText(errorMessage);
                            tvDialogStatus.setTextColor(Color.parseColor("#FF5252"));
                            tvDialogStatus.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Exception e) {
                    // Reached on network failure or a body that is not a JSON object with a
                    // status; the exception message is shown inline in the dialog.
                    runOnUiThread(() -> {
                        btnConfirm.setEnabled(true);
                        tvDialogStatus.setText("خطأ في الاتصال: " + e.getMessage());
                        tvDialogStatus.setTextColor(Color.parseColor("#FF5252"));
                        tvDialogStatus.setVisibility(View.VISIBLE);
                    });
                }
            }).start();
        });
    }

    @Override
    protected void onResume() {
        // The 100 ms delay posts the dialog after the window is ready. The loop restarts only when
        // activated, because onPause always stops it; the non-null test skips the restart if the
        // runnable was never created.
        super.onResume();
        boolean isActivated = prefs.getBoolean("is_activated", false);
        if (!isActivated && !isDialogShowing) {
            new Handler().postDelayed(() -> showActivationDialog(), 100);
        }
        
        if (isActivated && periodicCheckRunnable != null) {
            startPeriodicCheck();
        }
    }
    
    @Override
    protected void onPause() {
        // Stopping here means no status requests are made while the screen is not in the
        // foreground.
        super.onPause();
        stopPeriodicCheck();
    }
    
    @Override
    protected void onDestroy() {
        // A loading dialog still showing when the activity dies is dismissed, so its window is not
        // left attached to a destroyed activity.
        super.onDestroy();
        stopPeriodicCheck();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back first closes an open search bar and restores the full list; only a second press
        // leaves the screen.
        if (toolbarSearch != null && toolbarSearch.getVisibility() == View.VISIBLE) {
            hideSearchBar();
        } else {
            super.onBackPressed();
        }
    }
    
    private void showSearchBar() {
        toolbarNormal.setVisibility(View.GONE);
        toolbarSearch.setVisibility(View.VISIBLE);
        etSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    
    /**
     * Clearing the text fires the TextWatcher, which already runs performSearch with an empty
     * query. The explicit refill below gives the same full list regardless of that callback.
     */
    private void hideSearchBar() {
        toolbarNormal.setVisibility(View.VISIBLE);
        toolbarSearch.setVisibility(View.GONE);
        etSearch.setText("");
        
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
        
        filteredList.clear();
        filteredList.addAll(channelsList);
        channelAdapter.notifyDataSetChanged();
        tvNoResults.setVisibility(View.GONE);
    }

    /**
     * The match is a case-insensitive substring test on the channel name: the query "BeIN" becomes
     * "bein" and matches "beIN Sports 1". A blank query restores every channel and hides the
     * no-results label. It relies on every map having a name key, which fetchLiveChannels always
     * puts.
     */
    private void performSearch(String query) {
        filteredList.clear();
        if (query.trim().isEmpty()) {
            filteredList.addAll(channelsList);
            tvNoResults.setVisibility(View.GONE);
        } else {
            String searchQuery = query.toLowerCase().trim();
            for (HashMap<String, String> item : channelsList) {
                if (item.get("name").toLowerCase().contains(searchQuery)) {
                    filteredList.add(item);
                }
            }
            tvNoResults.setVisibility(filteredList.isEmpty() ? View.VISIBLE : View.GONE);
        }
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the spinner and hides the grid before loading. runOnUiThread runs at once when called
     * from the picker's click on the UI thread.
     */
    private void getIptvConfig() {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            rvChannels.setVisibility(View.GONE);
        });

        if (selectedServerLink != null && !selectedServerLink.isEmpty()) {
            parseLoginData(selectedServerLink);
        } else {
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(this, "لم يتم اختيار سيرفر", Toast.LENGTH_SHORT).show();
            });
        }
    }

    private void parseLoginData(String link) {
        Uri uri = Uri.parse(link);
        xtreamHost = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        // Encoded because they go straight into the request and stream links.
        xtreamUser = Uri.encode(uri.getQueryParameter("username"));
        xtreamPass = Uri.encode(uri.getQueryParameter("password"));
        fetchLiveChannels();
    }

    /**
     * OkHttp runs the call on its own thread, so every view change in the callbacks goes through
     * runOnUiThread. The call asks the player API for live streams and expects a JSON array of
     * stream objects in return.
     */
    private void fetchLiveChannels() {
        String apiUrl = xtreamHost + "/player_api.php?username=" + xtreamUser
                + "&password=" + xtreamPass + "&action=get_live_streams";

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(apiUrl).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(FunActivity.this, "فشل في تحميل القنوات", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // string() reads the whole body and closes it, so only the non-success
                        // branch needs an explicit close.
                        String jsonResponse = response.body().string();
                        JSONArray jsonArray = new JSONArray(jsonResponse);
                        // Filled here and swapped into channelsList on the UI thread, where the
                        // search reads it.
                        ArrayList<HashMap<String, String>> loaded = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("name", obj.optString("name", "Unknown"));
                            map.put("logo", obj.optString("stream_icon", ""));
                            // Providers name the stream id differently; try the known keys in turn
                            String finalId = obj.optString("stream_id", "");
                            if (finalId.isEmpty()) finalId = obj.optString("id", "");
                            if (finalId.isEmpty()) finalId = obj.optString("channel_id", "");
                            map.put("stream_id", finalId);
                            loaded.add(map);
                        }

                        // Both lists are refilled together, so a new load also drops any active
                        // search filter from the grid.
                        runOnUiThread(() -> {
                            channelsList.clear();
                            channelsList.addAll(loaded);
                            filteredList.clear();
                            filteredList.addAll(channelsList);
                            channelAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            rvChannels.setVisibility(View.VISIBLE);
                        });

                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(FunActivity.this, "خطأ في تحميل البيانات", Toast.LENGTH_SHORT).show();
                        });
                    }
                } else {
                    response.close();
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(FunActivity.this, "خطأ في السيرفر", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }
    
    /**
     * When called from a click on the UI thread, runOnUiThread runs at once, so the dialog exists
     * before the background thread posts hideLoadingDialog. Each call replaces the stored dialog
     * reference.
     */
    private void showLoadingDialog() {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_loading, null);
            builder.setView(dialogView);
            builder.setCancelable(false);
            loadingDialog = builder.create();
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            loadingDialog.show();
        });
    }
    
    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Renders channel maps from the list it was given, which is filteredList, as grid cells with a
     * logo and name; a click opens the player for that channel.
     */
    private class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VH> {
        ArrayList<HashMap<String, String>> data;

        ChannelAdapter(ArrayList<HashMap<String, String>> data) {
            this.data = data;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_iptv_channel, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            HashMap<String, String> item = data.get(position);
            holder.name.setText(item.get("name"));
            holder.itemView.setFocusable(true);
            holder.itemView.setFocusableInTouchMode(false);
            holder.itemView.setClickable(true);
            
            String logoUrl = item.get("logo");
            // The placeholder drawable is looked up by name at runtime; a result of 0 means it
            // does not exist, and the platform gallery icon is used instead.
            int placeholderId = getResources().getIdentifier("logo_poster", "drawable", getPackageName());
            if (placeholderId == 0) placeholderId = android.R.drawable.ic_menu_gallery;

            // A failed logo load falls back to the same placeholder; an empty logo URL loads the
            // placeholder directly, replacing any image left from a recycled cell.
            if (logoUrl != null && !logoUrl.isEmpty()) {
                Glide.with(FunActivity.this)
                        .load(logoUrl)
                        .placeholder(placeholderId)
                        .error(placeholderId)
                        .into(holder.logo);
            } else {
                Glide.with(FunActivity.this).load(placeholderId).into(holder.logo);
            }

            holder.itemView.setOnClickListener(v -> {
                String streamId = item.get("stream_id");
                if (streamId != null && !streamId.isEmpty()) {
                    showLoadingDialog();
                    
                    new Thread(() -> {
                        String directVideoUrl = xtreamHost + "/live/" + xtreamUser + "/" + xtreamPass + "/" + streamId + ".ts";
                        ArrayList<HashMap<String, String>> list = new ArrayList<>();
                        HashMap<String, String> map = new HashMap<>();
                        map.put("name", item.get("name"));
                        map.put("url", directVideoUrl);
                        list.add(map);
                        
                        runOnUiThread(() -> {
                            hideLoadingDialog();
                            Intent intent = new Intent(FunActivity.this, PlayerActivity.class);
                            // The player receives a one-entry SERVERS list with the name and URL,
                            // plus the same URL and name as separate extras.
                            intent.putExtra("SERVERS", new ArrayList<>(list));
                            intent.putExtra("stream_url", directVideoUrl);
                            intent.putExtra("channel_name", item.get("name"));
                            startActivity(intent);
                        });
                    }).start();
                } else {
                    Toast.makeText(FunActivity.this, "معرف القناة غير موجود", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class VH extends RecyclerView.ViewHolder {
            TextView name;
            ImageView logo;

            VH(@NonNull View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.txt_channel_name);
                logo = itemView.findViewById(R.id.img_channel_logo);
            }
        }
    }
    
    /**
     * Filled by Gson, which matches these field names to the keys in the server-list JSON.
     */
    private class ServerItem {
        String server_link;
        String name;
    }
    
    private interface OnServerSelectedListener {
        void onServerSelected(ServerItem item);
    }
    
    /**
     * Lists the servers by name and passes the clicked item to the listener, which stores the link
     * and starts loading its channels.
     */
    private class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ViewHolder> {
        List<ServerItem> items;
        OnServerSelectedListener listener;
        
        ServerAdapter(List<ServerItem> items, OnServerSelectedListener listener) {
            this.items = items;
            this.listener = listener;
        }
        
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_server, parent, false);
            return new ViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ServerItem item = items.get(position);
            holder.name.setText(item.name);
            holder.itemView.setFocusable(true);
            holder.itemView.setFocusableInTouchMode(false);
            holder.itemView.setClickable(true);
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onServerSelected(item);
                }
            });
        }
        
        @Override
        public int getItemCount() {
            return items.size();
        }
        
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            
            ViewHolder(@NonNull View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.tv_server_name);
            }
        }
    }
}
