/*
 * Checks the favorites screen and the status poll that reacts to an expired activation code. The
 * first test fills two servers' favorites through FavoritesManager and expects the screen to list
 * only the selected server's items, each once. The second test sets the licence service's refusal
 * to expired and expects the saved activation to be cleared.
 */
package com.daldanor.tv;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTestBase {

    @Test
    public void favoritesShowThisServersItemsNewestFirstAndOpenTheirDetail() {
        prefs.edit().putString("selected_server_link", SERVER_1).apply();
        FavoritesActivity empty = launch(FavoritesActivity.class);
        // With nothing saved yet, the empty-state text is visible.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_empty).getVisibility());

        FavoritesManager server1 = new FavoritesManager(context, SERVER_1);
        server1.addFavorite(new FavoritesManager.FavoriteItem("1001", "The Long Road", "", "movie", null));
        server1.addFavorite(new FavoritesManager.FavoriteItem("2001", "Desert Tales", "", "series", "2001"));
        // 1001 is added a second time after 2001, and the expected order puts it first, shown
        // once: re-adding moves an item to the front instead of duplicating it.
        server1.addFavorite(new FavoritesManager.FavoriteItem("1001", "The Long Road", "", "movie", null));
        // SERVER_2's favorite must not appear while SERVER_1 is selected.
        new FavoritesManager(context, SERVER_2).addFavorite(new FavoritesManager.FavoriteItem("1002", "Night Drive", "", "movie", null));

        FavoritesActivity favorites = launch(FavoritesActivity.class);
        RecyclerView rv = favorites.findViewById(R.id.rv_favorites);
        assertEquals("[The Long Road, Desert Tales]", posters(rv).toString());
        // The series entry opens its detail with series_id 2001.
        items(rv).get(1).performClick();
        assertEquals("2001", started(favorites).getStringExtra("series_id"));
    }

    @Test
    public void statusPollClearsPrefsAndAsksAgainWhenTheCodeExpired() {
        // The check_code handler now answers status expired. The poll must then remove code_key,
        // leave is_activated false and show the activation dialog again.
        standIns.refusal = "expired";
        prefs.edit().putString("code_key", "ABC-123").putString("selected_server_link", SERVER_1).apply();
        FunActivity fun = launch(FunActivity.class);
        waitFor("prefs cleared", () -> !prefs.contains("code_key"));
        waitFor("activation dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm) != null);
        assertEquals(false, prefs.getBoolean("is_activated", false));
    }
}
