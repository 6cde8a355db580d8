package com.daldanor.tv;

/**
 * All series of one category (or "all") in a grid, opened by "More" in SeriesActivity; asks the
 * panel in SeriesActivity's order and opens SeriesDetailActivity.
 */
public class SeriesSectionActivity extends MovieSectionActivity {
    @Override protected String[] actions() { return new String[]{"get_series_streams", "get_series"}; }
    @Override protected String idKey() { return "series_id"; }
    @Override protected Class<?> detailActivity() { return SeriesDetailActivity.class; }
}
