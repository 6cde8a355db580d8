/*
 * Launcher screen that opens the IPTV, live and matches screens from three fixed buttons, and adds
 * one button per channel package fetched from the content service. Package loading runs on a
 * worker thread and hands its views back through runOnUiThread. The SecurityManager check is
 * started in onCreate and stopped in onDestroy, so the two calls stay paired with the activity's
 * life.
 */
package com.daldanor.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;

/**
 * Launcher: IPTV, live channels, today's matches and one entry per channel package. Runs the
 * SecurityManager check while it is open.
 */
public class MainActivity extends Activity {

    /**
     * Same endpoint as PlayerActivity: the file parameter picks the JSON document and the token
     * parameter carries the signing-certificate hash.
     */
    private final String API_BASE = "https://media-portal.example/api/get_data.php";
    private SecurityManager securityManager;
    private LinearLayout entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        entries = findViewById(R.id.packages_container);
        findViewById(R.id.btn_iptv).setOnClickListener(v -> startActivity(new Intent(this, IptvActivity.class)));
        findViewById(R.id.btn_live).setOnClickListener(v -> startActivity(new Intent(this, FunActivity.class)));
        findViewById(R.id.btn_matches).setOnClickListener(v -> startActivity(new Intent(this, MatchesActivity.class)));

        securityManager = new SecurityManager(this);
        // Each create makes its own manager, and onDestroy stops that same instance.
        securityManager.startPeriodicCheck(null);

        loadPackages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        securityManager.stopPeriodicCheck();
    }

    private void loadPackages() {
        new Thread(() -> {
            try {
                // Network I/O is not allowed on the main thread, hence the worker thread; Jsoup
                // waits up to 15000 ms before the call fails into the catch.
                String response = Jsoup.connect(API_BASE + "?token=" + AppSecurity.getSecuredToken(this) + "&file=bein_categories.json")
                        .userAgent("Mozilla/5.0").ignoreContentType(true).timeout(15000)
                        .execute().body();

                // The launcher closes only when the body holds both the error status and the
                // signature refusal. Any other error object fails the list parse below, and the
                // catch then only shows the failure toast.
                if (response.contains("\"status\":\"error\"") && response.contains("Invalid signature")) {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "تطبيق غير مصرح به", Toast.LENGTH_LONG).show();
                        finish();
                    });
                    return;
                }

                // Gson reads untyped JSON numbers as Double, so a numeric category_id of 3 becomes
                // "3.0" after String.valueOf, and a missing key becomes "null".
                ArrayList<HashMap<String, Object>> packages = new Gson().fromJson(response,
                        new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());

                runOnUiThread(() -> {
                    for (HashMap<String, Object> item : packages) {
                        String name = String.valueOf(item.get("name"));
                        String categoryId = String.valueOf(item.get("category_id"));
                        Button entry = new Button(this);
                        entry.setText(name);
                        entry.setOnClickListener(v -> startActivity(new Intent(this, ChannelsActivity.class)
                                .putExtra("baqatName", name).putExtra("categoryId", categoryId)));
                        entries.addView(entry);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, "فشل في تحميل الباقات", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
