/*
 * BrowseTest tests browsing end to end through MainActivity under Robolectric against SearchStub:
 * the first page, paging by scroll, an error and its recovery, refresh, and storing, showing and
 * removing a favorite.
 */
package com.melvofen.ui.main;

import static com.melvofen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melvofen.R;
import com.melvofen.model.AppDataManager;
import com.melvofen.model.ImageItem;

import elterex.buzzapps.mobi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.List;

import searchstub.SearchStub;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private SearchStub search;
    private MainActivity activity;
    private ListView list;

    /**
     * JUnit makes a new instance per test, so each test starts one stub. A second call only
     * relaunches the activity, keeping the stub and the stored favorites.
     */
    private void start() throws Exception {
        if (search == null) {
            search = startSearch();
        }
        activity = Robolectric.setupActivity(MainActivity.class);
        list = activity.findViewById(R.id.images);
        waitFor(() -> list.getCount() > 0);
    }

    private String tag(int index) {
        String[] tags = AppDataManager.getInstance(activity).getTags();
        // The index wraps around. For example, with two tags tag(3) is tags[1].
        return tags[index % tags.length];
    }

    private static void assertAllOf(String tag, List<ImageItem> items) {
        assertFalse(items.isEmpty());
        for (ImageItem item : items) {
            // A row belongs to a tag when its lowercased description contains the tag.
            assertTrue(item.getDescription(), item.getDescription().toLowerCase().contains(tag));
        }
    }

    private CheckBox favoriteBox(int row) {
        return list.getChildAt(row).findViewById(R.id.favorite);
    }

    @Test
    public void showsTheFirstTagsImages() throws Exception {
        start();
        assertEquals(SearchStub.PAGE_SIZE, list.getCount());
        assertAllOf(tag(0), items(list));
        TextView description = list.getChildAt(0).findViewById(R.id.description);
        assertEquals(items(list).get(0).getDescription(), description.getText().toString());
    }

    @Test
    public void scrollingAppendsTheNextTagsThenTheNextPages() throws Exception {
        start();
        List<ImageItem> firstPage = items(list);
        for (int i = 1; i <= 3; i++) {
            int count = list.getCount();
            scrollToEnd(list);
            waitFor(() -> list.getCount() > count);
            assertAllOf(tag(i), items(list).subList(count, list.getCount()));
        }
        // Rows past the first three pages must not repeat the first page, so once the tags wrap
        // around, later pages are fetched.
        for (ImageItem item : items(list).subList(3 * SearchStub.PAGE_SIZE, list.getCount())) {
            assertTrue(firstPage.stream().noneMatch(first -> first.getImageUrl().equals(item.getImageUrl())));
        }
    }

    @Test
    public void showsAnErrorAndALaterScrollLoadsAgain() throws Exception {
        start();
        int port = URI.create(search.baseUrl()).getPort();
        search.stop();
        scrollToEnd(list);
        TextView error = activity.findViewById(R.id.error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // The error text names the stub's address, showing that a failed request reached the view.
        assertTrue(error.getText().toString(), error.getText().toString().contains("127.0.0.1"));

        search = new SearchStub(port);
        scrollToEnd(list);
        waitFor(() -> list.getCount() > SearchStub.PAGE_SIZE);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void refreshGivesAFreshList() throws Exception {
        start();
        scrollToEnd(list);
        waitFor(() -> list.getCount() > SearchStub.PAGE_SIZE);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The wait ends when the list is down to exactly one page again.
        waitFor(() -> list.getCount() == SearchStub.PAGE_SIZE);
        assertAllOf(tag(0), items(list));
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void aCheckedFavoriteIsStoredShownListedAndRemoved() throws Exception {
        start();
        ImageItem item = items(list).get(0);
        favoriteBox(0).performClick();
        AppDataManager model = AppDataManager.getInstance(activity);
        assertTrue(model.getImageFromDb(item.getImageUrl()).blockingGet().isFavorite());
        // An unchecked item has no row, so the lookup's Single fails.
        assertThrows(RuntimeException.class, () -> model.getImageFromDb(items(list).get(1).getImageUrl()).blockingGet());

        start();
        // In the relaunched list, the stored item's box is checked.
        assertTrue(favoriteBox(0).isChecked());
        shadowOf(activity).clickMenuItem(R.id.favorites);
        waitFor(() -> list.getCount() == 1);
        assertEquals(item.getImageUrl(), items(list).get(0).getImageUrl());

        // Unchecking a row in the favorites view deletes the stored row, and the redraw shows it
        // unchecked.
        favoriteBox(0).performClick();
        assertTrue(model.getFavoriteImages().blockingGet().isEmpty());
        assertThrows(RuntimeException.class, () -> model.getImageFromDb(item.getImageUrl()).blockingGet());
        assertFalse(favoriteBox(0).isChecked());
    }
}
