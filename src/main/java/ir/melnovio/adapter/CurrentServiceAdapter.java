/*
 * Shows a list of OrderRequest objects in a RecyclerView, with one inflated item_current_service
 * row per order. The adapter holds the list, the click listener and a Context captured when a row
 * is created. onBindViewHolder puts the order and its index into the holder and calls bind, which
 * fills each text field from the order. A click on the row's button passes the holder's current
 * order to the listener, and both setItems and setListener refresh every row.
 */
package ir.melnovio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ir.melnovio.model.OrderRequest;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.List;

public class CurrentServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts empty, so getItemCount returns 0 until setItems is called.
     */
    protected List<OrderRequest> items = new ArrayList<OrderRequest>();
    protected OnItemClickListener listener;
    /**
     * Set from the parent in onCreateViewHolder and read by every holder's bind; RecyclerView
     * creates a holder before binding it, so the field is set by then.
     */
    protected Context context;

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected RecyclerView.ViewHolder createHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_current_service, parent, false);
        CurrentServiceHolder holder = new CurrentServiceHolder(v);
        // The typeface is applied once to the whole inflated row when it is created, not again on
        // each rebind.
        AppHelper.applyTypeface(v);
        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        return createHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only place holders come from, and it always
        // builds a CurrentServiceHolder.
        CurrentServiceHolder currentServiceHolder = (CurrentServiceHolder) holder;
        currentServiceHolder.position = position;
        currentServiceHolder.item = items.get(position);
        currentServiceHolder.bind();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
        notifyDataSetChanged();
    }

    public void setItems(List<OrderRequest> items) {
        // Keeps the given list reference rather than a copy, then redraws all rows.
        this.items = items;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(OrderRequest item);
    }

    public class CurrentServiceHolder extends RecyclerView.ViewHolder {
        public OrderRequest item;
        public int position;
        public TextView orderCodeText;
        public TextView timeText;
        public TextView explainText;
        public TextView dateText;
        public TextView originText;
        public Button chooseButton;
        public TextView serviceTypeText;
        public TextView costText;
        public TextView senderText;
        public TextView receiverText;
        public TextView payTypeText;

        public CurrentServiceHolder(View itemView) {
            super(itemView);
            orderCodeText = (TextView) itemView.findViewById(R.id.orderCodeTextView);
            timeText = (TextView) itemView.findViewById(R.id.timeTextView);
            explainText = (TextView) itemView.findViewById(R.id.explainTextView);
            dateText = (TextView) itemView.findViewById(R.id.dateTextView);
            serviceTypeText = (TextView) itemView.findViewById(R.id.serviceTypeTextView);
            costText = (TextView) itemView.findViewById(R.id.costTextView);
            senderText = (TextView) itemView.findViewById(R.id.senderTextView);
            originText = (TextView) itemView.findViewById(R.id.originTextView);
            payTypeText = (TextView) itemView.findViewById(R.id.payTypeTextView);
            receiverText = (TextView) itemView.findViewById(R.id.receiverTextView);
            chooseButton = (Button) itemView.findViewById(R.id.chooseAsDestinationButton);
            // The handler reads item at click time, not at creation, so a recycled row reports the
            // order it was last bound to. The listener is used without a check, so setListener
            // must come before the first click.
            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });
        }

        private void bindSender() {
            // The first address supplies both the sender name and the origin. An order with no
            // addresses shows a dash placeholder in both fields.
            if (item.getAddresses().size() > 0) {
                senderText.setText(context.getString(R.string.sender) + " : " + item.getAddresses().get(0).getName());
            } else
                senderText.setText("----");
        }

        private void bindOrigin() {
            if (item.getAddresses().size() > 0) {
                originText.setText(context.getString(R.string.source) + " : " + item.getAddresses().get(0).getFullAddress(context));
            } else
                originText.setText("---");
         }

        private void bindDestination() {
            // The destination is the second address, so an order with a single address shows the
            // placeholder.
            if (item.getAddresses().size() > 1) {
                receiverText.setText(context.getString(R.string.destination) + " : " + item.getAddresses().get(1).getFullAddress(context));
            } else
                receiverText.setText("---");

        }
        private void bindServiceType() {
            // Express type 1 is goods and 2 is passengers. Any other value shows the unknown
            // label.
            if (item.getExpressType()==1)
                serviceTypeText.setText(context.getString(R.string.service_type)+" : "+context.getString(R.string.transfer_goods));
            else if (item.getExpressType()==2)
                serviceTypeText.setText(context.getString(R.string.service_type)+" : "+context.getString(R.string.transfer_passenger));
            else
                serviceTypeText.setText(context.getString(R.string.service_type)+" : "+context.getString(R.string.unknown));
         }
        public void bind() {
            // Time, date, price and pay type come from formatting methods on the order and on
            // AppHelper, each given the adapter's context; the explanation line is always a fixed
            // placeholder.
            orderCodeText.setText("#" + item.getId());
            timeText.setText(item.getFormattedTime(context));
            dateText.setText(item.getFormattedDate(context));
            costText.setText(String.format(context.getString(R.string.cost_of_transfering), AppHelper.formatThousands(item.getFinalPrice())));
            payTypeText.setText(item.getPayTypeName(context));
            explainText.setText(context.getString(R.string.explains) + " : ---");

            // The service type and the address fields are filled by the helpers above, each with
            // its own fallback for missing data.
            bindServiceType();
            bindSender();
            bindOrigin();
            bindDestination();
        }
    }
}
