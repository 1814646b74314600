/*
 * Holds a ConstraintLayout root and the VideoView inside it, both assigned by the constructor as
 * passed.
 */
package app.ui.binding;

import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class VideoLayoutBinding {
    public final ConstraintLayout rootLayout;
    public final VideoView videoView;

    public VideoLayoutBinding(ConstraintLayout constraintLayout, VideoView videoView) {
        this.rootLayout = constraintLayout;
        this.videoView = videoView;
    }
}
