/*
 * Refreshes parts of ReturnPlanView2's list when a page is selected. Page 0 redraws the first
 * item, page 1 redraws all the others, and any other page rebuilds the ids and redraws everything.
 */
package app.ui.list;

import app.adapter.StatefulListAdapter;

public class TabSelectListener implements StatefulListAdapter.StateListener
{
    public TabSelectListener(ReturnPlanView2 host)
    {
        this.host = host;
    }

    public void onPageSelected(int position)
    {
        if (position == 0)
        {
            host.adapter.notifyItemRangeChanged(position, 1, null);
        }
        else if (position == 1)
        {
            // The count starts at position 1, so with 5 items lastIdx is 4 and positions 1 to 4
            // are redrawn.
            int lastIdx = host.adapter.getItemCount() -1;
            host.adapter.notifyItemRangeChanged(1, lastIdx, null);
        }
        else
        {
            host.fillIds();
            host.adapter.notifyDataSetChanged();
        }
    }
    public final ReturnPlanView2 host;
}
