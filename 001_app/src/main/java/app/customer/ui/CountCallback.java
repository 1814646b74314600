/*
 * Takes a count from a reactive stream and shows it on one grid cell as an icon flag and a
 * subtitle. It refreshes the fragment's grid only when the stream completes, so values set in
 * onNext appear on screen at that point.
 */
package app.customer.ui;

import io.reactivex.disposables.Disposable;

import android.widget.ArrayAdapter;

import app.location.GridItem;

import io.reactivex.Observer;

public class CountCallback implements Observer {
        public final HomeFragment fragment;
        public final GridItem gridItem;

        public CountCallback(final HomeFragment fragment, final GridItem gridItem) {
            this.fragment = fragment;
            this.gridItem = gridItem;
        }

        @Override
        public void onComplete() {
            // The grid's adapter must be an ArrayAdapter, or the cast throws.
            ArrayAdapter<GridItem> adapter = (ArrayAdapter<GridItem>) fragment.gridView.getAdapter();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onSubscribe(Disposable disposable) {

        }

        @Override
        public void onNext(Object value) {
            // The value must be an Integer, or the cast throws. For example, 3 shows the icon with
            // subtitle "今日盘点：3单" (today's stocktake: 3 orders), while 0 hides the icon.
            int result = (int) value;

            gridItem.showIcon = result > 0;
            gridItem.subtitle = "今日盘点：" + result + "单";
        }

        @Override
        public void onError(Throwable e) {

        }
    }
