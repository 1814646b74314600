/*
 * Shows a directory picker on top of FileBrowserFragment and stores the chosen folder as the photo
 * folder. onCreate installs this fragment's own view notifier and builds the list adapter,
 * onCreateView supplies the root view, and onViewCreated then fires onViewChanged, which looks up
 * the views, wires the handlers and loads the first listing. Navigation edits the inherited
 * currentPath string: tapping a row appends that entry's name, the confirm button climbs to the
 * parent, and both reload through loadDirectories. Submitting saves the text in pathView to
 * AppConfig and pops the fragment.
 */
package app.customer.ui;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import androidx.fragment.app.FragmentActivity;

import app.adapter.FileListAdapter;
import app.config.AppConfig;

import java.io.File;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FolderPickerFragment extends FileBrowserFragment implements HasViews, OnViewChangedListener
{
    @Override
    public void onViewChanged(HasViews hasViews)
    {
        fileList = (ListView) hasViews.internalFindViewById(R.id.listView);
        pathView = (TextView) hasViews.internalFindViewById(R.id.lblFolder);
        confirmButton = (Button) hasViews.internalFindViewById(R.id.btnBack);
        View backView = hasViews.internalFindViewById(R.id.textView_title_back);
        View submitView = hasViews.internalFindViewById(R.id.miSubmit);

        if (backView != null)
        {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    reloadData();
                }
            });
        }

        if (confirmButton != null)
        {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Climbing stops at the file-system root and at the external storage
                    // directory, so the user cannot leave the storage tree through this button.
                    if (!currentPath.equals(File.separator) &&
                            !new File(currentPath).equals(Environment.getExternalStorageDirectory()))
                    {
                        File dir = new File(currentPath);
                        currentPath = dir.getParent();

                        // 从指定目录重新加载数据
                        loadDirectories();
                    }
                }
            });
        }

        if (submitView != null)
        {
            submitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    String selectedPath = pathView.getText().toString();
                    // The value is written both to the persisted config node and to the in-memory
                    // field, so the current session uses it without rereading the config.
                    AppConfig.writeConfigNode("PhotoFolder", selectedPath);
                    AppConfig.photoFolder = selectedPath;

                    activity.popFragment(true, "", true);
                }
            });
        }

        if (fileList != null)
        {
            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Taps on positions outside the directories list are ignored, so get(position)
                    // cannot go out of range.
                    if (position >= 0 && position < directories.size())
                    {
                        // 切换到下级目录
                        currentPath += directories.get(position).getName();

                        // The button is disabled only at the root, which has no parent to climb
                        // to.
                        confirmButton.setEnabled(!currentPath.equals(File.separator));

                        // 从指定目录重新加载数据
                        loadDirectories();
                    }
                }
            });
        }

        // pendingData carries the starting path. A non-root value is replaced by its parent, e.g.
        // "/sdcard/DCIM/Camera" starts the listing at "/sdcard/DCIM". A null or root value leaves
        // currentPath unchanged.
        if (pendingData != null)
        {
            String initialPath = pendingData.toString();
            if (!initialPath.equals(File.separator))
            {
                // 切换到上级目录
                initialPath = new File(initialPath).getParent();
                currentPath = initialPath;
            }
        }

        // fileList and confirmButton are used here without a null check, so the layout must
        // contain listView and btnBack.
        fileList.setAdapter(fileAdapter);
        confirmButton.setEnabled(!currentPath.equals(File.separator));

        loadDirectories();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        binder.notifyViewChanged(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views bound during super.onCreate register with this fragment's binder. The previous
        // notifier is restored afterwards so other fragments keep theirs.
        OnViewChangedNotifier prev = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity activity = getActivity();

        // 初始化列表适配器
        fileAdapter = new FileListAdapter(activity, this);

        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(prev);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped with the view so they do not outlive it; onViewChanged
        // fetches them again for the next view.
        rootView = null;
        fileList = null;
        pathView = null;
        confirmButton = null;
    }

    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();
    public View rootView;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View rootView = this.rootView;
        // Returns null before onCreateView or after onDestroyView, which is why onViewChanged
        // checks most views for null.
        return rootView==null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // If the superclass supplies a view it is used; otherwise fragment_set_folder is inflated.
        if ((rootView = super.onCreateView(inflater, container, savedInstanceState)) == null)
        {
            rootView = inflater.inflate(R.layout.fragment_set_folder, container, false);
        }
        return rootView;
    }

    public FolderPickerFragment() {
        new HashMap<>();
    }
}
