/*
 * Checks the movies and series screens: their category sections, the more links that open a
 * category grid, the fallback and failure paths of loading, and the activation dialog. Tests write
 * the server link first. Each more link is followed by retargeting the started intent to the
 * section activity and asserting on its grid. One test removes series_streams from the shared
 * catalogue and restores it in finally.
 */
package com.daldanor.tv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest extends AppTestBase {

    @Test
    public void moviesMoreOpensTheCategorySectionWithItsMovies() {
        prefs.edit().putString("selected_server_link", SERVER_1).apply();
        MoviesActivity movies = launch(MoviesActivity.class);
        LinearLayout sections = movies.findViewById(R.id.sections_container);
        // Three sections are expected, the first being the all row titled with its count of six
        // movies.
        waitFor("sections", () -> sections.getChildCount() == 3);
        assertEquals("All 6", ((TextView) sections.getChildAt(0).findViewById(R.id.tv_section_title)).getText().toString());
        // The second section's more link passes category id 10, and the same intent is then
        // retargeted to MovieSectionActivity to open that grid.
        sections.getChildAt(1).findViewById(R.id.tv_section_more).performClick();
        Intent more = started(movies);
        assertEquals("10", more.getStringExtra("category_id"));

        MovieSectionActivity section = launch(MovieSectionActivity.class, more.setClass(context, MovieSectionActivity.class));
        RecyclerView grid = section.findViewById(R.id.rv_section_grid);
        waitFor("grid", () -> grid.getAdapter().getItemCount() > 0);
        // The grid lists category 10's movies, and tapping the first opens the movie detail for
        // 1001.
        assertEquals("[The Long Road, Night Drive, Blue Sea]", posters(grid).toString());
        items(grid).get(0).performClick();
        assertEquals("1001", started(section).getStringExtra("stream_id"));
    }

    @Test
    public void moviesShowTheFailureWhenThePanelCannotBeReached() {
        // StandIns listen only on ports 443 and 25461, so nothing answers on port 1 and the movies
        // screen must toast its failure text.
        prefs.edit().putString("selected_server_link", "http://panel.example:1/get.php?username=demo&password=demo").apply();
        MoviesActivity movies = launch(MoviesActivity.class);
        waitFor("failure", () -> movies.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        assertEquals("فشل تحميل الأفلام", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seriesMoreOnAllOpensEverySeries() {
        prefs.edit().putString("selected_server_link", SERVER_1).apply();
        SeriesActivity series = launch(SeriesActivity.class);
        LinearLayout sections = series.findViewById(R.id.sections_container);
        waitFor("sections", () -> sections.getChildCount() == 3);
        // The all section's more link passes category_id all, and that grid lists both series.
        sections.getChildAt(0).findViewById(R.id.tv_section_more).performClick();
        Intent more = started(series);
        assertEquals("all", more.getStringExtra("category_id"));

        SeriesSectionActivity section = launch(SeriesSectionActivity.class, more.setClass(context, SeriesSectionActivity.class));
        RecyclerView grid = section.findViewById(R.id.rv_section_grid);
        waitFor("grid", () -> grid.getAdapter().getItemCount() > 0);
        assertEquals("[Desert Tales, City Lights]", posters(grid).toString());
        items(grid).get(1).performClick();
        assertEquals("2002", started(section).getStringExtra("series_id"));
    }

    @Test
    public void seriesFallBackToGetSeriesWhenGetSeriesStreamsIsEmpty() {
        prefs.edit().putString("selected_server_link", SERVER_1).apply();
        // Without series_streams, list() returns an empty array for get_series_streams. The screen
        // must then fall back to get_series and still title the all row with two series.
        com.google.gson.JsonElement alias = standIns.catalogue.remove("series_streams");
        try {
            SeriesActivity series = launch(SeriesActivity.class);
            LinearLayout sections = series.findViewById(R.id.sections_container);
            waitFor("sections", () -> sections.getChildCount() == 3);
            assertEquals("All Series 2", ((TextView) sections.getChildAt(0).findViewById(R.id.tv_section_title)).getText().toString());
        } finally {
            // Putting the removed alias back keeps later tests' get_series_streams answers
            // unchanged.
            standIns.catalogue.add("series_streams", alias);
        }
    }

    @Test
    public void activationDialogAsksForACodeAndShowsTheRefusal() {
        // With is_activated false, the channels screen must open the activation dialog.
        prefs.edit().putBoolean("is_activated", false).apply();
        ChannelsActivity channels = launch(ChannelsActivity.class, new Intent(context, ChannelsActivity.class)
                .putExtra("baqatName", "x").putExtra("categoryId", "1"));
        waitFor("activation dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm) != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView status = dialog.findViewById(R.id.tv_dialog_status);
        // Confirming an empty field must show the enter-code prompt in the status text.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("الرجاء إدخال الكود", status.getText().toString());
        ((android.content.ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("code", "abc-123"));
        // Paste copies the clipboard text into the code field unchanged, lower case included.
        dialog.findViewById(R.id.btn_paste).performClick();
        assertEquals("abc-123", ((EditText) dialog.findViewById(R.id.et_activation_code)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
        // check_code answers status invalid by default, so the dialog must show the refusal text
        // while is_activated stays false.
        waitFor("refusal", () -> status.getText().toString().equals("❌ الكود غير صحيح"));
        assertEquals(false, prefs.getBoolean("is_activated", false));
    }
}
