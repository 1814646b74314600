/*
 * Builds a list row from the fragment_sfk_fk_listitem layout and binds by id six view fields
 * inherited from CustomerSelectItemView. Registration with the view's own notifier happens in the
 * constructor, so the later notify in onFinishInflate reaches onViewChanged. The inflated flag
 * keeps a second onFinishInflate from inflating the layout again and re-binding.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class ProfileItemView extends CustomerSelectItemView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier viewState = new OnViewChangedNotifier();

    public ProfileItemView(Context context, AttributeSet p_attrs, int p_styleRecId) {
        super(context, p_attrs, p_styleRecId);
        // Register this view with its own notifier, then restore the previous one.
        OnViewChangedNotifier __finder = OnViewChangedNotifier.replaceNotifier(viewState);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(__finder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Each lookup goes through internalFindViewById, and an id absent from the inflated layout
        // leaves that field null.
        this.nameView = finder.internalFindViewById(R.id.labPPMC);

        this.amountView = finder.internalFindViewById(R.id.labJE);

        this.typeView = finder.internalFindViewById(R.id.labSKLXMC);

        this.indexView = finder.internalFindViewById(R.id.tvRowId);

        this.badgeView = finder.internalFindViewById(R.id.tvZWYS);

        this.flagView = finder.internalFindViewById(R.id.tvSFCLXY);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches this view and its children, which after inflate include the whole row layout.
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The notify runs only on the first call, right after the layout is added, so the six
        // fields are bound before super.onFinishInflate.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.fragment_sfk_fk_listitem, this);
            viewState.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
