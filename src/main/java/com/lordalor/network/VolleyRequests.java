/*
 * Builds and queues the app's Volley network calls. Each public request method wraps a
 * caller-supplied body in a JacksonRequest that POSTs to the single BASE_URL and decodes the reply
 * into a method-specific response class. It then hands the request to the VolleyManager singleton
 * together with one of the METHOD_ string constants declared at the bottom. Apart from the body,
 * the response type and that tag, only new-message sends differ: they add a header and use a
 * separate queue method. Callers get results only through the listener and error listener they
 * pass in. One shared VolleyRequests instance, created by the first getInstance call, holds the
 * Context used to reach VolleyManager.
 */
package com.lordalor.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lordalor.models.AddParticipantsResponse;
import com.lordalor.models.BroadcastResponse;
import com.lordalor.models.ChangePasswordResponse;
import com.lordalor.models.Chat;
import com.lordalor.models.ChatListResponse;
import com.lordalor.models.CreateTeamResponse;
import com.lordalor.models.DeleteGroupResponse;
import com.lordalor.models.DeleteMessageResponse;
import com.lordalor.models.EditGroupResponse;
import com.lordalor.models.EditMessageResponse;
import com.lordalor.models.EditProfileResponse;
import com.lordalor.models.ForgotPasswordResponse;
import com.lordalor.models.GroupDetailResponse;
import com.lordalor.models.InviteTeamMemberResponse;
import com.lordalor.models.LogoutResponse;
import com.lordalor.models.MediaListResponse;
import com.lordalor.models.MessageListResponse;
import com.lordalor.models.NewGroupResponse;
import com.lordalor.models.NewMessageResponse;
import com.lordalor.models.OrganizationListResponse;
import com.lordalor.models.OrganizationTeamListResponse;
import com.lordalor.models.ParticipantListResponse;
import com.lordalor.models.RemoveParticipantsResponse;
import com.lordalor.models.SignInTeamResponse;
import com.lordalor.models.UserProfileResponse;
import com.lordalor.models.UserResponse;
import com.lordalor.models.VerifyUserResponse;
import com.lordalor.utils.JacksonRequest;

import java.util.HashMap;

/**
 * Class for Volley Network Requests
 */
public class VolleyRequests {

    /**
     * Read once, when the class is initialised, from the system property lordalor.api.url, with
     * the literal used when the property is unset. Every request method posts to this same URL, so
     * changing it redirects all calls. Setting the property after the class has loaded has no
     * effect.
     */
    public static final String BASE_URL = System.getProperty("lordalor.api.url", "https://api.example/ws_v13/");
    /**
     * Created lazily by getInstance and then reused. Because it is static, the Context it holds
     * lives as long as the class does.
     */
    private static VolleyRequests sVolleyRequests;
    /**
     * Its only use is looking up the VolleyManager instance each time a request is queued.
     */
    private Context mCtx;

    /**
     * Private, so instances come only from getInstance.
     */
    private VolleyRequests(Context context){
        mCtx = context;
    }

    /**
     * Returns the shared instance and creates it only when none exists yet. The Context from that
     * first call is the one kept. A later call with a different Context gets back the instance
     * that still holds the original one.
     */
    public static VolleyRequests getInstance(Context context) {
        if (sVolleyRequests == null) {
            sVolleyRequests = new VolleyRequests(context);
        }
        return sVolleyRequests;
    }

    /**
     * Request for Create new Team.
     */
    public void requestTeamSignUp(String data,
                                  Response.Listener<CreateTeamResponse> listener,
                                  Response.ErrorListener errorListener){
        // The URL has no per-call path or query. The calls in this class therefore differ on the
        // wire only through the data body and, for new messages, the extra header.
        String url = BASE_URL;
        // data is the POST body as given. The class argument tells JacksonRequest which type to
        // decode the reply into. The diamond infers JacksonRequest<CreateTeamResponse> from the
        // declared variable, so the listener type and the response class must agree.
        JacksonRequest<CreateTeamResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data, listener,
                        errorListener, CreateTeamResponse.class);
        // Queues the request with VolleyManager under the METHOD_TEAM_SIGN_UP tag. The method
        // returns nothing, so the outcome reaches the caller only through listener or
        // errorListener.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_TEAM_SIGN_UP);
    }

    /**
     * Request for invite new member.
     */
    public void requestInviteTeamMember(String data,
                                        Response.Listener<InviteTeamMemberResponse> listener,
                                        Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<InviteTeamMemberResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, InviteTeamMemberResponse.class);

        // The tag is METHOD_INVITE_TEAM_MEMBER, whose value is contact_add_action rather than a
        // string matching the constant's name.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_INVITE_TEAM_MEMBER);
    }

    /**
     * Request for team sign-in.
     */
    public void requestTeamSignIn(String data,
                                  Response.Listener<SignInTeamResponse> listener,
                                  Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<SignInTeamResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, SignInTeamResponse.class);

        // Tagged METHOD_TEAM_SIGN_IN (login_team). This keeps it apart from requestUserSignIn,
        // which posts in the same way but uses METHOD_LOGIN.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_TEAM_SIGN_IN);
    }

    /**
     * Posts a user sign-in body and decodes the reply as UserResponse. It differs from
     * requestTeamSignIn only in the response class and in the METHOD_LOGIN tag.
     */
    public void requestUserSignIn(String data,
                                  Response.Listener<UserResponse> listener,
                                  Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<UserResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, UserResponse.class);

        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_LOGIN);
    }

    /**
     * Request for get user team list.
     * Retrieves teams associated with the user.
     */
    public void requestOrganizationTeamList(String data,
                                            Response.Listener<OrganizationTeamListResponse> listener,
                                            Response.ErrorListener errorListener) {
        String url = BASE_URL;

        JacksonRequest<OrganizationTeamListResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, OrganizationTeamListResponse.class);

        // Tagged METHOD_ORG_TEAM_LIST, whose value is team_list. requestOrganizationList near the
        // end uses the separate METHOD_ORG_LIST tag and another response class.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_ORG_TEAM_LIST);
    }

    /**
     * Request for get user chat list.
     */
    public void requestChatList(String data, Response.Listener<ChatListResponse> listener,
                                Response.ErrorListener errorListener) {
        String url = BASE_URL;

        JacksonRequest<ChatListResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, ChatListResponse.class);

        // Tagged METHOD_CHAT_LIST, and the reply is decoded as ChatListResponse.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_CHAT_LIST);
    }

    /**
     * Request for get group/contact chat message list,
     * or message search results when searching.
     */
    public void requestChatMessageList(String data, int chatType, boolean isFromSearch,
                                       Response.Listener<MessageListResponse> listener,
                                       Response.ErrorListener errorListener){
        String url = BASE_URL;

        // All three tags this method can choose share this same body handling and the
        // MessageListResponse decoding, so one listener type serves normal and search results.
        JacksonRequest<MessageListResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                listener, errorListener, MessageListResponse.class);

        // isFromSearch is checked first, so a search always uses METHOD_SEARCH_MESSAGES whatever
        // chatType is. Otherwise only chatType equal to Chat.GROUP picks
        // METHOD_GROUP_MESSAGE_LIST, and any other value picks METHOD_CONTACT_MESSAGE_LIST. For
        // example, isFromSearch false with a non-group type gives METHOD_CONTACT_MESSAGE_LIST.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest,
                isFromSearch ? METHOD_SEARCH_MESSAGES
                        :(chatType == Chat.GROUP
                ? METHOD_GROUP_MESSAGE_LIST : METHOD_CONTACT_MESSAGE_LIST));
    }

    /**
     * Works like requestChatMessageList without the search branch. The body and
     * MessageListResponse decoding are identical, and only the tag moves to the _from variants.
     */
    public void requestPreviousChatMessageList(String data, int chatType,
                                       Response.Listener<MessageListResponse> listener,
                                       Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<MessageListResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, MessageListResponse.class);

        // Chat.GROUP selects METHOD_PREVIOUS_GROUP_MESSAGE_LIST, and every other chatType falls
        // through to METHOD_PREVIOUS_CONTACT_MESSAGE_LIST.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest,
                (chatType == Chat.GROUP
                ? METHOD_PREVIOUS_GROUP_MESSAGE_LIST : METHOD_PREVIOUS_CONTACT_MESSAGE_LIST));
    }

    /**
     * Request for retrieve Participants list of particular group.
     */
    public void requestGroupParticipantList(String data, Response.Listener<ParticipantListResponse> listener,
                                            Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<ParticipantListResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, ParticipantListResponse.class);

        // Tagged METHOD_GROUP_PARTICIPANT_LIST (project_member_list), and the reply is decoded as
        // ParticipantListResponse.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_GROUP_PARTICIPANT_LIST);
    }

    /**
     * Request for sending new group/contact message.
     */
    public void requestNewMessage(String data, int chatType, Response.Listener<NewMessageResponse> listener,
                                  Response.ErrorListener errorListener){
        String url = BASE_URL;

        // The only request in this class that sets its own headers. Under HTTP, Connection: close
        // asks that the connection be closed after this reply instead of kept open for reuse.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "close");

        // Uses the JacksonRequest constructor that also takes the header map, which sits between
        // url and data.
        JacksonRequest<NewMessageResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, headers, data,
                        listener, errorListener, NewMessageResponse.class);

        // The only method here that goes through addToMessageRequestQueue rather than
        // addToRequestQueue. Chat.GROUP picks METHOD_GROUP_CREATE_MESSAGE, and any other chatType
        // picks METHOD_CONTACT_CREATE_MESSAGE.
        VolleyManager.getInstance(mCtx)
                .addToMessageRequestQueue(jsonRequest,
                        chatType == Chat.GROUP
                                ? METHOD_GROUP_CREATE_MESSAGE : METHOD_CONTACT_CREATE_MESSAGE);
    }

    /**
     * Request for edit message of particular group/contact chat.
     */
    public void requestEditMessage(String data, int chatType,
                                   Response.Listener<EditMessageResponse> listener,
                                   Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<EditMessageResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, EditMessageResponse.class);

        // Chat.GROUP selects message_edit, and any other chatType selects contact_message_edit.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest,
                chatType == Chat.GROUP
                        ? METHOD_GROUP_EDIT_MESSAGE : METHOD_CONTACT_EDIT_MESSAGE);
    }

    /**
     * Posts the body and decodes the reply as DeleteMessageResponse. The tag is picked from a pair
     * of delete tags by comparing chatType with Chat.GROUP.
     */
    public void requestDeleteMessage(String data, int chatType,
                                     Response.Listener<DeleteMessageResponse> listener,
                                     Response.ErrorListener errorListener){
        String url = BASE_URL;

        // Decodes into DeleteMessageResponse, the same class requestDeleteMultiMessage uses, so
        // both deletes share one listener type.
        JacksonRequest<DeleteMessageResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, DeleteMessageResponse.class);

        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest,
                chatType == Chat.GROUP
                        ? METHOD_GROUP_DELETE_MULTI_MESSAGE : METHOD_CONTACT_DELETE_MULTI_MESSAGE);
    }

    /**
     * Takes the same parameters and response type as requestDeleteMessage. The two differ only in
     * which pair of delete tags chatType chooses between.
     */
    public void requestDeleteMultiMessage(String data, int chatType,
                                     Response.Listener<DeleteMessageResponse> listener,
                                     Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<DeleteMessageResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, DeleteMessageResponse.class);

        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest,
                chatType == Chat.GROUP
                        ? METHOD_GROUP_DELETE_MESSAGE : METHOD_CONTACT_DELETE_MESSAGE);
    }

    /**
     * Request for user details.
     * Retrieves detail of user.
     */
    public void requestUserDetail(String data,
                                  Response.Listener<UserProfileResponse> listener,
                                  Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<UserProfileResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, UserProfileResponse.class);

        // Tagged METHOD_USER_DETAILS, and the reply is decoded as UserProfileResponse.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_USER_DETAILS);
    }

    /**
     * Request to edit user details.
     */
    public void requestEditUserDetail(String data,
                                      Response.Listener<EditProfileResponse> listener,
                                      Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<EditProfileResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, EditProfileResponse.class);

        // Tagged METHOD_EDIT_USER_DETAILS (user_profile_edit), and the reply is decoded as
        // EditProfileResponse.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_EDIT_USER_DETAILS);
    }

    /**
     * Request to create new group with particular team members
     */
    public void requestCreateGroup(String data,
                                   Response.Listener<NewGroupResponse> listener,
                                   Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<NewGroupResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, NewGroupResponse.class);

        // Tagged METHOD_CREATE_GROUP, whose value is project_create. The group tags use project
        // wording throughout.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_CREATE_GROUP);
    }

    /**
     * Request to edit existing group.
     */
    public void requestEditGroup(String data,
                                 Response.Listener<EditGroupResponse> listener,
                                 Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<EditGroupResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, EditGroupResponse.class);

        // Tagged METHOD_EDIT_GROUP (project_edit), and the reply is decoded as EditGroupResponse.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_EDIT_GROUP);
    }

    /**
     * Request to add new member to existing group
     */
    public void requestAddParticipants(String data,
                                       Response.Listener<AddParticipantsResponse> listener,
                                       Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<AddParticipantsResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, AddParticipantsResponse.class);

        // Tagged METHOD_ADD_PARTICIPANTS, whose value is invite_member.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_ADD_PARTICIPANTS);
    }

    /**
     * Request to remove Member from existing group
     */
    public void requestRemoveParticipant(String data,
                                         Response.Listener<RemoveParticipantsResponse> listener,
                                         Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<RemoveParticipantsResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, RemoveParticipantsResponse.class);

        // Tagged METHOD_REMOVE_PARTICIPANT, whose value is delete_member.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_REMOVE_PARTICIPANT);
    }

    /**
     * Request for media list of a group/contact chat.
     */
    public void requestMediaList(String data, int chatType,
                                 Response.Listener<MediaListResponse> listener,
                                 Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<MediaListResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, MediaListResponse.class);

        // Chat.GROUP selects project_files_list, and every other chatType selects
        // contact_files_list. The MediaListResponse decoding is the same for both.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest,
                chatType == Chat.GROUP
                        ? METHOD_GROUP_MEDIA_LIST : METHOD_CONTACT_MEDIA_LIST);
    }

    /**
     * Request to send a broadcast push notification.
     */
    public void requestBroadcast(String data,
                                 Response.Listener<BroadcastResponse> listener,
                                 Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<BroadcastResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, BroadcastResponse.class);

        // Tagged METHOD_SEND_BROADCAST, and the reply is decoded as BroadcastResponse.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_SEND_BROADCAST);
    }

    /**
     * Request to delete existing group.
     */
    public void requestDeleteGroup(String data,
                                   Response.Listener<DeleteGroupResponse> listener,
                                   Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<DeleteGroupResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, DeleteGroupResponse.class);

        // Tagged METHOD_DELETE_GROUP, whose value is delete_project.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_DELETE_GROUP);
    }

    /**
     * Request to view detail of particular group.
     */
    public void requestGroupDetail(String data,
                                   Response.Listener<GroupDetailResponse> listener,
                                   Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<GroupDetailResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener,errorListener, GroupDetailResponse.class);

        // Tagged METHOD_GROUP_DETAIL (project_detail), and the reply is decoded as
        // GroupDetailResponse.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_GROUP_DETAIL);
    }

    /**
     * Request to reset password of a user who forgot it.
     */
    public void requestResetPassword(String data,
                                     Response.Listener<ForgotPasswordResponse> listener,
                                     Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<ForgotPasswordResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, ForgotPasswordResponse.class);

        // Tagged METHOD_FORGOT_PASSWORD (forgotpassword), even though the method is named for
        // resetting.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_FORGOT_PASSWORD);
    }

    /**
     * Request to change password of already existing user.
     */
    public void requestChangePassword(String data,
                                      Response.Listener<ChangePasswordResponse> listener,
                                      Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<ChangePasswordResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, ChangePasswordResponse.class);

        // Tagged METHOD_CHANGE_PASSWORD, and the reply is decoded as ChangePasswordResponse.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_CHANGE_PASSWORD);
    }

    /**
     * Request to verify a new member.
     */
    public void requestMemberVerification(String data,
                                          Response.Listener<VerifyUserResponse> listener,
                                          Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<VerifyUserResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, VerifyUserResponse.class);

        // Tagged METHOD_VERIFY_NEW_MEMBER, and the reply is decoded as VerifyUserResponse.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_VERIFY_NEW_MEMBER);
    }

    /**
     * Request to logout account from the device.
     */
    public void requestLogout(String data,
                              Response.Listener<LogoutResponse> listener,
                              Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<LogoutResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, LogoutResponse.class);

        // Tagged METHOD_LOGOUT. Like every method here, it queues the request and returns without
        // waiting.
        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_LOGOUT);
    }

    /**
     * Posts the body and decodes an OrganizationListResponse under METHOD_ORG_LIST. It is distinct
     * from requestOrganizationTeamList, which uses team_list and OrganizationTeamListResponse.
     */
    public void requestOrganizationList(String data,
                                        Response.Listener<OrganizationListResponse> listener,
                                        Response.ErrorListener errorListener){
        String url = BASE_URL;

        JacksonRequest<OrganizationListResponse> jsonRequest =
                new JacksonRequest<>(Request.Method.POST, url, data,
                        listener, errorListener, OrganizationListResponse.class);

        VolleyManager.getInstance(mCtx).addToRequestQueue(jsonRequest, METHOD_ORG_LIST);
    }


    /**
     * Tag strings passed to VolleyManager with each queued request. Each one is referenced by
     * exactly one method in this class. Being public static final String literals, they are
     * compile-time constants that Java copies into any other class reading them, so a changed
     * value reaches those classes only when they are recompiled.
     */
    public final static String METHOD_ORG_LIST = "organization_list";

    public final static String METHOD_TEAM_SIGN_UP = "signup";

    public final static String METHOD_INVITE_TEAM_MEMBER = "contact_add_action";

    public final static String METHOD_TEAM_SIGN_IN = "login_team";

    public final static String METHOD_LOGIN = "login";

    public final static String METHOD_ORG_TEAM_LIST = "team_list";

    public final static String METHOD_CHAT_LIST = "chat_list";

    /**
     * Group message-list tags use project_ values and contact ones use contact_ values. Only
     * requestChatMessageList picks between these non-_from list tags.
     */
    public final static String METHOD_GROUP_MESSAGE_LIST = "project_message_list";

    /**
     * The _from list tags are chosen only by requestPreviousChatMessageList.
     */
    public final static String METHOD_PREVIOUS_GROUP_MESSAGE_LIST = "project_message_list_from";

    public final static String METHOD_CONTACT_MESSAGE_LIST = "contact_message";

    public final static String METHOD_PREVIOUS_CONTACT_MESSAGE_LIST = "contact_message_from";

    public final static String METHOD_GROUP_PARTICIPANT_LIST = "project_member_list";

    /**
     * message_create and contact_message_create are the only tags sent through
     * addToMessageRequestQueue.
     */
    public final static String METHOD_GROUP_CREATE_MESSAGE = "message_create";

    public final static String METHOD_CONTACT_CREATE_MESSAGE = "contact_message_create";

    public final static String METHOD_GROUP_EDIT_MESSAGE = "message_edit";

    public final static String METHOD_CONTACT_EDIT_MESSAGE = "contact_message_edit";

    /**
     * The four delete tags below are split between requestDeleteMessage and
     * requestDeleteMultiMessage, each method choosing between a group and a contact value by
     * chatType.
     */
    public final static String METHOD_GROUP_DELETE_MESSAGE = "delete_message";

    public final static String METHOD_CONTACT_DELETE_MESSAGE = "contact_message_delete";

    public final static String METHOD_GROUP_DELETE_MULTI_MESSAGE = "delete_multi_message";

    public final static String METHOD_CONTACT_DELETE_MULTI_MESSAGE = "contact_multi_message_delete";

    public final static String METHOD_USER_DETAILS = "user_details";

    public final static String METHOD_EDIT_USER_DETAILS = "user_profile_edit";

    public final static String METHOD_CREATE_GROUP = "project_create";

    public final static String METHOD_EDIT_GROUP = "project_edit";

    /**
     * Group membership tags use member wording: invite_member for adding and delete_member for
     * removing.
     */
    public final static String METHOD_ADD_PARTICIPANTS = "invite_member";

    public final static String METHOD_REMOVE_PARTICIPANT = "delete_member";

    /**
     * Media tags follow the same group/contact split, chosen in requestMediaList.
     */
    public final static String METHOD_GROUP_MEDIA_LIST = "project_files_list";

    public final static String METHOD_CONTACT_MEDIA_LIST = "contact_files_list";

    public final static String METHOD_GROUP_DETAIL = "project_detail";

    /**
     * Used by requestResetPassword.
     */
    public final static String METHOD_FORGOT_PASSWORD = "forgotpassword";

    public final static String METHOD_VERIFY_NEW_MEMBER = "verify_new_member";

    public final static String METHOD_CHANGE_PASSWORD = "change_password";

    public final static String METHOD_DELETE_GROUP = "delete_project";

    public final static String METHOD_SEND_BROADCAST = "broadcast_pushnotification";

    public final static String METHOD_LOGOUT = "logout";

    /**
     * Sent only when requestChatMessageList is called with isFromSearch true, whatever chatType
     * is.
     */
    public final static String METHOD_SEARCH_MESSAGES = "search_messages";
}
