/*
 * Shows settings entries in a RecyclerView, each with an icon, a title and an optional subtitle.
 * Each entry reports its type's value as the view type, yet every type is inflated from the same
 * simple row layout and bound the same way. A tap passes the SettingsItem at the tapped position
 * to the inherited item listener.
 */
package com.lordalor.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.models.SettingsItem;
import com.lordalor.widgets.CFTextView;

import java.util.ArrayList;

public class SettingsAdapter extends BaseRecyclerViewAdapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private ArrayList<SettingsItem> mSettingItems;
    private LayoutInflater mLayoutInflater;

    public SettingsAdapter(Context context, ArrayList<SettingsItem> settingItems) {
        mContext = context;
        mSettingItems = settingItems;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * RecyclerView pools recycled holders by this value, so rows of different types are never
     * reused for one another.
     */
    @Override
    public int getItemViewType(int position) {
        SettingsItem settingsItem = mSettingItems.get(position);
        return settingsItem.type.getValue();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = mLayoutInflater.inflate(R.layout.row_settings_simple, parent, false);
        return new SimpleViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingsItem item = mSettingItems.get(position);
        SimpleViewHolder vh = (SimpleViewHolder) holder;

        // icon is used as a drawable resource id and title is passed straight to the text view.
        vh.ivIcon.setImageResource(item.icon);
        vh.tvTitle.setText(item.title);

        // Visibility is set in both branches because a recycled holder may still carry the
        // previous item's state; a null subtitle hides the line.
        if (item.subTitle != null) {
            vh.tvSubTitle.setVisibility(View.VISIBLE);
            vh.tvSubTitle.setText(item.subTitle);
        } else {
            vh.tvSubTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mSettingItems != null ? mSettingItems.size() : 0;
    }

    class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @Bind(R.id.ivIcon)
        ImageView ivIcon;

        @Bind(R.id.tvTitle)
        CFTextView tvTitle;

        @Bind(R.id.tvSubTitle)
        CFTextView tvSubTitle;

        public SimpleViewHolder(View convertView) {
            super(convertView);
            ButterKnife.bind(this, convertView);
            convertView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // If no listener is set, taps are ignored.
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(mSettingItems.get(getLayoutPosition()));
            }
        }
    }
}
