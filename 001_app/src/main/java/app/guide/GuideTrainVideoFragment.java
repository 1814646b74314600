/*
 * Builds a two-page training guide from an inflated layout and wires up its three buttons.
 * onCreateView looks up each required view in a fixed order and stops at the first one that is
 * absent, throwing with its ID. Only when all nine views are found does it build the binding, copy
 * the pages and buttons into fields and attach the listeners. The see-video button swaps the first
 * page for the second and posts an intent on the default EventBus. The I-know button pops this
 * fragment from the hosting activity, and the settings button pushes a new HelpVideoFragment.
 */
package app.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.ixrilor.fenxiao.R;

import app.dialog.BaseFragment;

import app.ui.binding.GuidedImageBinding;

import f.i.c.k.an.helpvideo.HelpVideoFragment;

import org.greenrobot.eventbus.EventBus;

public class GuideTrainVideoFragment extends BaseFragment {

    /**
     * Holds the binding built in onCreateView and stays null until a view has been created.
     */
    public GuidedImageBinding guideViews = null;

    /**
     * The two guide pages are taken from the binding, and the see-video listener reads them at
     * click time to switch which one is shown.
     */
    public ConstraintLayout firstPage = null;
    public ImageView seeVideoButton = null;

    public ConstraintLayout secondPage = null;
    /**
     * These buttons are taken from the binding, and each gets its listener in onCreateView.
     */
    public ImageView iKnowButton = null;
    public ImageView settingsButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment returns the root and
        // the container adds it.
        View layoutView = inflater.inflate(R.layout.guidepage_train_video_layout, container, false);
        ConstraintLayout guideTrain1 = (ConstraintLayout) layoutView.findViewById(R.id.guideTrain1);
        // Each else branch below sets this to the ID of the first view found missing, so the
        // single throw at the end can name it.
        String missingId;
        if (guideTrain1 != null) {
            ConstraintLayout guideTrain2 = (ConstraintLayout) layoutView.findViewById(R.id.guideTrain2);
            if (guideTrain2 != null) {
                Guideline guideline6 = (Guideline) layoutView.findViewById(R.id.guideline6);
                if (guideline6 != null) {
                    Guideline guideline7 = (Guideline) layoutView.findViewById(R.id.guideline7);
                    if (guideline7 != null) {
                        Guideline guideline8 = (Guideline) layoutView.findViewById(R.id.guideline8);
                        if (guideline8 != null) {
                            ImageView imageView2 = (ImageView) layoutView.findViewById(R.id.imageView2);
                            if (imageView2 != null) {
                                ImageView ivIKnow = (ImageView) layoutView.findViewById(R.id.ivIKnow);
                                if (ivIKnow != null) {
                                    ImageView ivSeeVideo = (ImageView) layoutView.findViewById(R.id.ivSeeVideo);
                                    if (ivSeeVideo != null) {
                                        ImageView ivSet = (ImageView) layoutView.findViewById(R.id.ivSet);
                                        if (ivSet != null) {
                                            // The inflated root is cast to ConstraintLayout, so
                                            // the layout's top element must be one or this throws
                                            // ClassCastException.
                                            guideViews = new GuidedImageBinding((ConstraintLayout) layoutView, guideTrain1, guideTrain2,
                                                    guideline6, guideline7, guideline8, imageView2, ivIKnow, ivSet, ivSeeVideo);

                                            // These fields must be set before the
                                            // setOnClickListener calls below, which would
                                            // otherwise dereference null.
                                            firstPage = guideViews.leftLayout;
                                            seeVideoButton = guideViews.imageFour;
                                            secondPage = guideViews.rightLayout;
                                            iKnowButton = guideViews.imageTwo;
                                            settingsButton = guideViews.imageThree;

                                            // The first page is hidden and the second shown before
                                            // posting, so the guide advances even if nothing
                                            // handles the event.
                                            seeVideoButton.setOnClickListener(view -> {
                                                firstPage.setVisibility(View.GONE);
                                                secondPage.setVisibility(View.VISIBLE);

                                                //放到事件流里
                                                Intent t = new Intent("event.ixrilor.action_load_set_fragment");
                                                // The posted intent carries only an action string,
                                                // and it goes to subscribers for Intent on the
                                                // default EventBus.
                                                EventBus.getDefault().post(t);
                                            });

                                            // Closes the guide through the hosting activity
                                            // inherited from BaseFragment.
                                            iKnowButton.setOnClickListener(view -> activity.popFragment(false, null, true));

                                            // Each click creates a fresh HelpVideoFragment and
                                            // pushes it on top of this one.
                                            settingsButton.setOnClickListener(view -> {
                                                HelpVideoFragment setFragment = new HelpVideoFragment();
                                                activity.pushFragment(setFragment, true);
                                            });

                                            return guideViews.rootLayout;
                                        }
                                        missingId = "ivSet";
                                    } else {
                                        missingId = "ivSeeVideo";
                                    }
                                } else {
                                    missingId = "ivIKnow";
                                }
                            } else {
                                missingId = "imageView2";
                            }
                        } else {
                            missingId = "guideline8";
                        }
                    } else {
                        missingId = "guideline7";
                    }
                } else {
                    missingId = "guideline6";
                }
            } else {
                missingId = "guideTrain2";
            }
        } else {
            missingId = "guideTrain1";
        }
        // This is reached only when a lookup returned null, and the message names that ID; for
        // example, it names guideTrain2 when the first page exists but the second does not.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
