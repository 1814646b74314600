package com.ixrilor.fenxiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import app.ui.list.FolderItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resource pipeline: aapt's R ids and resource APK resolve under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildPipelineTest {
    @Test
    public void appResourcesResolve() {
        Application app = RuntimeEnvironment.getApplication();
        // Reads an app string through aapt's R id, so a wrong id or an unloaded resource APK fails
        // here.
        assertEquals("分销", app.getString(R.string.app_name));
    }

    @Test
    public void rowViewInflatesItsLayoutAndBindsItsViews() {
        FolderItemView row = new FolderItemView(RuntimeEnvironment.getApplication(), null, 0);
        // Called by hand because the row is built in code, not inflated by a parent; this is where
        // nameText gets bound.
        row.onFinishInflate();
        assertNotNull(row.nameText);
        assertSame(row.findViewById(R.id.lblName), row.nameText);
    }
}
