/*
 * Fragment showing download task progress from FileDownloader. It registers itself as
 * FileDownloader.progressListener while resumed and clears it on pause, so updates arrive only
 * while it is visible. updateSummary refreshes the list and summary line, and reloadData pops the
 * fragment.
 */
package app.customer.ui;

import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.adapter.SaleListAdapter;
import app.dialog.BaseFragment;
import app.sales.query.FileDownloader;

public class TaskStatsFragment extends BaseFragment {


    public ListView listView;
    public TextView summaryText;
    public SaleListAdapter adapter;
    public ScrollView scrollView;

    public TaskStatsFragment() {
    }

    public static DownloadFileFragment newInstance() {
        return new DownloadFileFragment();
    }

    public void updateSummary(int successCount, int failCount, int completedCount, int totalCount) {
        // With a positive successCount, the list is rebuilt from fileList without rows whose
        // progress is 100 and scrolled to index totalCount; otherwise the current items are only
        // redrawn.
        if (successCount > 0) {
            adapter.setItems(FileDownloader.fileList.excludeRows("progress", 100));
            listView.setSelection(totalCount);
        } else {
            adapter.notifyDataSetChanged();
        }
        summaryText.setText(String.format("已完成任务%1$s个，未完成%2$s个，失败%3$s个", completedCount, failCount - completedCount - totalCount, totalCount));
    }

    @Override
    public void reloadData() {
        activity.popFragment(true, null, true);
    }


    @Override
    public void onPause() {
        super.onPause();
        FileDownloader.progressListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        FileDownloader.progressListener = this;
    }
}
