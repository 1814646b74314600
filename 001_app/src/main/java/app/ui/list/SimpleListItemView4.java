package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;

import k.a.a.e.c_2;

/**
 * Single-text list row; it inflates list_item_simple and binds only nameView.
 */
public final class SimpleListItemView4
extends ItemRowView
implements k.a.a.e.a, k.a.a.e.b {

    public boolean isInflated = false;
    public final c_2 listeners = new c_2();

    public SimpleListItemView4(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // register this view with its own notifier, then restore the previous one
        c_2 saved = c_2.b;
        // The static notifier is swapped only while this view registers, then restored.
        c_2.b = this.listeners;
        c_2.a((k.a.a.e.b) this);
        c_2.b = saved;
    }

    @Override
    public <T extends View> T b(int id) {
        return this.findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The flag stops a second inflate if onFinishInflate runs again.
        if (!this.isInflated) {
            this.isInflated = true;
            LinearLayout.inflate(this.getContext(), R.layout.list_item_simple, this);
            this.listeners.a((k.a.a.e.a) this);
        }
        super.onFinishInflate();
    }

    @Override
    public void a(k.a.a.e.a viewFinder) {
        this.nameView = viewFinder.b(R.id.tvListItem);
    }

}
