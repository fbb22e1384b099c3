/*
 * Shows donation records in a RecyclerView, one row per DonationItem with amount and currency,
 * status and time. onCreateViewHolder inflates the row layout and wraps it in a holder that caches
 * its views. onBindViewHolder fills those views from the list entry at that position and tints odd
 * rows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.DonationItem;

import com.melrevel.R;

import java.util.Collections;
import java.util.List;

public class DonationsAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * The constructor replaces this empty list with the caller's list, which may be null;
     * getItemCount then reports 0.
     */
    List<DonationItem> donations = Collections.emptyList();

    public DonationsAdapter(Context context, List<DonationItem> donations) {
        this.context = context;
        this.donations = donations;
    }

    @Override
    public int getItemCount() {
        if (donations != null) {
            return donations.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because onCreateViewHolder only creates DonationViewHolder.
        DonationViewHolder donationViewHolder = (DonationViewHolder) holder;

        // Shade every odd row
        if (position % 2 == 1) {
            donationViewHolder.wrapper.setBackgroundColor(context.getResources().getColor(R.color.black_05));
        }

        DonationItem donationItem = donations.get(position);

        // The amount gets a leading plus and the currency after it, e.g. amount 5 with currency
        // USD shows "+ 5 USD".
        donationViewHolder.amountView.setText("+ " + donationItem.amount + " " + donationItem.currency);
        donationViewHolder.statusView.setText(donationItem.status);
        donationViewHolder.timeView.setText(donationItem.time);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View donationEntry = LayoutInflater.from(parent.getContext())
                .inflate(com.melrevel.R.layout.item_donations_history, parent, false);

        return new DonationViewHolder(donationEntry);
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding only sets text and
     * background.
     */
    private class DonationViewHolder extends RecyclerView.ViewHolder {


        LinearLayout wrapper;
        TextView amountView;
        TextView statusView;
        TextView timeView;
        
        public DonationViewHolder(View donationView) {
            super(donationView);

            wrapper = donationView.findViewById(com.melrevel.R.id.ll_donations_wrapper);
            amountView = donationView.findViewById(com.melrevel.R.id.tv_donation_amount);
            statusView = donationView.findViewById(com.melrevel.R.id.tv_donation_status);
            timeView = donationView.findViewById(com.melrevel.R.id.tv_donation_time);
        }
    }
}
