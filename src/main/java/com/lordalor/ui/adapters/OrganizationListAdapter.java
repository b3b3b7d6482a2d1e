/*
 * Shows a list of organizations in a RecyclerView, with one row per entry and the organization's
 * trimmed name as the row text. Each view holder listens for taps on its row. A tap passes the
 * Organization at the tapped position to the item listener inherited from BaseRecyclerViewAdapter.
 */
package com.lordalor.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.models.Organization;
import com.lordalor.widgets.CFTextView;

import java.util.ArrayList;

public class OrganizationListAdapter extends BaseRecyclerViewAdapter {
    private ArrayList<Organization> mOrganizationList;
    private LayoutInflater mLayoutInflater;

    /**
     * The caller's list is kept by reference, so later changes to it appear only after the caller
     * notifies the adapter.
     */
    public OrganizationListAdapter(Context context, ArrayList<Organization> orgList) {
        mOrganizationList = orgList;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View convertView = mLayoutInflater.inflate(R.layout.row_organization_list, parent, false);
        return new OrganizationListAdapter.ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null name shows as an empty row instead of failing; otherwise spaces at both ends are
        // cut.
        Organization organization = mOrganizationList.get(position);

        ((ViewHolder) holder).tvOrgName.setText(((organization.name != null ? organization.name.trim() : "")));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        return mOrganizationList != null ? mOrganizationList.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @Bind(R.id.tvOrgName)
        CFTextView tvOrgName;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // If no listener is set, taps are ignored; getLayoutPosition picks the row as it is
            // currently laid out.
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(mOrganizationList.get(getLayoutPosition()));
            }
        }
    }
}
