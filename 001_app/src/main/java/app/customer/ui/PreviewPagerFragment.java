/*
 * Holds a photo preview's state: a bitmap list, a ViewPager and a RecyclerView whose PhotoAdapter
 * marks the selected item.
 */
package app.customer.ui;

import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.adapter.PhotoAdapter;
import app.dialog.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class PreviewPagerFragment extends BaseFragment {
    public static ProductImageFragment newInstance() {
        return new ProductImageFragment();
    }

    public List<Bitmap> bitmaps = new ArrayList<>();

    public ViewPager viewPager;
    public RecyclerView recyclerView;
    public PhotoAdapter pagePresenter;

    /**
     * Keeps adapter and pager in step: selectedIndex is set and redrawn, then the pager scrolls to
     * that position.
     */
    public void selectPage(View view, int position) {
        PhotoAdapter adapter = pagePresenter;
        adapter.selectedIndex = position;
        // 通知列表数据已变化
        adapter.notifyDataSetChanged();
        // 设置当前滚动的位置
        ViewPager pager = viewPager;
        pager.setCurrentItem(position, true);
    }
}
