/*
 * Takes an email address for creating a new team and submits it to the server. Views are bound
 * when the view is created. Once the activity exists, the field gets focus with the keyboard
 * shown, and the privacy policy line becomes a styled, tappable link. Typing toggles the continue
 * button, and a click re-checks the trimmed address and sends the team sign-up request behind a
 * progress dialog. The response either moves the hosting SignUpTeamActivity to a confirmation
 * screen or shows a snackbar.
 */
package com.lordalor.ui.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lordalor.R;
import com.lordalor.models.CreateTeamResponse;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyErrorHelper;
import com.lordalor.network.VolleyRequests;
import com.lordalor.ui.activities.SignUpTeamActivity;
import com.lordalor.utils.CustomTypefaceSpan;
import com.lordalor.utils.MClickableSpan;
import com.lordalor.utils.TypefaceCache;
import com.lordalor.utils.Utils;
import com.lordalor.utils.Validator;
import com.lordalor.widgets.CFButton;
import com.lordalor.widgets.CFEditText;
import com.lordalor.widgets.CFTextView;

public class SignUpTeamFragment extends BaseFragment implements TextWatcher, Response.Listener<CreateTeamResponse>,
        Response.ErrorListener {

    @Bind(R.id.etEmail)
    CFEditText etEmail;

    @Bind(R.id.btnContinue)
    CFButton btnContinue;

    @Bind(R.id.tvPrivacyPolicy)
    CFTextView tvPrivacyPolicy;

    @Bind(R.id.rlContainer)
    RelativeLayout rlContainer;

    /**
     * Holds no dialog until the first send and gets a new one on every send; onDestroy and both
     * Volley callbacks act on whichever dialog was made last.
     */
    private ProgressDialog mProgressDialog;

    public SignUpTeamFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sign_up_team, container, false);
        init(root);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Focus is requested before the keypad is shown, so the keyboard opens for the email
        // field.
        etEmail.requestFocus();
        Utils.showKeypad(etEmail, getActivity());

        setupPrivacyPolicy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog from outliving the fragment when it is destroyed while a
        // request is still pending.
        Utils.dismissProgressDialog(mProgressDialog);
    }

    private void init(View root) {
        ButterKnife.bind(this, root);
        mTitle = getString(R.string.title_create_team);

        etEmail.addTextChangedListener(this);
        // LinkMovementMethod lets the clickable span from setupPrivacyPolicy receive taps, and the
        // transparent highlight hides the tap flash.
        tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacyPolicy.setHighlightColor(Color.TRANSPARENT);
    }

    private void sendSignUpEmail() {
        // Unlike the live check in onTextChanged, this one checks the trimmed text, and the
        // trimmed value is what gets sent.
        String email = etEmail.getText() != null ? etEmail.getText().toString().trim() : null;

        if (!Validator.isValidEmail(email)) {
            Snackbar.make(rlContainer, getString(R.string.error_invalid_email),
                    Snackbar.LENGTH_SHORT).show();
            return;
        }

        Utils.hideKeypad(getActivity());

        mProgressDialog = new ProgressDialog(getActivity());

        Utils.showProgressDialog(mProgressDialog, getString(R.string.task_please_wait));

        String request = ApiRequests.createTeamRequest(email);
        VolleyRequests.getInstance(getActivity()).requestTeamSignUp(request, this, this);
    }

    private void setupPrivacyPolicy() {
        String text = getString(R.string.label_read_privacy_policy);
        SpannableString spannableString = new SpannableString(text);
        // The font and click spans both run from the first occurrence of the phrase to the end of
        // the text, so the phrase must close the label string. The label must also contain the
        // phrase, since indexOf then gives -1, which is not a valid span start.
        int start = text.indexOf("Privacy Policy");
        spannableString.setSpan(new CustomTypefaceSpan(TypefaceCache.fetchTypeface(getActivity(),
                        getString(R.string.roboto_medium))), start, text.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new MClickableSpan(getActivity()) {
            @Override
            public void onSpanClicked() {
                Utils.openUrl(SignUpTeamFragment.this.getActivity(), "http://www.sample-chat.example/privacy-policy.html");
            }
        }, start, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvPrivacyPolicy.setText(spannableString);
    }
    //------------------------------ listeners --------------------------------//

    @OnClick(R.id.btnContinue)
    public void onContinueClick() {
        sendSignUpEmail();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // This only toggles the button; unlike the sign-in screen, no inline error is set on the
        // field.
        btnContinue.setEnabled(Validator.isValidEmail(charSequence));
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The callback can arrive after the fragment is detached, when getActivity and the
        // snackbar's anchor view are no longer usable, so it is guarded.
        if (isAdded()) {
            Snackbar.make(rlContainer, VolleyErrorHelper.getMessage(error, getActivity()),
                    Snackbar.LENGTH_SHORT).show();
            Utils.dismissProgressDialog(mProgressDialog);
        }
    }

    @Override
    public void onResponse(CreateTeamResponse response) {
        if (isAdded()) {
            if (response != null && response.isSuccess()) {
                ((SignUpTeamActivity) getActivity()).replaceFragment(new CreateTeamConfirmationFragment(),
                        false, true, false);
            } else {
                // apiMessage is trimmed before display; a null response or a null message falls
                // back to the generic error string.
                Snackbar.make(rlContainer, (response != null && response.apiMessage != null)
                                ? response.apiMessage.trim() : getString(R.string.error_general),
                        Snackbar.LENGTH_SHORT).show();
            }

            // The dialog is dismissed after either branch, including after the fragment has been
            // replaced.
            Utils.dismissProgressDialog(mProgressDialog);
        }
    }
}
