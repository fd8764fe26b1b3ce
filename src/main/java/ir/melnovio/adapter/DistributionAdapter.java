/*
 * Shows a list of Plan objects in a RecyclerView, with one inflated item_distribution row per
 * plan. onCreateViewHolder captures the Context, onBindViewHolder gives the holder its plan and
 * calls bind, and a button click passes the holder's plan to the listener. bind fills the texts
 * from the plan, its zones, its request and that request's company. It also colours the header and
 * the button according to the plan's status.
 */
package ir.melnovio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ir.melnovio.model2.Category;
import ir.melnovio.model2.Plan;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.List;

public class DistributionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Empty until setItems is called, so the list shows no rows before then.
     */
    protected List<Plan> items = new ArrayList<Plan>();
    protected OnDistributionClickListener listener;
    /**
     * Captured in onCreateViewHolder and read by the holders in bind, which RecyclerView only
     * calls on a holder it has already created.
     */
    private Context context;


    @Override
    public int getItemCount() {
        return items.size();
    }

    protected RecyclerView.ViewHolder createHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_distribution, parent, false);
        DistributionHolder holder = new DistributionHolder(v);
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
        DistributionHolder distributionHolder = (DistributionHolder) holder;
        distributionHolder.position = position;
        // Storing the plan on the holder lets the click handler report whichever plan the recycled
        // row last showed.
        distributionHolder.item = items.get(position);
        distributionHolder.bind();
    }

    public void setListener(OnDistributionClickListener listener) {
        this.listener = listener;
        notifyDataSetChanged();
    }

    public void setItems(List<Plan> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Joins zone names with an Arabic comma and a space and skips null zones. A separator goes in
     * only when text has already been collected and the next name is non-empty. So names A, empty,
     * B give "A، B", and an empty name followed by A gives "A".
     */
    private String joinNames(List<Category> zones) {
        String names = "";
        for (Category zone : zones) {
            if (zone == null)
                continue;

            if (!names.isEmpty() && !zone.getName().isEmpty())
                names += "، ";
            names += zone.getName();
        }
        return names;
    }

    public interface OnDistributionClickListener {
        void onDistributionClick(Plan item);
    }

    public class DistributionHolder extends RecyclerView.ViewHolder {
        public Plan item;
        public int position;
        public TextView orderCodeText;
        public TextView timeText;
        public TextView explainText;
        public TextView countOfAddressText;
        public TextView aroundText;
        public TextView dateText;
        public TextView originText;
        public Button chooseButton;
        public TextView senderText;
        public View headerLayout;

        public DistributionHolder(View itemView) {
            super(itemView);
            countOfAddressText = (TextView) itemView.findViewById(R.id.countOfAddressTextView);
            orderCodeText = (TextView) itemView.findViewById(R.id.orderCodeTextView);
            timeText = (TextView) itemView.findViewById(R.id.timeTextView);
            explainText = (TextView) itemView.findViewById(R.id.explainTextView);
            headerLayout = itemView.findViewById(R.id.headerLayout);
            dateText = (TextView) itemView.findViewById(R.id.dateTextView);
            aroundText = (TextView) itemView.findViewById(R.id.aroundOfDistribution);
            senderText = (TextView) itemView.findViewById(R.id.senderTextView);
            originText = (TextView) itemView.findViewById(R.id.originTextView);
            chooseButton = (Button) itemView.findViewById(R.id.chooseAsDestinationButton);
            // listener is used without a check, so setListener must be called before the first
            // click.
            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDistributionClick(item);
                }
            });
        }

        public void bind() {
            orderCodeText.setText(item.getTitle());
            // Hidden on every bind; the date field shows the plan's formatted start time instead.
            timeText.setVisibility(View.GONE);
            dateText.setText(item.getFormattedStartTime(context));
            // With no zones, a dash placeholder replaces the joined names.
            if (item.getZones().size() > 0) {
                aroundText.setText(context.getString(R.string.around_of_distribution) + " : " + joinNames(item.getZones()));
            } else aroundText.setText(context.getString(R.string.around_of_distribution) + " : - - -");
            // The plan's request and that request's company are dereferenced directly, so both
            // must be present for every plan.
            explainText.setText(context.getString(R.string.explains) + " : " + item.getRequest().getDescription());
            // Shows how many orders the plan holds, formatted by AppHelper.formatPersianNumber.
            countOfAddressText.setText(context.getString(R.string.count_of_addresses) + " : " + AppHelper.formatPersianNumber(item.getOrders().size()));
            senderText.setText(context.getString(R.string.sender) + " : " + item.getRequest().getCompany().getTitle());

            // Statuses 3 and 2 get their own button labels; every other status, 1 included, shows
            // the detail label.
            if (item.getStatus() == 3)
                chooseButton.setText(context.getString(R.string.reveiw));
            else if (item.getStatus() == 2)
                chooseButton.setText(context.getString(R.string.canceled));
            else
                chooseButton.setText(context.getString(R.string.distribution_detail));

            int btn;

            // Status 3 gives a gray header and button, 2 a red header and button, and 1 the
            // colorSpeedBlue header. Any other status gives the blue header, and both 1 and the
            // others use the blue button. The drawable is applied once after the switch, so each
            // branch only sets btn.
            switch (item.getStatus()) {
                case 3:
                    headerLayout.setBackgroundResource(R.color.colorGrayDark);
                    btn = R.drawable.button_gray;
                    break;
                case 2:
                    headerLayout.setBackgroundResource(R.color.red);
                    btn = R.drawable.button_red;
                    break;
                case 1:
                    headerLayout.setBackgroundResource(R.color.colorSpeedBlue);
                    btn = R.drawable.button_blue;
                    break;
                default:
                    headerLayout.setBackgroundResource(R.color.blue);
                    btn = R.drawable.button_blue;
            }
            chooseButton.setBackgroundResource(btn);

        }

    }

}
