/*
 * Draws workflow steps as order state items. Each item shows the operator, a "MM-dd HH:mm" time
 * and a label, and its colors depend on the step's status. Each item gets an equal share of the
 * parent's measured width, so callers must set context and items before the list lays out its
 * holders. tintViews does the coloring. It recolors a TextView's GradientDrawable background, and
 * for other views it sets a flat background color. The connector line before the first step and
 * the line after the last step are hidden.
 */
package app.adapter;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;

import app.config.WorkflowStep;
import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseHolder extends RecyclerView.Adapter {
  public List<WorkflowStep> items = new ArrayList<>();
  public android.content.Context context;




  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    LinearLayout root = new LinearLayout(context);
    int width = viewGroup.getMeasuredWidth();
    // Integer division splits the width evenly. For example, a 1080-pixel parent with 4 steps
    // gives each item 270 pixels, and any remainder is dropped.
    int childWidth = width / items.size();
    root.setLayoutParams(new LinearLayout.LayoutParams(childWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
    // Because a root is passed, inflate attaches the layout to root and returns root, so the
    // holder wraps the sized LinearLayout.
    final View contextView = LayoutInflater.from(context).inflate(R.layout.order_state_list_item, root);
    OrderStateViewHolder orderStateViewHolder = new OrderStateViewHolder(contextView);

    return orderStateViewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, final int position) {
    final OrderStateViewHolder orderStateViewHolder = (OrderStateViewHolder) baseHolder;
    WorkflowStep workflowStep = items.get(position);
    orderStateViewHolder.operatorView.setText(workflowStep.operator);
    // A step with no date shows an empty time.
    orderStateViewHolder.timeView.setText(workflowStep.date == null ? "" : DateUtils.format2(workflowStep.date, "MM-dd HH:mm"));
    orderStateViewHolder.statusView.setText(workflowStep.label);

    // Status 0 paints the label and both lines gray. Any other status first paints all three
    // green. Status 1 then turns the label red and the trailing line gray, so the leading line
    // stays green.
    if (workflowStep.status == 0) {
      tintViews(R.color.ddzt_gray,        orderStateViewHolder.statusView, orderStateViewHolder.line1View, orderStateViewHolder.line2View);

    } else {
      tintViews(R.color.ddzt_green,
              orderStateViewHolder.statusView, orderStateViewHolder.line1View, orderStateViewHolder.line2View);
      if (workflowStep.status == 1) {
        tintViews(R.color.ddzt_red, orderStateViewHolder.statusView);
        tintViews(R.color.ddzt_gray, orderStateViewHolder.line2View);

      }
    }
    // Both lines are made visible again first, because a recycled holder may still have a line
    // hidden from an earlier end position.
    orderStateViewHolder.line1View.setVisibility(View.VISIBLE);
    orderStateViewHolder.line2View.setVisibility(View.VISIBLE);
    // The first step hides its leading line and the last step hides its trailing line, so a single
    // step hides both.
    if (position == 0) {
      orderStateViewHolder.line1View.setVisibility(View.INVISIBLE);
    }
    if (position == getItemCount() - 1) {
      orderStateViewHolder.line2View.setVisibility(View.INVISIBLE);
    }

  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public class OrderStateViewHolder extends RecyclerView.ViewHolder {
    public TextView statusView;
    public TextView timeView;
    public TextView operatorView;
    public View line1View;
    public View line2View;

    public OrderStateViewHolder(View itemView) {
      super(itemView);
      statusView = itemView.findViewById(R.id.tv_zt);
      timeView = itemView.findViewById(R.id.tv_time);
      operatorView = itemView.findViewById(R.id.tv_czr);
      line1View = itemView.findViewById(R.id.line1);
      line2View = itemView.findViewById(R.id.line2);
    }


  }

  /**
   * A TextView's background must be a GradientDrawable, or this cast throws a ClassCastException.
   * Any other view gets a plain background color.
   */
  public final void tintViews(int colorId, View... views) {
    for (View view : views) {
      if (view instanceof TextView) {
        ((GradientDrawable) view.getBackground()).setColor(androidx.core.content.ContextCompat.getColor(context, colorId));
      } else {
        view.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, colorId));
      }
    }
  }

}
