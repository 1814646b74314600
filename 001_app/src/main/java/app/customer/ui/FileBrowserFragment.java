/*
 * Lists the subdirectories of currentPath in fileList and shows the path in pathView;
 * loadDirectories rebuilds the list each time it is called.
 */
package app.customer.ui;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.FileListAdapter;
import app.dialog.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserFragment extends BaseFragment {

    public ListView fileList;
    public TextView pathView;
    public Button confirmButton;

    /**
     * Starts at the filesystem root, written as the bare separator.
     */
    public String currentPath = File.separator;
    public FileListAdapter fileAdapter;
    public List<File> directories = new ArrayList<>();

    public FileBrowserFragment() {
    }

    @Override
    public void reloadData() {
        // Reloading closes this fragment instead of refreshing it.
        activity.popFragment(true, "", true);
    }

    /**
     * Returns a new FolderPickerFragment.
     */
    public static FolderPickerFragment newInstance() {
        return new FolderPickerFragment();
    }

    public void loadDirectories() {
        directories.clear();
        // A non-root path gains a trailing separator before it is shown, e.g. "/sdcard" becomes
        // "/sdcard/".
        if (!currentPath.equals(File.separator)) {
            currentPath = currentPath + File.separator;
        }
        pathView.setText(currentPath);
        File dir = new File(currentPath);
        if (dir.isDirectory()) {
            File [] files = dir.listFiles();
            // listFiles returns null when the directory cannot be read, which is treated as an
            // empty listing.
            if (files == null){
                files = new File[0];
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    directories.add(file);
                }
            }
            // The adapter is refreshed only for a real directory; for any other path it keeps its
            // old entries, although directories has already been cleared.
            fileAdapter.clear();
            fileAdapter.addAll(directories);
            fileAdapter.notifyDataSetChanged();
        }
    }

}
