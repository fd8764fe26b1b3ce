/*
 * Drives the on-service screen for a trip. Row 0 is an info card with price, insurance, sweep,
 * order code, service type and payment, and each later row is one stop on a vertical timeline.
 * onBindViewHolder maps rows 1 onward onto the stops list. The info holder is kept in infoHolder
 * so that setWarningMessage and setSubtitle can change it directly; both do nothing until that
 * holder exists. Stop rows colour themselves against the trip's current status, keep their
 * expanded state on the Stop objects and report taps to the ServiceActionListener.
 */
package ir.melnovio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.melnovio.model.Address2;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.model.Stop;
import ir.melnovio.util.AppHelper;
import ir.melnovio.util.LocationTracker;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set in createInfoViewHolder and used by both holder types for resources and strings.
     */
    protected Context context;
    protected OrderRequest trip;
    protected List<Stop> stops = new ArrayList<>();
    protected ServiceAdapter.ServiceActionListener listener;
    /**
     * The holder created for row 0; stays null until RecyclerView asks for the info card.
     */
    protected ServiceInfoViewHolder infoHolder;

    @Override
    public int getItemCount() {
        // Info row plus one row per stop, but only the info row while trip is null: three stops
        // give 4.
        return (trip != null) ? stops.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    protected RecyclerView.ViewHolder createStopViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_on_service_time_line, parent, false);
        StopViewHolder viewHolder = new StopViewHolder(itemView);
        AppHelper.applyTypeface(itemView);
        return viewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (viewType == 0) ? createInfoViewHolder(parent) : createStopViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ServiceInfoViewHolder) {
            ServiceInfoViewHolder info = (ServiceInfoViewHolder) holder;
            // Always 0 here, since only row 0 uses the info view type.
            info.position = position;
            info.bind();
            return;
        }

        StopViewHolder stopViewHolder = (StopViewHolder) holder;
        // Shifts past the info row, so row 1 binds stop 0.
        stopViewHolder.position = position - 1;

        if (trip != null)
            stopViewHolder.stop = stops.get(stopViewHolder.position);

        stopViewHolder.bind();
    }

    public void setListener(ServiceActionListener listener) {
        this.listener = listener;
        notifyDataSetChanged();
    }

    public void setTrip(OrderRequest trip) {
        this.trip = trip;
        notifyDataSetChanged();
    }

    /**
     * Writes straight into the held info card: non-empty text is shown, and null or empty text
     * hides the line. bind never touches warningText, so the text survives the rebinding triggered
     * below.
     */
    public void setWarningMessage(String message) {
        if (infoHolder == null)
            return;

        if (message != null && !message.isEmpty()) {
            infoHolder.warningText.setText(message);
            infoHolder.warningText.setVisibility(View.VISIBLE);
        } else infoHolder.warningText.setVisibility(View.GONE);

        notifyDataSetChanged();
    }

    public void setStops(List<Stop> stops) {
        this.stops = (stops != null) ? stops : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setSubtitle(String subTitle) {
        if (infoHolder == null)
            return;

        // The subtitle is parsed as HTML, so markup in it is rendered rather than shown as text.
        infoHolder.subtitleText.setText(Html.fromHtml(subTitle));
    }

    public interface ServiceActionListener {

        void onCancelRequested();

        void onContactSupport();

        void onCall(int stopIndex, Address2 address);

        void onSign(int stopIndex, Address2 address);

        /**
         * addressList holds two entries: where the route starts and the tapped stop's address.
         */
        void onViewMap(int stopIndex, ArrayList<Address2> addressList);

    }

    public class ServiceInfoViewHolder extends RecyclerView.ViewHolder {

        public TextView warningText;
        public TextView subtitleText;
        public TextView costText;
        public TextView insuranceText;
        public TextView sweepText;
        public TextView orderCodeText;
        public Button cancelRequestButton;
        public Button contactSupportButton;
        public TextView expressTypeText;
        public TextView payTypeText;
        /**
         * Row index of the info card, always 0.
         */
        public int position;

        // constructor
        public ServiceInfoViewHolder(View itemView) {
            super(itemView);

            warningText = (TextView) itemView.findViewById(R.id.warningMessageTextView);
            subtitleText = (TextView) itemView.findViewById(R.id.subtitleOfPrice);
            costText = (TextView) itemView.findViewById(R.id.costTextView);
            insuranceText = (TextView) itemView.findViewById(R.id.insuranceTextView);
            sweepText = (TextView) itemView.findViewById(R.id.sweepTextView);
            orderCodeText = (TextView) itemView.findViewById(R.id.orderCodeTextView);
            cancelRequestButton = (Button) itemView.findViewById(R.id.cancelRequestButton);
            contactSupportButton = (Button) itemView.findViewById(R.id.contactToSupportButton);
            expressTypeText = (TextView) itemView.findViewById(R.id.expressTypeTextView);
            payTypeText = (TextView) itemView.findViewById(R.id.payTypeTextView);

            // listeners
            cancelRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCancelRequested();
                }
            });
            contactSupportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onContactSupport();
                }
            });
        }

        // bind view model
        public void bind() {
            // Each updater falls back to a '---' placeholder while trip is null.
            updateInsurance();
            updateSweep();
            updateOrderCode();
            updateExpressType();
            updateCost();
            updatePayType();
            // Cancelling is offered only while the current status is 0, which updateTimelineColors
            // treats as the first stop being active.
            cancelRequestButton.setEnabled(trip != null && trip.getCurrentStatus() == 0);
        }

        // update cost
        private void updateCost() {
            costText.setText((trip != null) ? AppHelper.formatTomanPrice(context, trip.getPriceValue()) : "---");
        }

        // update insurance
        private void updateInsurance() {
            if (trip != null) {
                // Green text colour when the trip has item charges, red otherwise; converted to a
                // hex string for the HTML template.
                String insuranceHasColor = trip.hasItemCharges() ?
                        AppHelper.toHexColor(context.getResources().getColor(R.color.colorSpeedGreenText)) :
                        AppHelper.toHexColor(context.getResources().getColor(R.color.red));

                String insuranceHasWord = trip.hasItemCharges() ?
                        getString(R.string.have) :
                        getString(R.string.not_have);

                // format_insurance is filled with the colour and the have/not-have word, then
                // rendered as HTML.
                insuranceText.setText(Html.fromHtml(String.format(getString(R.string.format_insurance), insuranceHasColor, insuranceHasWord)));
            } else insuranceText.setText("---");
        }

        // update sweep
        private void updateSweep() {
            if (trip != null) {
                // Same pattern as the insurance line, keyed on isSweep and filled into
                // format_sweep.
                String sweepHasColor = trip.isSweep() ?
                        AppHelper.toHexColor(context.getResources().getColor(R.color.colorSpeedGreenText)) :
                        AppHelper.toHexColor(context.getResources().getColor(R.color.red));

                String sweepHasWord = trip.isSweep() ?
                        getString(R.string.have) :
                        getString(R.string.not_have);

                sweepText.setText(Html.fromHtml(String.format(getString(R.string.format_sweep), sweepHasColor, sweepHasWord)));
            } else sweepText.setText("---");
        }

        // update order code
        private void updateOrderCode() {
            // Shown as the trip-code label, then ' : #', then the raw trip id.
            orderCodeText.setText((trip != null) ? context.getString(R.string.trip_code) + " : #" + trip.getId() : "---");
        }

        // update express type
        private void updateExpressType() {
            expressTypeText.setText(context.getString(R.string.service_type) + " : ");
            // Label and value are written in two steps: setText writes the label and append adds
            // the trip's express type name.
            expressTypeText.append((trip != null) ? trip.getExpressTypeName(context) : " --- ");
        }

        // update pay type
        private void updatePayType() {
            // Uses the TextView's own context for the pay type name rather than the adapter's
            // field.
            payTypeText.setText((trip != null) ? trip.getPayTypeName(payTypeText.getContext()) : "---");
        }
    }

    public class StopViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout titleLayout;
        public ImageView expandIcon;
        public TextView titleText;
        public TextView addressText;

        public View contentLayout;
        public ImageView topIcon;
        public TextView fullNameText;
        public TextView explainsText;
        public Button viewMapButton;
        public Button signButton;
        public Button callButton;

        public View timelinePoint;
        public View topLine;
        public View bottomLine;

        /**
         * Zero-based stop index; it is compared with the trip's current status to colour the row.
         */
        public int position;
        public Stop stop;

        //view holder
        public StopViewHolder(final View itemView) {
            super(itemView);

            titleLayout = (LinearLayout) itemView.findViewById(R.id.titleLayout);
            expandIcon = (ImageView) itemView.findViewById(R.id.expandCollapseImageView);
            titleText = (TextView) itemView.findViewById(R.id.titleTextView);
            addressText = (TextView) itemView.findViewById(R.id.addressTextView);
            topIcon = (ImageView) itemView.findViewById(R.id.topIconImageView);
            callButton = (Button) itemView.findViewById(R.id.callButton);
            viewMapButton = (Button) itemView.findViewById(R.id.viewMapButton);
            fullNameText = (TextView) itemView.findViewById(R.id.fullNameTextView);
            explainsText = (TextView) itemView.findViewById(R.id.explainsTextView);
            signButton = (Button) itemView.findViewById(R.id.signButton);
            topLine = itemView.findViewById(R.id.topLineView);
            timelinePoint = itemView.findViewById(R.id.timelinePointView);
            bottomLine = itemView.findViewById(R.id.bottomLineView);
            contentLayout = itemView.findViewById(R.id.contentLayout);

            // Sign and call both pass this stop's index and its extra-info address, read at tap
            // time from the currently bound stop.
            signButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onSign(position, stop.getExtraInfo());
                        }
                    });
            callButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onCall(position, stop.getExtraInfo());
                        }
                    });
            viewMapButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds a two-point route ending at this stop. The first stop starts
                            // from the device location given by LocationTracker. Later stops start
                            // from the trip address at index position - 1, so stop 2 starts from
                            // trip.getAddresses().get(1).
                            Address2[] addresses = new Address2[2];
                            if (position == 0) {
                                Address2 current = new Address2();
                                current.setCoordinates(LocationTracker.getInstance(context).getLatLng());
                                addresses[0] = current;
                            } else addresses[0] = trip.getAddresses().get(position - 1);

                            addresses[1] = stop.getExtraInfo();
                            listener.onViewMap(position, new ArrayList<>(Arrays.asList(addresses)));
                        }
                    });
            // Toggles the expanded state stored on the Stop itself, so the state outlives
            // recycling and bind restores it through updateContent.
            titleLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (stop.isEnabled()) {
                        contentLayout.setVisibility(View.GONE);
                        stop.setEnabled(false);
                    } else {
                        contentLayout.setVisibility(View.VISIBLE);
                        stop.setEnabled(true);
                    }

                    updateExpandIcon();
                }
            });
        }

        private void updateLines() {
            // The first stop hides its top line and the last hides its bottom line. A single stop
            // is both, so it hides both.
            if (trip == null) return;
            if (position == 0) {
                topLine.setVisibility(View.INVISIBLE);
            } else if (position == stops.size() - 1) {
                topLine.setVisibility(View.VISIBLE);
                bottomLine.setVisibility(View.INVISIBLE);
                return;
            } else topLine.setVisibility(View.VISIBLE);

            // Reached for the first stop and for middle stops. With three stops, stop 0 hides its
            // top line, stop 1 shows both lines and stop 2 hides its bottom line in the branch
            // above.
            bottomLine.setVisibility(stops.size() == 1 ? View.INVISIBLE : View.VISIBLE);
        }

        private void updateTimelineColors() {
            if ((trip != null)) {
                // The stop whose index equals the current status is the active one: white title
                // bar, primary dot and a visible sign button. When the status is 9999, the last
                // stop is made active instead.
                if (position == trip.getCurrentStatus()
                        || isLastPending(position)) {
                    signButton.setVisibility(View.VISIBLE);
                    titleLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                    timelinePoint.setBackgroundResource(R.drawable.circle_primary);
                    titleText.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                }
                else {
                    // Stops after the active one are grey and earlier ones are green-blue as done.
                    // With status 1 and three stops, stop 0 is green, stop 1 active and stop 2
                    // grey. With status 9999, every stop before the last counts as done.
                    if (position > trip.getCurrentStatus()) {
                        signButton.setVisibility(View.GONE);
                        titleLayout.setBackgroundColor(context.getResources().getColor(R.color.colorGrayDarkest));
                        timelinePoint.setBackgroundResource(R.drawable.circle_gray);
                    }
                    else {
                        signButton.setVisibility(View.GONE);
                        titleLayout.setBackgroundColor(context.getResources().getColor(R.color.colorSpeedGreenBlue));
                        timelinePoint.setBackgroundResource(R.drawable.circle_speed_green);
                    }
                    titleText.setTextColor(context.getResources().getColor(R.color.white));
                }
            }
        }

        private boolean isLastPending(int position) {
            // True only for the last stop while the status is 9999.
            return position == stops.size() - 1 && trip.getCurrentStatus() == 9999;
        }

        private void updateExpandIcon() {
            // Expanded stops show ic_collabsed and collapsed ones show ic_expanded.
            expandIcon.setImageResource((stop.isEnabled()) ? R.drawable.ic_collabsed : R.drawable.ic_expanded);
        }

        private void updateContent() {
            contentLayout.setVisibility((stop.isEnabled()) ? View.VISIBLE : View.GONE);
        }

        public void bind() {
            // Every step reads stop, which onBindViewHolder assigns just before calling bind.
            updateLines();
            updateExpandIcon();

            titleText.setText(stop.getTitle());
            addressText.setText(stop.getDetail());
            topIcon.setVisibility(View.VISIBLE);
            fullNameText.setText(stop.getAddressText(context));
            // The explanation line always shows '---' in the primary colour through the
            // format_explains HTML template.
            explainsText.setText(Html.fromHtml(String.format(getString(R.string.format_explains),
                    AppHelper.toHexColor(explainsText.getResources().getColor(R.color.colorPrimary)),
                    "---")));
            updateContent();
            signButton.setText(stop.getSecondaryNote());
            callButton.setText(stop.getNote());
            updateTimelineColors();

            // On an express-passenger trip only the first stop keeps the call button enabled;
            // otherwise every stop can call.
            if (position >= 1 && trip.isExpressPassenger()) {
                callButton.setEnabled(false);
            } else
                callButton.setEnabled(true);
        }
    }

    // create header view holder
    protected ServiceInfoViewHolder createInfoViewHolder(ViewGroup parent) {
        // Captures the context that every holder uses for strings, colours and location lookups.
        context = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_on_service_info, parent, false);
        AppHelper.applyTypeface(itemView);
        // Kept so setWarningMessage and setSubtitle can reach the info card later.
        infoHolder = new ServiceInfoViewHolder(itemView);
        return infoHolder;
    }

    // get string from context
    private String getString(int stringId) {
        // Resolves strings through the context captured with the info card.
        return context.getString(stringId);
    }
}
