/*
 * MainBrowseActivity is the browsing screen, a ListView of ImageItem rows fed by MainPresenter
 * through the MainView callbacks. displayImages replaces the list, displayMoreImages appends to it
 * and displayError shows a message. Scrolling to rest at the bottom calls loadMore, and the
 * presenter asks the DataModel for the next results. Each row's favorite checkbox saves or deletes
 * the item and publishes on model.notifyFavorite. The screen subscribes to that stream to redraw
 * every row. The menu either refreshes the search or replaces the list with the stored favorites.
 * Creation also sets a daily alarm, only if none is set yet.
 */
package com.melvofen.ui.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvofen.R;
import com.melvofen.model.AlarmReceiver;
import com.melvofen.model.AppDataManager;
import com.melvofen.model.DataModel;
import com.melvofen.model.ImageItem;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MainBrowseActivity extends Activity implements MainView {
    private DataModel model;
    private MainPresenter presenter;
    private ImagesAdapter adapter;
    private TextView errorView;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        model = AppDataManager.getInstance(this);
        presenter = new MainPresenter(model, this);
        errorView = findViewById(R.id.error);
        list = findViewById(R.id.images);
        adapter = new ImagesAdapter();
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A scroll that comes to rest at the end of the list asks for more.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1) {
                    // Example: with 20 rows, coming to rest with row 19 in view loads more. On an
                    // empty list the last visible position is -1, which equals count - 1, so a
                    // rest there loads too. A load asked for while one is in flight is ignored by
                    // the presenter, as MainPresenterTest checks.
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // The emitted position is ignored. The whole list is redrawn, so every row bound to a
        // changed item shows its new checkbox state.
        presenter.addSubscriber(model.notifyFavorite().subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer position) throws Exception {
                adapter.notifyDataSetChanged();
            }
        }));

        // The notification's tap intent carries "open_notification" here, as AlarmReceiverTest
        // checks. An ordinary launch has no extra and logs nothing.
        String event = getIntent().getStringExtra("event");
        if (event != null) {
            FirebaseAnalytics.getInstance(this).logEvent(event, new Bundle());
        }
        scheduleNotification();
        presenter.loadImages();
    }

    /** A daily alarm for AlarmReceiver; one already set is kept. */
    private void scheduleNotification() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        // FLAG_NO_CREATE returns null unless a matching broadcast PendingIntent exists. A match
        // means the same request code, 0, and an equal intent. Extras are not compared. If it
        // exists, the alarm is already set, so relaunching never stacks a second one;
        // AlarmReceiverTest launches twice and expects one alarm.
        if (PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The first alarm is due one day from now, then about daily. Being inexact, the system may
        // shift it to batch wakeups, and RTC_WAKEUP wakes the device for it.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, 0, intent, 0));
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops pending loads from calling back into views of an activity that is
        // being torn down.
        presenter.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // The order matters. The tags must be reordered before loadImages reads the first tag.
            // BrowseTest expects one page of the first tag afterwards, scrolled to the top.
            presenter.clear();
            presenter.randomTags(this);
            presenter.loadImages();
            return true;
        }
        if (item.getItemId() == R.id.favorites) {
            // The database read runs on the io thread and the result is delivered on the main
            // thread. With no favorites the list becomes empty, and a failure shows its message in
            // the error view.
            presenter.addSubscriber(model.getFavoriteImages()
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<List<ImageItem>>() {
                        @Override
                        public void onSuccess(List<ImageItem> images) {
                            displayImages(images);
                        }

                        @Override
                        public void onError(Throwable e) {
                            displayError(e.getMessage());
                        }
                    }));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void displayImages(List<ImageItem> images) {
        // Clear, then add, then jump to row 0, so a replaced list never keeps the old scroll
        // position.
        adapter.clear();
        displayMoreImages(images);
        list.setSelection(0);
    }

    @Override
    public void displayMoreImages(List<ImageItem> images) {
        // A page that arrives hides an earlier error. BrowseTest checks this after a failed load
        // is retried.
        errorView.setVisibility(View.GONE);
        // ArrayAdapter notifies the ListView on addAll by default, so the new rows appear without
        // a separate call.
        adapter.addAll(images);
    }

    @Override
    public void displayError(String error) {
        errorView.setText(error);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void loadMore() {
        presenter.loadImages();
    }

    /**
     * Built on ArrayAdapter's own internal list, which starts empty and which clear and addAll
     * change.
     */
    private class ImagesAdapter extends ArrayAdapter<ImageItem> {
        ImagesAdapter() {
            super(MainBrowseActivity.this, R.layout.item_image);
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // Rows are recycled, so every view below is rebound for the new position, including
            // stale listeners.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.item_image, parent, false);
            }
            final ImageItem item = getItem(position);
            Picasso.with(MainBrowseActivity.this).load(item.getImageUrl()).into((ImageView) row.findViewById(R.id.image));
            ((TextView) row.findViewById(R.id.description)).setText(item.getDescription());
            ((TextView) row.findViewById(R.id.author)).setText(item.getAuthor());
            CheckBox favorite = row.findViewById(R.id.favorite);
            // The listener is removed first, because setChecked on a recycled row would otherwise
            // fire the previous item's listener and save or delete the wrong item.
            favorite.setOnCheckedChangeListener(null);
            favorite.setChecked(item.isFavorite());
            favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // The item is changed in place, so the adapter's copy and the stored row
                    // agree. The notify at 396 then redraws every row bound to it.
                    item.setFavorite(checked);
                    if (checked) {
                        model.saveImageItem(item);
                    } else {
                        model.removeImageItem(item);
                    }
                    model.notifyFavorite().onNext(position);
                }
            });
            return row;
        }
    }
}
