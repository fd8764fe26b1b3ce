/*
 * Shows a scrollable list with one fixed header row followed by one card per insured good, each
 * card holding a title, name, type, serial number, explanation text and three photo slots.
 * onCreateViewHolder picks the holder kind from the view type of a position. onBindViewHolder maps
 * row positions onto the goods list after skipping the header. setTrip and setGoods replace the
 * shared state and redraw everything, and goods rows appear only while a trip is set. Taps on
 * photo slots go to the registered InsuranceGoodsListener, which either opens an existing photo or
 * adds a new one.
 */
package ir.melnovio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.melnovio.model.Item;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InsuranceGoodsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Called from photo-slot taps without a null check, so it must be set before the user can tap
     * a goods row.
     */
    protected InsuranceGoodsListener listener;
    /**
     * Never null, because setGoods swaps null for an empty list; item i is drawn in row i + 1.
     */
    protected List<Item> goods = new ArrayList<>();
    /**
     * Only checked for null here: while it is null, getItemCount reports the header row alone.
     */
    protected OrderRequest trip;
    /**
     * Assigned only in createHeaderViewHolder and read by getString, so goods rows that call
     * getString depend on a header holder having been created first.
     */
    protected Context context;

    @Override
    public int getItemCount() {
        // One extra row for the header. With a trip and three goods this returns 4; without a trip
        // it returns 1 whatever the goods list holds.
        return (trip != null) ? goods.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header at the top and type 1 is every goods row; onCreateViewHolder
        // branches on these same values.
        return (position == 0) ? 0 : 1;
    }

    protected RecyclerView.ViewHolder createGoodsViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_insurance, parent, false);
        GoodsViewHolder viewHolder = new GoodsViewHolder(itemView);
        AppHelper.applyTypeface(itemView);
        return viewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (viewType == 0) ?
                createHeaderViewHolder(parent) :
                createGoodsViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind();
            return;
        }

        GoodsViewHolder goodsViewHolder = (GoodsViewHolder) holder;
        // Row positions are shifted by one for the header: row 1 binds goods 0 and row 3 binds
        // goods 2.
        goodsViewHolder.position = position - 1;

        if (trip != null)
            goodsViewHolder.goods = goods.get(goodsViewHolder.position);

        goodsViewHolder.bind();
    }

    public void setListener(InsuranceGoodsListener listener) {
        this.listener = listener;
    }

    public void setTrip(OrderRequest trip) {
        this.trip = trip;
        notifyDataSetChanged();
    }

    public void setGoods(List<Item> goods) {
        // Stores the given list itself, not a copy, so items the caller changes later show up
        // after the next refresh.
        this.goods = (goods != null) ? goods : new ArrayList<>();
        notifyDataSetChanged();
    }

    public class GoodsViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout titleLayout;
        public ImageView expandIcon;
        public TextView titleText;

        public LinearLayout contentLayout;
        public TextView goodNameText;
        public TextView goodsTypeText;
        public TextView serialNumberText;
        public EditText explainsInput;

        /**
         * Zero-based index into goods, set before each bind and used for the displayed number.
         */
        public int position;
        public Item goods;

        // list of photo slots
        public List<PhotoSlot> photoSlots;

        /// constructor
        public GoodsViewHolder(View itemView) {
            super(itemView);

            titleLayout = (LinearLayout) itemView.findViewById(R.id.titleLayout);
            expandIcon = (ImageView) itemView.findViewById(R.id.expandCollapseImageView);
            titleText = (TextView) itemView.findViewById(R.id.titleTextView);

            contentLayout = (LinearLayout) itemView.findViewById(R.id.contentLayout);
            goodNameText = (TextView) itemView.findViewById(R.id.goodNameTextView);
            goodsTypeText = (TextView) itemView.findViewById(R.id.goodsTypeTextView);
            serialNumberText = (TextView) itemView.findViewById(R.id.serialNumberTextView);
            explainsInput = (EditText) itemView.findViewById(R.id.explainsTextView);

            // Slots are kept in layout order, so slot i always stands for the item's file at index
            // i.
            photoSlots = new ArrayList<>();
            photoSlots.add(new PhotoSlot((ImageView) itemView.findViewById(R.id.pictureImageView1)
                    , (ProgressBar) itemView.findViewById(R.id.progressBar1)
                    , (ImageView) itemView.findViewById(R.id.uploadDoneImageView1)));
            photoSlots.add(new PhotoSlot((ImageView) itemView.findViewById(R.id.pictureImageView2)
                    , (ProgressBar) itemView.findViewById(R.id.progressBar2)
                    , (ImageView) itemView.findViewById(R.id.uploadDoneImageView2)));
            photoSlots.add(new PhotoSlot((ImageView) itemView.findViewById(R.id.pictureImageView3)
                    , (ProgressBar) itemView.findViewById(R.id.progressBar3)
                    , (ImageView) itemView.findViewById(R.id.uploadDoneImageView3)));

            for (PhotoSlot slot : photoSlots)
                slot.picture.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View imageViewSender) {
                        // Read at tap time, so it reflects the item most recently bound into this
                        // recycled holder.
                        List<File> fileList = goods.getFiles();
                        int imageIndex = 0;
                        for (PhotoSlot slot : photoSlots) {
                            // Finds the tapped slot's index by matching view ids. With two files,
                            // a tap on the third slot reaches index 2; 2 is not below the size, so
                            // it asks to add a photo instead of opening one.
                            if (slot.picture.getId() == imageViewSender.getId()) {
                                if (fileList.size() > imageIndex) {
                                    goods.isFileUploaded(fileList.get(imageIndex));
                                    listener.onPhotoClick(goods, fileList.get(imageIndex));
                                } else {
                                    fileList.size();
                                    listener.onAddPhoto(goods);
                                }

                                break;
                            }

                            imageIndex++;
                        }
                    }
                });
        }

        private void updateNothing() {
        }

        private void updateTitle() {
            // Numbers are shown one-based: the item at position 0 is titled with 1, formatted as a
            // Persian number.
            titleText.setText(getString(R.string.include_insuranced_goods) + " " +
                    AppHelper.formatPersianNumber(this.position + 1));
        }

        private void updateTitleBackground() {
            // Checked items get the green-blue title bar; all others get the regular colour.
            int backgroundResourceId = (goods.isChecked()) ? R.color.colorSpeedGreenBlue : R.color.colorInsuranceTitleRegular;
            titleLayout.setBackgroundResource(backgroundResourceId);
        }

        private void updateName() {
            goodNameText.setText(goods.getTitle());
        }

        private void updateGoodsType() {
            goodsTypeText.setText(goods.isElectronic() ? getString(R.string.insurance_electronic) : getString(R.string.insurance_goods_non_electronic));
        }

        private void updateSerialNumber() {
            serialNumberText.setText(goods.getSerialNumber());
        }

        private void updatePhotos() {
            int imageIndex = 0;
            for (PhotoSlot slot : photoSlots) {
                List<File> fileList = goods.getFiles();

                // Both indicators are hidden first because holders are reused, so a slot never
                // keeps the state of a previously bound item.
                slot.uploadDoneIcon.setVisibility(View.GONE);
                slot.progressBar.setVisibility(View.GONE);

                // A slot with a file shows it with rounded corners. The first empty slot shows the
                // add-photo background and any later ones show the dashed placeholder. With one
                // file, slot 0 shows the picture, slot 1 the add prompt and slot 2 the dashed
                // border.
                if (fileList.size() > imageIndex) {
                    if (fileList.size() > imageIndex)
                        AppHelper.setRoundedImageFile(fileList.get(imageIndex), slot.picture, 10);
                    // Uploaded files show the done icon. Others show the progress bar, filled from
                    // the item's single getAmount value, so every pending slot shows the same
                    // progress.
                    if (goods.isFileUploaded(fileList.get(imageIndex))) {
                        slot.progressBar.setVisibility(View.GONE);
                        slot.uploadDoneIcon.setVisibility(View.VISIBLE);
                    } else {
                        slot.progressBar.setVisibility(View.VISIBLE);
                        slot.progressBar.setProgress(goods.getAmount());
                    }
                } else slot.picture.setImageResource((fileList.size() == imageIndex) ?
                        R.drawable.bg_add_photo :
                        R.drawable.bg_border_corner_dashed_primary_light);
                imageIndex++;
            }
        }

        private void updateExplains() {
            explainsInput.setText(goods.getExplains());
        }

        /// view-model bind
        public void bind() {
            // Every updater reads goods and several read context through getString, so both must
            // be assigned before bind runs.
            updateTitleBackground();
            updateNothing();
            updateTitle();
            updateName();
            updateGoodsType();
            updateSerialNumber();
            updatePhotos();
            updateExplains();
        }

        /// photo-slot entity
        private class PhotoSlot {

            /**
             * Groups the picture, its upload progress bar and its done icon so that one index
             * addresses all three.
             */
            public PhotoSlot(ImageView picture, ProgressBar progressBar, ImageView uploadDoneIcon) {
                this.picture = picture;
                this.progressBar = progressBar;
                this.uploadDoneIcon = uploadDoneIcon;
            }

            public ImageView picture;
            public ProgressBar progressBar;
            public ImageView uploadDoneIcon;
        }
    }


    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        // constructor
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        // bind view model
        public void bind() {

        }
    }

    // create header view holder
    protected HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        // Captures the context shared with goods rows for string lookup.
        context = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_insurance_header, parent, false);
        AppHelper.applyTypeface(itemView);
        return new HeaderViewHolder(itemView);
    }

    // get string from context
    private String getString(int stringId) {
        // Used by goods rows for their title and type labels.
        return context.getString(stringId);
    }

    /**
     * onPhotoClick receives the item and the file under a tapped filled slot; onAddPhoto receives
     * only the item when an empty slot is tapped.
     */
    public interface InsuranceGoodsListener {
        void onPhotoClick(Item goods, File file);
        void onAddPhoto(Item goods);
    }
}
