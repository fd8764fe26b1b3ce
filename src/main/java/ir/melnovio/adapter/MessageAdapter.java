/*
 * Lists messages in a single-type RecyclerView, one row per message, each showing its sent date
 * and body text.
 */
package ir.melnovio.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.melnovio.model.Message2;
import ir.melnovio.util.AppHelper;
import ir.melnovio.util.DateUtils;
import ir.speedapp.driver.R;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter {

    private List<Message2> messages;

    public MessageAdapter(List<Message2> messages) {
        // Keeps the caller's list itself, so changes to it show once the adapter is notified.
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((MessageViewHolder) holder, position);
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView dateText;
        public TextView bodyText;

        public MessageViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.Message_Date);
            bodyText = (TextView) itemView.findViewById(R.id.Message_Body);
        }
    }

    public void bindMessage(MessageViewHolder holder, int position) {
        Message2 message = messages.get(position);
        // Takes the text before the first 'T' of the sent date-time, which drops the time part. It
        // passes that to DateUtils.extractDate and converts the digits to Persian for display.
        holder.dateText.setText(AppHelper.toPersianDigits(DateUtils.extractDate(message.getSentDateTime().split("T")[0])));
        holder.bodyText.setText(message.getBody());
    }

    public MessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is not consulted.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message, parent, false);
        return new MessageViewHolder(itemView);
    }
}
