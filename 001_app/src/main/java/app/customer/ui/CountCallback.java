package app.customer.ui;

import android.widget.ArrayAdapter;

import app.location.GridItem;

import g.a.f_2;

public class CountCallback implements f_2 {
        public final HomeFragment fragment;
        public final GridItem gridItem;

        public CountCallback(final HomeFragment fragment, final GridItem gridItem) {
            this.fragment = fragment;
            this.gridItem = gridItem;
        }

        @Override
        public void a() {
            ArrayAdapter<GridItem> adapter = (ArrayAdapter<GridItem>) fragment.mGridView.getAdapter();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void a(g.a.i.b disposable) {

        }

        @Override
        public void b(Object value) {
            int result = (int) value;

            gridItem.showIcon = result > 0;
            gridItem.subtitle = "今日盘点：" + result + "单";
        }

        @Override
        public void a(Throwable e) {

        }
    }
