/*
 * Lists past orders, one card per order with code, time, date, service type, price, sender,
 * origin, destination and payment type. All fields are filled directly in onBindViewHolder. Orders
 * accumulate through addHistories and are dropped by clearHistories, and the button on each card
 * hands its bound order to the HistoryListener.
 */
package ir.melnovio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ir.melnovio.model.Order;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.List;

public class ServiceHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read when a card's button is tapped, so it must be set before that.
     */
    protected HistoryListener listener;
    protected Context context;
    /**
     * Owned by the adapter: addHistories copies the given items into it.
     */
    protected List<Order> histories = new ArrayList<>();

    @Override
    public int getItemCount() {
        // One row per stored order; there is no header row.
        return histories.size();
    }

    protected RecyclerView.ViewHolder createHistoryViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_history, parent, false);
        HistoryViewHolder viewHolder = new HistoryViewHolder(itemView);
        AppHelper.applyTypeface(itemView);
        return viewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Captured here because onBindViewHolder needs it for every string, and a holder is always
        // created before it is bound.
        context = parent.getContext();
        return createHistoryViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;
        historyViewHolder.position = position;

        Order order = histories.get(position);
        // Stored on the holder so the choose button reports the order currently bound to this
        // recycled card.
        historyViewHolder.history = order;

        // order code
        historyViewHolder.orderCodeText.setText(
                context.getString(R.string.trip_code) + " : #" +
                        AppHelper.formatPersianNumber(order.getId()));

        // time and date
        historyViewHolder.timeText.setText(AppHelper.toPersianDigits(order.getCreateTime(context)));
        // Time and date come from the order's own formatting and are then switched to Persian
        // digits.
        historyViewHolder.dateText.setText(AppHelper.toPersianDigits(order.getCreateDate(context)));

        // service type
        historyViewHolder.serviceTypeText.setText(context.getString(R.string.service_type) + " : " + order.getExpressType());

        // cost
        historyViewHolder.costText.setText(String.format(context.getString(R.string.cost_of_transfering), AppHelper.formatThousands(order.getPrice())));

        // sender
        historyViewHolder.senderText.setText(context.getString(R.string.sender) + " : " + order.getTellReceiverOrUnknown(context));

        // source and destination
        historyViewHolder.originText.setText(context.getString(R.string.source) + " : " + order.getAddressTransmitter());
        // Origin and destination each get a localised label followed by the order's transmitter or
        // receiver address.
        historyViewHolder.receiverText.setText(context.getString(R.string.destination) + " : " + order.getAddressReceiver());

        // pay type
        historyViewHolder.payTypeText.setText(order.getPayType());
    }

    public void setListener(HistoryListener listener) {
        this.listener = listener;
        notifyDataSetChanged();
    }

    public void addHistories(List<Order> histories) {
        // Appends rather than replaces, so repeated calls extend the list.
        this.histories.addAll(histories);
        notifyDataSetChanged();
    }

    public void clearHistories() {
        // Does not notify the adapter, so removed rows stay on screen until the next
        // notifyDataSetChanged, such as the one in addHistories.
        this.histories.clear();
    }

    public interface HistoryListener {

        /**
         * Called with the order whose card's button was tapped.
         */
        void onHistoryChosen(Order item);

    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        public TextView orderCodeText;
        public TextView timeText;
        public TextView dateText;
        public TextView serviceTypeText;
        public TextView costText;
        public TextView senderText;
        public TextView originText;
        public TextView receiverText;
        public TextView payTypeText;
        public Button chooseDestinationButton;

        public int position;
        public Order history;

        // constructor
        public HistoryViewHolder(View itemView) {
            super(itemView);

            orderCodeText = (TextView) itemView.findViewById(R.id.orderCodeTextView);
            timeText = (TextView) itemView.findViewById(R.id.timeTextView);
            dateText = (TextView) itemView.findViewById(R.id.dateTextView);
            serviceTypeText = (TextView) itemView.findViewById(R.id.serviceTypeTextView);
            costText = (TextView) itemView.findViewById(R.id.costTextView);
            senderText = (TextView) itemView.findViewById(R.id.senderTextView);
            originText = (TextView) itemView.findViewById(R.id.originTextView);
            payTypeText = (TextView) itemView.findViewById(R.id.payTypeTextView);
            receiverText = (TextView) itemView.findViewById(R.id.receiverTextView);
            chooseDestinationButton = (Button) itemView.findViewById(R.id.chooseAsDestinationButton);

            // listeners
            chooseDestinationButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // history is read at tap time, so the order most recently bound to this card
                    // is reported.
                    listener.onHistoryChosen(history);
                }
            });
        }
    }
}
