/*
 * Builds a dialog for editing a message's text, with mention suggestions drawn from the
 * participants. init fills the field with the message's plain text and opens the keyboard. Only
 * when there are participants does it attach a mention adapter and the SearchWatcher. The watcher
 * reports a keyword and its start and end positions, and performSearch fills the drop-down with
 * matching users. Picking a user splices their user name into the text at those positions, and
 * saving passes the trimmed, non-empty text to onMessageEdited.
 */
package com.lordalor.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.models.Message;
import com.lordalor.models.SearchWatcher;
import com.lordalor.models.User;
import com.lordalor.ui.adapters.MentionSearchAdapter;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFAutoComplete;

import java.util.ArrayList;

public class EditMessageDialogBuilder extends AlertDialog.Builder implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Set by the watcher's onSearch and read by onItemClick to know which part of mInputText to
     * replace; both are reset to zero after each pick.
     */
    private int mSearchStart;
    private int mSearchEnd;
    private String mInputText;
    private Message mMessage;
    private ArrayList<User> mParticipantList;
    private MentionSearchAdapter mSearchAdapter;
    private ArrayList<User> mMentionResultList;

    @Bind(R.id.actvMessage) CFAutoComplete actvMessage;

    public EditMessageDialogBuilder(Context context, Message message, ArrayList<User> participantList) {
        super(context, R.style.AlertDialogStyle);
        mMessage = message;
        mParticipantList = participantList;
        init();
    }

    public AlertDialog display() {
        setTitle(getContext().getString(R.string.title_edit_message));
        setNegativeButton(getContext().getString(R.string.label_cancel), null);
        setPositiveButton(getContext().getString(R.string.label_save), this);
        create();

        return show();
    }

    private void init() {
        View contentView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_edit_message, null);
        ButterKnife.bind(this, contentView);

        mSearchWatcher = new SearchWatcher() {
            @Override
            public void onSearch(String keyword, int start, int end, String fullText) {
                mInputText = fullText;
                mSearchStart = start;
                mSearchEnd = end;
                // The keyword's first character is dropped and the rest lowercased, since names
                // are compared in lowercase.
                performSearch(keyword.substring(1).toLowerCase());
            }

            @Override
            public void onNothingToSearch() {

            }
        };

        actvMessage.setText(Utils.getSimpleString(mMessage.message));
        actvMessage.requestFocus();
        Utils.showKeypad(actvMessage, getContext());

        // Without participants, no adapter or watcher is attached, so no suggestions ever appear.
        if (mParticipantList != null && mParticipantList.size() > 0) {
            mMentionResultList = new ArrayList<>();
            mSearchAdapter = new MentionSearchAdapter(
                    getContext(), R.layout.row_mention_suggestion_dialog, mMentionResultList);
            mSearchAdapter.setNotifyOnChange(true);
            actvMessage.setAdapter(mSearchAdapter);
            actvMessage.setThreshold(1);
            actvMessage.setOnItemClickListener(this);
            actvMessage.addTextChangedListener(mSearchWatcher);
        }

        setView(contentView);
    }

    private void performSearch(String keyword) {
        if (mSearchAdapter != null) {
            mSearchAdapter.clear();
            mMentionResultList.clear();

            for (User user : mParticipantList) {
                // A user matches when their first, last or user name starts with the keyword, or
                // when the trimmed "first last" pair does. For example, "ann l" matches Ann Lee
                // only through "ann lee".
                if ((user.firstName != null && user.firstName.toLowerCase().startsWith(keyword))
                        || (user.lastName != null) && user.lastName.toLowerCase().startsWith(keyword)
                        || (user.userName != null) && user.userName.toLowerCase().startsWith(keyword)
                        || ((user.firstName != null ? user.firstName.toLowerCase().trim() : "")
                        + " "
                        + (user.lastName != null ? user.lastName.toLowerCase().trim() : ""))
                        .trim().startsWith(keyword)) {
                    mMentionResultList.add(user);
                    mSearchAdapter.add(user);
                }
            }

            mSearchAdapter.filteringEnabled = true;
            mSearchAdapter.notifyDataSetChanged();
            actvMessage.showDropDown();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Empty or whitespace-only text is not saved, and the dialog is dismissed either way.
        String text = actvMessage.getText() != null
                ? actvMessage.getText().toString().trim() : null;

        if (!TextUtils.isEmpty(text)) {
            onMessageEdited(mMessage, text);
        }

        dialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The watcher is detached while the text is replaced so that setText does not start a new
        // search on the inserted name.
        actvMessage.removeTextChangedListener(mSearchWatcher);

        User user = (User) parent.getItemAtPosition(position);

        // Keeps the text up to and including mSearchStart, inserts the user name and a space, then
        // appends the text from mSearchEnd on. With "hi @jo", start 3, end 6 and user "john", this
        // gives "hi @john " and places the cursor at 3+1+4+1 = 9.
        String formattedInput = mInputText.substring(0, mSearchStart + 1)
                + user.userName
                + " "
                + mInputText.substring(mSearchEnd, mInputText.length());

        actvMessage.setText(formattedInput);
        actvMessage.setSelection(mSearchStart + 1 + user.userName.length() + 1);

        mSearchAdapter.clear();
        mInputText = null;
        mSearchStart = 0;
        mSearchEnd = 0;

        actvMessage.addTextChangedListener(mSearchWatcher);
    }

    public void onMessageEdited(Message message, String editedMessage) { }

    /**
     * Assigned in init, which runs from the constructor; because it has no initializer, it keeps
     * that value.
     */
    private SearchWatcher mSearchWatcher;
}
