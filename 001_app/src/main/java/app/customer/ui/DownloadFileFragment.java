/*
 * Lists file attachments to download and lets the user start or stop the static FileDownloader.
 * onCreate builds the adapter and registers with this fragment's notifier, and onCreateView stores
 * the root. onViewCreated fires onViewChanged to look up views, wire the start, stop and back
 * buttons, and fill the list. Without a downloader list yet, the list shows pending attachments
 * from SalesQueries with a summary line. Otherwise it shows the downloader's rows after
 * excludeRows on progress 100.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixrilor.fenxiao.R;

import app.adapter.SaleListAdapter;
import app.data.Table;
import app.sales.query.FileDownloader;
import app.sales.query.SalesQueries;
import app.util2.UiHelper;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 文件附件下载
 */
public final class DownloadFileFragment extends TaskStatsFragment implements HasViews, OnViewChangedListener
{

    /**
     * Made current during super.onCreate so this fragment's registration lands in it;
     * onViewCreated triggers it.
     */
    public final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();
    public View rootView;

    public DownloadFileFragment()
    {
        new HashMap<>();
    }

    @Override
    public void onViewChanged(HasViews finder)
    {

        DownloadFileFragment self = this;

        this.summaryText = ((TextView) finder.internalFindViewById(R.id.lblInfo));
        this.listView = ((ListView) finder.internalFindViewById(R.id.listView));
        this.scrollView = ((ScrollView) finder.internalFindViewById(R.id.llEmpty));
        View startButton = finder.internalFindViewById(R.id.btnStart);
        View stopButton = finder.internalFindViewById(R.id.btnStop);
        View backButton = finder.internalFindViewById(R.id.textView_title_back);

        if (startButton != null)
        {
            startButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DownloadFileFragment fragment = self;
                    // 先开始检测要下载的文件对象已经准备好了没有
                    Table fileList = FileDownloader.fileList;
                    fragment.getActivity();
                    if (fileList == null)
                    {
                        // 还没有准备好，先检查是否有要下载的文件？
                        String msg = FileDownloader.startDownload();
                        UiHelper.showToast(msg);
                        fragment.adapter.setItems(FileDownloader.fileList.excludeRows("progress", 100));

                    } else
                    {

                        UiHelper.showToast(FileDownloader.startDownload());

                    }
                }
            });
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    self.getActivity();
                    // Only the downloader is told to stop; the list is not refreshed here.
                    FileDownloader.stopDownload();

                    UiHelper.showToast("停止文件下载！");
                }
            });
        }

        if (backButton != null)
        {

            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    self.goBack();
                }
            });
        }


        // ListView shows the scroll view in place of the list whenever the adapter is empty.
        this.listView.setAdapter(this.adapter);
        this.listView.setEmptyView(this.scrollView);

        Table fileList = FileDownloader.fileList;
        if (fileList == null)

        {
            SaleListAdapter list = this.adapter;
            // The pending attachments become the adapter's dataList, and their rows replace
            // whatever the adapter held.
            Table data = list.dataList = SalesQueries.getPendingAttachments();
            list.clear();
            list.addAll(data.rows);

            // Positional arguments: completed and failed are fixed at 0 and unfinished is the
            // adapter count. For example, 5 pending rows read completed 0, unfinished 5, failed 0.
            this.summaryText.setText(String.format("已完成任务%1$s个，未完成%2$s个，失败%3$s个",
                    0, this.adapter.getCount(), 0));

        } else
        {
            this.adapter.setItems(fileList.excludeRows("progress", 100));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        OnViewChangedNotifier prev = OnViewChangedNotifier.replaceNotifier(this.bindingHelper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity activity = getActivity();
        // The adapter is created before super.onCreate and before any view exists, so
        // onViewChanged can attach it. onDestroyView leaves it in place, so it carries over to a
        // rebuilt view.
        this.adapter = new SaleListAdapter(activity, this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(prev);
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId)
    {

        // No stored root means no lookup, so calls before onCreateView or after onDestroyView
        // return null.
        View root = this.rootView;

        View found;
        if (root == null)
        {

            found = null;

        } else
        {

            found = root.findViewById(viewId);

        }

        return (T) found;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState)
    {
        // The superclass view wins; fragment_download_file is inflated only when super returns
        // null.
        View superView = super.onCreateView(inflater, container, savedInstanceState);
        View contentView;
        if (superView == null)
        {

            contentView = inflater.inflate(R.layout.fragment_download_file, container, false);
        } else
        {

            contentView = superView;

        }

        this.rootView = contentView;
        return this.rootView;

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Only view references are dropped; the adapter and the downloader's state remain.
        this.rootView = null;
        this.summaryText = null;
        this.listView = null;
        this.scrollView = null;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs after the root is stored, so every id resolves against this fragment's
        // view.
        bindingHelper.notifyViewChanged(this);
    }
}
