/*
 * Shows a list of orders as draggable rows in a RecyclerView, each with its 1-based position in
 * Persian digits and the order's address tinted by its status. setItems replaces the list and
 * redraws every row. A tap on a row hands that row's Order to the click listener, and a touch-down
 * on the handle asks the drag listener given to the constructor to start dragging that row. bind
 * colors the text with the context that onCreateViewHolder stores, so it depends on a holder
 * having been created first.
 */
package ir.melnovio.adapter;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.melnovio.model2.Order;
import ir.melnovio.ui.fragments.SortingDistributionFragment;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.util.ArrayList;

public class DistributionAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder and read by bind to resolve status colors.
     */
    private Context context;
    /**
     * setItems stores the caller's list reference and getItems returns the same list, so changes
     * made through either are seen by the adapter.
     */
    private ArrayList<Order> items = new ArrayList<>();
    /**
     * Called on each row tap with that row's order and set through setItemClickListener.
     */
    private OnItemClickListener itemClickListener;
    private SortingDistributionFragment.OnStartDragListener dragStartListener;

    public DistributionAdapter2(SortingDistributionFragment.OnStartDragListener dragListener) {
        dragStartListener = dragListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        return inflateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DistributionViewHolder viewHolder = (DistributionViewHolder) holder;
        // Stored so bind can show position + 1, so the first row (position 0) shows 1.
        viewHolder.position = position;
        viewHolder.item = items.get(position);
        viewHolder.bind();
    }

    protected RecyclerView.ViewHolder inflateViewHolder(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sorting_distribution, parent, false);
        DistributionViewHolder viewHolder = new DistributionViewHolder(view);
        AppHelper.applyTypeface(view);
        return viewHolder;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<Order> data) {
        items = data;
        notifyDataSetChanged();
    }

    public ArrayList<Order> getItems() {
        return items;
    }

    public class DistributionViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;

        public TextView indexView;

        public ImageView handleView;

        public TextView addressView;

        public View layoutView;

        public Order item;

        public int position;

        public DistributionViewHolder(View itemView) {
            super(itemView);

            indexView = (TextView) itemView.findViewById(R.id.indexTextView);
            handleView = (ImageView) itemView.findViewById(R.id.handleView);
            addressView = (TextView) itemView.findViewById(R.id.addressTextView);
            layoutView = itemView.findViewById(R.id.layout);
            rootView = itemView;

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item holds whatever was bound last, so the tap reports the order currently
                    // shown in this recycled row.
                    itemClickListener.onItemClick(item);
                }
            });

            // Touching the handle starts dragging this row
            handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the down event starts a drag, and moves and lifts are ignored here.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        dragStartListener.onStartDrag(DistributionViewHolder.this);
                    }

                    // Returning false leaves the touch unconsumed, so the view's other touch
                    // handling still runs.
                    return false;
                }
            });
        }

        public void bind() {
            indexView.setText(AppHelper.formatPersianNumber(position + 1));
            addressView.setText(item.getAddress());
            // getStatusColor yields a color resource id, which getColor turns into the actual
            // color value.
            addressView.setTextColor(context.getResources().getColor(item.getStatusColor(context)));
        }

    }

    public interface OnItemClickListener {
        public void onItemClick(Order order);
    }

}
