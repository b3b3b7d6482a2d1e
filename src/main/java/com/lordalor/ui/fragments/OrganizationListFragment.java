/*
 * Lists the organizations passed in the fragment arguments. When one is picked, it asks the
 * hosting LoginActivity to show the user login screen for it. getInstance stores the list under
 * "orgs" and the email under "email"; init reads the list back and onItemSelected reads the email.
 * The fragment must therefore be created through getInstance, or getArguments returns null and
 * these reads throw.
 */
package com.lordalor.ui.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.interfaces.OnItemSelectedListener;
import com.lordalor.models.Organization;
import com.lordalor.ui.activities.LoginActivity;
import com.lordalor.ui.adapters.OrganizationListAdapter;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

public class OrganizationListFragment extends BaseFragment implements OnItemSelectedListener {
    @Bind(R.id.rvOrganizations)
    RecyclerView rvOrganizations;

    private OrganizationListAdapter mAdapter;

    public static OrganizationListFragment getInstance(String email, ArrayList<Organization> organizationList) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("orgs", organizationList);
        args.putString("email", email);

        OrganizationListFragment fragment = new OrganizationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_organization_list, container, false);
        init(rootView);
        return rootView;
    }

    private void init(View rootView) {
        ButterKnife.bind(this, rootView);

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        rvOrganizations.setLayoutManager(lm);
        rvOrganizations.setHasFixedSize(true);
        rvOrganizations.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                .color(ContextCompat.getColor(getActivity(), R.color.dividerColor))
                .sizeResId(R.dimen.divider_size)
                .build());

        // If the list is missing, no adapter is set, so the list stays empty and no selection can
        // occur.
        ArrayList<Organization> organizationList = getArguments().getParcelableArrayList("orgs");
        if(organizationList != null) {
            mAdapter = new OrganizationListAdapter(getActivity(), organizationList);
            mAdapter.setOnItemSelectedListener(this);
            rvOrganizations.setAdapter(mAdapter);
        }
    }

    /**
     * The host must be a LoginActivity and the selected item an Organization, or the casts throw.
     * The stored email goes to the login fragment with the chosen organization.
     */
    @Override
    public void onItemSelected(Object selectedItem) {
        ((LoginActivity) getActivity()).replaceFragment(UserLoginFragment.getInstance(getArguments().getString("email"),
                (Organization) selectedItem),
                true, true, false);
    }
}
