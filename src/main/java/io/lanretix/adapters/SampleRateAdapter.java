/*
 * Shows sample-rate labels in a RecyclerView, one text row per string, and reports taps by
 * position to a listener. setItemList swaps in a list and redraws, and each ViewHolderItem sets
 * its row's click handler when it is created.
 */
package io.lanretix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.lanretix.R;

import java.util.ArrayList;
import java.util.List;

public class SampleRateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Must be set before any row can be tapped, because the click handler calls it without a null
	 * check.
	 */
	private AdapterItemClick adapterItemClick;
    private Context context;
    private List<String> itemList = new ArrayList<String>();

    public SampleRateAdapter(Context context) {
        this.context = context;
    }

    public void setAdapterItemClick(AdapterItemClick itemClick) {
        adapterItemClick = itemClick;
    }

    public void setItemList(List<String> list) {
        // Keeps the caller's list itself rather than a copy; later edits to that list show only
        // after another notify.
        itemList = list;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolderItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        ViewHolderItem viewHolder;

        // viewType is ignored, so every holder is a ViewHolderItem, which makes the cast in
        // onBindViewHolder hold.
        view = LayoutInflater.from(context).inflate(R.layout.sample_rate_list_item, parent, false);
        viewHolder = new ViewHolderItem(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String itemContent;
        ViewHolderItem viewHolderItem;

        itemContent = itemList.get(position);
        viewHolderItem =  (ViewHolderItem) holder;

        viewHolderItem.tvItemName.setText(itemContent);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public interface AdapterItemClick {
        public void onItemClick(int position);
    }

    public class ViewHolderItem extends RecyclerView.ViewHolder {

        public TextView tvItemName;
        public RelativeLayout rlSampleRateItem;

        public ViewHolderItem(View itemView) {
            super(itemView);
            tvItemName = (TextView) itemView.findViewById(R.id.tv_sample_rate);
            rlSampleRateItem = (RelativeLayout) itemView.findViewById(R.id.rl_sample_rate_item);
            
            rlSampleRateItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION while a layout is
                    // pending, and that value is passed on unchanged.
                    adapterItemClick.onItemClick(getAdapterPosition());
                }
            });
        }
    }
}
