/*
 * Shows an organization's broadcast feed from Firebase, grouped under date headers, and lets
 * owners and admins post while authors edit or delete their own posts. init checks credentials,
 * binds views and registers the activity as a child listener; onStart clears the list and
 * re-registers so every existing child arrives again through onChildAdded. onChildAdded,
 * onChildChanged and onChildRemoved keep mDataList, sectionDataMap and mLastSection consistent
 * with the adapter. New posts go both to Firebase and to the server, and edits and deletes go to
 * Firebase only; the listener callbacks then update the list.
 */
package com.lordalor.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.firebase.FirebaseHelper;
import com.lordalor.models.Broadcast;
import com.lordalor.models.BroadcastInfo;
import com.lordalor.models.MyCreds;
import com.lordalor.models.User;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyRequests;
import com.lordalor.ui.adapters.BroadcastsAdapter;
import com.lordalor.ui.dialogs.BroadcastInputDialog;
import com.lordalor.utils.JacksonRequest;
import com.lordalor.utils.SPManager;
import com.lordalor.utils.Utils;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

public class BroadcastActivity extends BaseActivity implements ChildEventListener {

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.rvBroadcasts)
    RecyclerView rvBroadcasts;
    @Bind(R.id.flNoBroadcasts)
    FrameLayout flNoBroadcasts;
    @Bind(R.id.fabAdd)
    FloatingActionButton fabAdd;
    @Bind(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Points at the "broadcasts" child under the base reference; it is assigned in init, and every
     * read, write and listener registration goes through it.
     */
    private Firebase mBroadcastRef;
    /**
     * Mixed list shown by the adapter: String section headers and Broadcast items, newest first,
     * each header directly above its broadcasts.
     */
    private ArrayList<Object> mDataList = new ArrayList<>();
    /**
     * Maps each section header to the keys of the broadcasts under it; onChildRemoved uses it to
     * find out when a header has become empty.
     */
    private HashMap<String, ArrayList<String>> sectionDataMap = new HashMap<>();
    private BroadcastsAdapter mBroadcastsAdapter;
    /**
     * Header most recently inserted at position 0; onChildAdded compares each new broadcast's
     * section against it only.
     */
    private String mLastSection;
    /**
     * Labels for the action dialog; OnActionClickListener treats index 0 as edit and index 1 as
     * delete.
     */
    private String[] mActions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast);
        init();
    }

    private void init() {
        MyCreds myCreds = MyCreds.getInstance(BroadcastActivity.this);
        // Without credentials the activity closes before any view is bound or any listener
        // registered.
        if (myCreds == null) {
            Toast.makeText(BroadcastActivity.this, "User not logged in!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Firebase.goOnline();

            ButterKnife.bind(this);

            configureToolbar(toolbar, getString(R.string.title_broadcasts,
                    Utils.capitalizeFirstLetter(myCreds.mOrgName)), true);
            rvBroadcasts.setHasFixedSize(false);
            rvBroadcasts.setLayoutManager(new LinearLayoutManager(this));
            // The visibility provider returns true for every position, so no divider line is drawn
            // between items.
            rvBroadcasts.addItemDecoration(
                    new HorizontalDividerItemDecoration.Builder(this)
                            .visibilityProvider(new FlexibleDividerDecoration.VisibilityProvider() {
                                @Override
                                public boolean shouldHideDivider(int position, RecyclerView parent) {
                                    return true;
                                }
                            })
                            .size(20)
                            .build());
            mBroadcastsAdapter = new BroadcastsAdapter(this, mDataList) {
                @Override
                public void onShowAction(Broadcast broadcast) {
                    showActionDialog(broadcast);
                }

                @Override
                public void onViewUserProfile(long userId) {
                    redirectToUserProfile(userId);
                }
            };
            rvBroadcasts.setAdapter(mBroadcastsAdapter);
            mBroadcastRef = FirebaseHelper.getBaseRef(BroadcastActivity.this)
                    .child("broadcasts");

            // One-shot check for the empty state: when the reference has no children, onChildAdded
            // will never fire, so the spinner is hidden and the empty view shown here.
            mBroadcastRef.limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.hasChildren()) {
                        progressBar.setVisibility(View.GONE);
                        flNoBroadcasts.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                }
            });

            // Registers this activity for child events on the query; its callbacks then fill and
            // update mDataList.
            mBroadcastRef.startAt(50.0).addChildEventListener(this);

            // Only organization owners and admins see the add button, so only they can open the
            // send dialog.
            fabAdd.setVisibility(myCreds.isOrganizationOwner() ||
                    myCreds.isOrganizationAdmin() ? View.VISIBLE : View.GONE);
            mActions = getResources().getStringArray(R.array.action_broadcast_unrestricted);
        }
    }

    /**
     * Builds the broadcast from the local user profile; if there are no credentials or no stored
     * profile, nothing is sent.
     */
    private void sendBroadcast(String message) {
        MyCreds myCreds = MyCreds.getInstance(BroadcastActivity.this);
        if (myCreds != null) {
            SqlManager sqlManager = SqlManager.getInstance(BroadcastActivity.this);
            sqlManager.openDatabase();
            User myUser = sqlManager.getUserProfile(myCreds.mUserId);
            sqlManager.closeDatabase();

            if (myUser != null) {
                Broadcast broadcast = new Broadcast();
                broadcast.message = message;
                broadcast.userId = myUser.id;
                broadcast.userName = myUser.userName;
                broadcast.name = myUser.getFullName();
                broadcast.isEdited = false;

                // push creates a new child with a generated key, and that key is stored in the
                // broadcast before setValue, so the saved record carries its own key.
                Firebase newBroadcastRef = mBroadcastRef.push();
                broadcast.key = newBroadcastRef.getKey();
                newBroadcastRef.setValue(broadcast);

                // Runs after the Firebase write, so a failure here does not undo the post already
                // in Firebase.
                dispatchBroadcastToServer(myCreds.mOrgName, myCreds.mTokenId, myUser.id, broadcast);
            }
        }
    }

    private void dispatchBroadcastToServer(String orgName, String tokenId, long userId, Broadcast broadcast) {
        // The broadcast is serialized with the shared Jackson mapper and pretty-printed, and the
        // JSON becomes part of the URL built by ApiRequests.
        ObjectWriter ow = JacksonRequest.ObjectMapperHolder.getObjectMapper().writer().withDefaultPrettyPrinter();
        try {
            String json = ow.writeValueAsString(broadcast);
            String url = ApiRequests.broadcastRequest(orgName, tokenId, userId, json);
            // Null listeners mean the server's response and errors are not handled here.
            VolleyRequests.getInstance(BroadcastActivity.this).requestBroadcast(url, null, null);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    private void editBroadcast(String editedMessage, String key) {
        // Empty or null messages and missing keys are ignored; otherwise updateChildren writes
        // only these two fields and leaves the rest of the child untouched.
        if (!TextUtils.isEmpty(editedMessage) && key != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("description", editedMessage.trim());
            data.put("updated", true);
            mBroadcastRef.child(key).updateChildren(data);
        }
    }

    private void deleteBroadcast(String key) {
        if (key != null) {
            mBroadcastRef.child(key).removeValue();
        }
    }

    /**
     * Opens the edit/delete menu only for broadcasts whose userId matches the logged-in user; taps
     * on other users' posts do nothing.
     */
    private void showActionDialog(Broadcast broadcast) {
        MyCreds myCreds = MyCreds.getInstance(BroadcastActivity.this);
        if (broadcast != null && broadcast.userId == myCreds.mUserId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BroadcastActivity.this,
                    R.style.AlertDialogStyle);
            builder.setItems(mActions, new OnActionClickListener(broadcast));
            builder.create();
            builder.show();
        }
    }

    private void showEditBroadcastDialog(Broadcast broadcast) {
        new BroadcastInputDialog(BroadcastActivity.this, broadcast) {
            @Override
            public void onEditBroadcast(Broadcast broadcast, String editedMessage) {
                editBroadcast(editedMessage, broadcast.key);
            }
        }.display();
    }

    /**
     * Called once per child, and again for each child after onStart re-registers, so the list is
     * rebuilt from the re-delivered children.
     */
    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        MyCreds myCreds = MyCreds.getInstance(BroadcastActivity.this);

        Broadcast broadcast = dataSnapshot.getValue(Broadcast.class);

        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        // Keeps the newest broadcast timestamp in the local database: it is written when none is
        // stored or when this child is newer, e.g. stored 1000 and incoming 1500 writes 1500,
        // while an incoming 900 leaves 1000.
        BroadcastInfo broadcastInfo = sqlManager.getBroadcastInfo();
        if (myCreds != null &&
                (broadcastInfo == null ||
                        broadcastInfo.timestamp < broadcast.getTimestampLong())) {
            sqlManager.updateBroadcast(broadcast.getTimestampLong());
        }
        sqlManager.closeDatabase();

        // Any delivered child means the feed is not empty, so both the spinner and the empty view
        // are hidden.
        progressBar.setVisibility(View.GONE);
        flNoBroadcasts.setVisibility(View.GONE);
        // The snapshot key is copied onto the broadcast because later edit, delete and change
        // matching all go by broadcast.key.
        broadcast.key = dataSnapshot.getKey();

        String currentSection = Utils.convertFromLocalMsToSectionDate(
                broadcast.getTimestampLong());
        // A header is inserted at the top only when the section differs from the last header
        // added. Example: with [A, b1], a b2 in section A gives [A, b2, b1], and a b3 in section B
        // then gives [B, b3, A, b2, b1].
        if (mLastSection == null || !mLastSection.equals(currentSection)) {
            mLastSection = currentSection;
            mDataList.add(0, mLastSection);
            sectionDataMap.put(mLastSection, new ArrayList<String>());
            mBroadcastsAdapter.notifyItemInserted(0);
        }

        // Position 1 is directly under the top header, which is the newest item's slot. The else
        // branch only runs when the list is empty.
        if (mDataList.size() > 0) {
            mDataList.add(1, broadcast);
        } else {
            mDataList.add(broadcast);
        }

        // mLastSection is never null here, because the block above sets it whenever it was null.
        sectionDataMap.get(mLastSection).add(broadcast.key);
        mBroadcastsAdapter.notifyItemInserted(1);
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        Broadcast editedBroadcast = dataSnapshot.getValue(Broadcast.class);
        String key = dataSnapshot.getKey();

        // index counts headers as well as broadcasts, so it equals the adapter position of the
        // matching item.
        int index = 0;
        for (Object o : mDataList) {
            if (o instanceof Broadcast) {
                Broadcast broadcast = (Broadcast) o;
                if (broadcast.key.equals(key)) {
                    // Only the message text and the edited flag are copied; other fields of the
                    // cached broadcast keep their values.
                    broadcast.message = editedBroadcast.message;
                    broadcast.isEdited = editedBroadcast.isEdited;
                    mBroadcastsAdapter.notifyItemChanged(index);
                    break;
                }
            }
            index++;
        }
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        String key = dataSnapshot.getKey();

        int index = 0;
        for (Object o : mDataList) {
            // The loop breaks right after removing from mDataList, so the list is not iterated
            // again after it changes.
            if (o instanceof Broadcast && ((Broadcast) o).key.equals(key)) {
                mDataList.remove(index);
                // The section is recomputed from the removed broadcast's timestamp, so it matches
                // the header key used when that broadcast was added.
                String currentSection = Utils.convertFromLocalMsToSectionDate(
                        ((Broadcast) o).getTimestampLong());
                sectionDataMap.get(currentSection).remove(key);
                // When the last broadcast of a section goes, the header String is removed from the
                // list by equality as well. Example: [B, b3, A, b2] minus b2 leaves [B, b3], which
                // calls for a full refresh.
                if (sectionDataMap.get(currentSection).size() == 0) {
                    sectionDataMap.remove(currentSection);
                    //Removing empty section
                    mDataList.remove(currentSection);
                    // Forgetting the last header makes the next added broadcast start a fresh
                    // header instead of being placed under one that no longer exists.
                    if (mLastSection != null && currentSection.equals(mLastSection)) {
                        mLastSection = null;
                    }
                    mBroadcastsAdapter.notifyDataSetChanged();
                } else {
                    mBroadcastsAdapter.notifyItemRemoved(index);
                }
                break;
            }
            index++;
        }

        // Also reached when the key was not found, which covers a list already empty before the
        // removal.
        if (mDataList.size() == 0) {
            flNoBroadcasts.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @OnClick(R.id.fabAdd)
    public void onAddClick() {
        new BroadcastInputDialog(BroadcastActivity.this) {
            @Override
            public void onSendBroadcast(String message) {
                sendBroadcast(message);
            }
        }.display();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing the list, the map and mLastSection together lets the re-delivered children
        // rebuild the headers from scratch without duplicates.
        mDataList.clear();
        // Reset section state so the re-delivered children rebuild the headers
        sectionDataMap.clear();
        mLastSection = null;
        mBroadcastsAdapter.notifyDataSetChanged();
        // Removing before adding keeps repeated onStart calls from stacking registrations on the
        // reference.
        mBroadcastRef.removeEventListener(this);
        mBroadcastRef.addChildEventListener(this);
        // Marks the feed as in the foreground until onStop sets the flag back to false.
        SPManager.getInstance(BroadcastActivity.this).setIsBroadcastInForeground(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mBroadcastRef.removeEventListener(this);
        SPManager.getInstance(BroadcastActivity.this).setIsBroadcastInForeground(false);
    }

    /**
     * Holds the broadcast the dialog was opened for, so the chosen action applies to that post.
     */
    private class OnActionClickListener implements DialogInterface.OnClickListener {
        private Broadcast broadcast;

        public OnActionClickListener(Broadcast broadcast) {
            this.broadcast = broadcast;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the index of the tapped mActions label: 0 opens the edit dialog, 1 deletes,
            // and any other index does nothing.
            switch (which) {
                case 0:
                    showEditBroadcastDialog(broadcast);
                    break;

                case 1:
                    deleteBroadcast(broadcast.key);
                    break;

                default:
                    break;
            }
        }
    }
}
