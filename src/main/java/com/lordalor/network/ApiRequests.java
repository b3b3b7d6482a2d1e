/*
 * Each public static method turns its arguments into one JSON object and returns its serialized
 * text. A fixed "method" key names the server operation, and the other arguments go under fixed
 * keys. The methods share no state and need no call order. Each one creates its own JSONObject,
 * fills it, logs it and calls toString. Numeric ids are written as JSON strings in the builders up
 * to editUserDetailRequest and as JSON numbers from createGroupRequest onward, so the same key can
 * be typed differently per operation. Message builders compare chatType with constants from Chat
 * to choose between a group and a contact form of an operation, which changes both the method name
 * and the id key.
 */
package com.lordalor.network;

import android.util.Log;

import com.lordalor.models.Chat;
import com.lordalor.models.Message;
import com.lordalor.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON request bodies sent to the server.
 * Each builder returns null if the JSON could not be built.
 */

public class ApiRequests {

    /**
     * Sends version as a JSON number, while loginRequest and userDetailRequest send theirs as a
     * string. The catch takes any Exception rather than only JSONException, so any failure in the
     * body also ends in null.
     */
    public static String organizationListRequest(String email, int version) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "organization_list");
            // With org.json, put with a null value removes the key, so a null email makes the key
            // absent rather than JSON null; the same holds for every String argument in these
            // builders.
            parentJObj.put("email", email);

            parentJObj.put("version", version);

            Log.d("lordalor", "organizationListResponse: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * The body holds only the method value and the email, with no team, tokenId or userId. Like
     * organizationListRequest, it catches any Exception, not only JSONException.
     */
    public static String createTeamRequest(String email) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "signup");
            parentJObj.put("email", email);

            Log.d("lordalor", "createTeamRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * userId is turned into a JSON string with String.valueOf, so 42 goes out as "42" rather than
     * 42; team and tokenId are the values the later builders also carry.
     */
    public static String inviteTeamMemberRequest(String team, String tokenId, long userId, String email) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "contact_add_action");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", String.valueOf(userId));
            parentJObj.put("email", email);

            Log.d("lordalor", "inviteTeamMemberRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * version is sent as a JSON number beside team; the body holds no email, token or password.
     */
    public static String teamSignInRequest(int version, String team) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "login_team");
            parentJObj.put("version", version);
            parentJObj.put("team", team);

            Log.d("lordalor", "teamSignInRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * version is written as a string with Integer.toString, so 12 goes out as "12", and
     * device_type is always the literal "android". logoutRequest sends the same deviceId and
     * device_type pair.
     */
    public static String loginRequest(String team, String email, String password, String deviceId, int version) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "login");
            parentJObj.put("team", team);
            parentJObj.put("email", email);
            parentJObj.put("password", password);
            parentJObj.put("deviceId", deviceId);
            parentJObj.put("version", Integer.toString(version));
            parentJObj.put("device_type", "android");
            // The body holds the password, so it is not logged
            Log.d("lordalor", "loginRequest");
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * Carries only team and email, both as given, with no token or user id.
     */
    public static String forgotPasswordRequest(String team, String email) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "forgotpassword");
            parentJObj.put("team", team);
            parentJObj.put("email", email);

            Log.d("lordalor", "forgotPasswordRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * The three password arguments go out unchanged under password, rpassword and actual_password,
     * and userId goes out as a string. No comparison of password with rPassword happens here.
     */
    public static String changePasswordRequest(String team, long userId, String tokenId, String password, String rPassword, String actualPassword) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "change_password");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", String.valueOf(userId));
            parentJObj.put("password", password);
            parentJObj.put("rpassword", rPassword);
            parentJObj.put("actual_password", actualPassword);

            // The body holds passwords, so it is not logged
            Log.d("lordalor", "changePasswordRequest");
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * Paging values become strings: offset 40 and pageLength 20 go out as "limit_from":"40" and
     * "limit_length":"20". searchTeam is sent under search, and role is sent as given.
     */
    public static String organizationTeamListRequest(String team, String tokenId, long userId, int offset, int pageLength, String searchTeam, String role) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "team_list");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", String.valueOf(userId));
            parentJObj.put("limit_from", Integer.toString(offset));
            parentJObj.put("limit_length", Integer.toString(pageLength));
            parentJObj.put("search", searchTeam);
            parentJObj.put("role", role);

            Log.d("lordalor", "organizationTeamListRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;

    }

    /**
     * Same keys and string conversions as organizationTeamListRequest, so paging works the same
     * way; only the method value differs.
     */
    public static String chatListRequest(String team, String tokenId, long userId, int offset, int pageLength, String searchTeam, String role) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "chat_list");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", String.valueOf(userId));
            parentJObj.put("limit_from", Integer.toString(offset));
            parentJObj.put("limit_length", Integer.toString(pageLength));
            parentJObj.put("search", searchTeam);
            parentJObj.put("role", role);

            Log.d("lordalor", "chatListRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * Both ids go through Long.toString, which gives the same decimal text as String.valueOf in
     * the neighbouring builders, e.g. 7 becomes "7".
     */
    public static String participantListRequest(String team, String tokenId, long userId, long projectId) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "project_member_list");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", Long.toString(userId));
            parentJObj.put("project_id", Long.toString(projectId));

            Log.d("lordalor", "participantListRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * Pages a group's messages by offset: limitFrom 0 and limitLength 30 give "limit_from":"0" and
     * "limit_length":"30". An overload of the same name takes a message id in the second-to-last
     * position. With int arguments there, Java picks this version because (int, int) is more
     * specific than (long, int).
     */
    public static String groupMessageListRequest(String team, String tokenId, long userId, long projectId, String role, String search, int limitFrom, int limitLength) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "project_message_list");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", String.valueOf(userId));
            parentJObj.put("project_id", Long.toString(projectId));
            parentJObj.put("role", role);
            parentJObj.put("search", search);
            parentJObj.put("limit_from", Integer.toString(limitFrom));
            parentJObj.put("limit_length", Integer.toString(limitLength));

            Log.d("lordalor", "groupMessageListRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * Contact form of the offset-based list, with contact_id in place of project_id and
     * contact_message as the method. The same overload rule applies: int arguments select this
     * version over the message-id one below.
     */
    public static String contactMessageListRequest(String team, String tokenId, long userId, long contactId, String role, String search, int limitFrom, int limitLength) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "contact_message");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", String.valueOf(userId));
            parentJObj.put("contact_id", Long.toString(contactId));
            parentJObj.put("role", role);
            parentJObj.put("search", search);
            parentJObj.put("limit_from", Integer.toString(limitFrom));
            parentJObj.put("limit_length", Integer.toString(limitLength));

            Log.d("lordalor", "contactMessageListRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * Anchors the page at a message instead of an offset: messageId goes under message_id as a
     * string and no limit_from is sent. Java selects this overload only when the second-to-last
     * argument is a long or a Long; an int there selects the offset version above.
     */
    public static String groupMessageListRequest(String team, String tokenId, long userId, long projectId, String role, String search, long messageId, int limitLength) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "project_message_list_from");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", String.valueOf(userId));
            parentJObj.put("project_id", Long.toString(projectId));
            parentJObj.put("role", role);
            parentJObj.put("search", search);
            parentJObj.put("message_id", Long.toString(messageId));
            parentJObj.put("limit_length", Integer.toString(limitLength));

            Log.d("lordalor", "groupPreviousMessageListRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * Contact counterpart of the message-anchored group list: contact_id replaces project_id and
     * the method is contact_message_from. Selection between the two contactMessageListRequest
     * overloads follows the same long-versus-int rule.
     */
    public static String contactMessageListRequest(String team, String tokenId, long userId, long contactId, String role, String search, long messageId, int limitLength) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "contact_message_from");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", String.valueOf(userId));
            parentJObj.put("contact_id", Long.toString(contactId));
            parentJObj.put("role", role);
            parentJObj.put("search", search);
            parentJObj.put("message_id", Long.toString(messageId));
            parentJObj.put("limit_length", Integer.toString(limitLength));

            Log.d("lordalor", "contactPreviousMessageListRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * The body's shape depends on chatType. The group form adds project_id, project_title and an
     * optional mention list. The contact form adds contact_id and contactUserId, so title and
     * userIdList are ignored for contacts and contactUserId is ignored for groups. is_file is
     * always present as 1 or 0.
     */
    public static String sendMessageRequest(String team, String tokenId, long userId, long contactUserId, String description, int chatType, long id, String title, long tempId, boolean isFile, long fileSize, ArrayList<Long> userIdList) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();

            // chatType 1 is a group chat, anything else a contact chat
            parentJObj.put("method", chatType == Chat.GROUP ? "message_create" : "contact_message_create");
            parentJObj.put("team", team);

            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", String.valueOf(userId));
            parentJObj.put("description", description);
            parentJObj.put("is_file", isFile ? 1 : 0);

            // This uses the same comparison as the method choice above, so the method name and the
            // id keys always belong to the same form.
            if (chatType == Chat.GROUP) {

                parentJObj.put("project_id", Long.toString(id));
                parentJObj.put("project_title", title);
                // A null list leaves mentionUserId out entirely, while an empty list sends an
                // empty array.
                if (userIdList != null) {

                    JSONArray userIdJArr = new JSONArray();
                    // Each id is wrapped in its own object, so a list of 5 and 9 gives
                    // [{"id":5},{"id":9}]. A null element fails when unboxed to long, and that
                    // NullPointerException is not caught by the JSONException handler.
                    for (long mentionUserId : userIdList) {
                        JSONObject userIdJObj = new JSONObject();
                        userIdJObj.put("id", mentionUserId);
                        userIdJArr.put(userIdJObj);
                    }

                    parentJObj.put("mentionUserId", userIdJArr);
                }

            } else {

                parentJObj.put("contact_id", Long.toString(id));
                parentJObj.put("contactUserId", Long.toString(contactUserId));
            }

            // size is added only for files, so a message with isFile false never carries it,
            // whatever fileSize holds.
            if (isFile)
                parentJObj.put("size", fileSize);
            // temp_id is sent in both forms and as a JSON number, unlike the string ids above.
            parentJObj.put("temp_id", tempId);
            Log.d("lordalor", "sendMessageRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestStr;
    }

    /**
     * Follows sendMessageRequest's group and contact split, but sends no project_title, file
     * fields or temp_id. messageId goes under message_id as a string.
     */
    public static String editMessageRequest(String team, String tokenId, long userId, long messageId, String description, int chatType, long id, long contactUserId, ArrayList<Long> userIdList) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", chatType == Chat.GROUP ? "message_edit" : "contact_message_edit");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", String.valueOf(userId));
            parentJObj.put("message_id", String.valueOf(messageId));
            parentJObj.put("description", description);

            if (chatType == Chat.GROUP) {

                parentJObj.put("project_id", Long.toString(id));

                // Same mention rule as in sendMessageRequest: a null list omits the key, and an
                // empty list sends [].
                if (userIdList != null) {

                    JSONArray userIdJArr = new JSONArray();
                    for (long mentionUserId : userIdList) {
                        JSONObject userIdJObj = new JSONObject();
                        userIdJObj.put("id", mentionUserId);
                        userIdJArr.put(userIdJObj);
                    }

                    parentJObj.put("mentionUserId", userIdJArr);
                }

            } else {

                parentJObj.put("contactUserId", Long.toString(contactUserId));
                parentJObj.put("contact_id", Long.toString(id));
            }

            Log.d("lordalor", "editMessageRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestStr;
    }

    /**
     * Returns from inside the try instead of through a local; the null after the catch is reached
     * only when a put or toString throws.
     */
    public static String deleteMessageRequest(String team, String tokenId, long userId, long messageId, int chatType, long id, long contactUserId) {

        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", chatType == Chat.GROUP ? "delete_message" : "contact_message_delete");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", String.valueOf(userId));
            parentJObj.put("message_id", String.valueOf(messageId));
            // This test is against Chat.CONTACT, while the method name and id key test Chat.GROUP.
            // A chatType equal to neither gets the contact method and contact_id but no
            // contactUserId.
            if (chatType == Chat.CONTACT) {

                parentJObj.put("contactUserId", String.valueOf(contactUserId));
            }
            // A single comparison picks the key, so project_id and contact_id never appear
            // together; the id is sent as a string in either case.
            parentJObj.put(chatType == Chat.GROUP ? "project_id" : "contact_id", Long.toString(id));

            Log.d("lordalor", "deleteMessageRequest: " + parentJObj.toString());
            return parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * All ids go into one array under message_id, in list order, taken from each Message's id
     * field. An empty list sends [], and a null list throws NullPointerException from the loop,
     * which the JSONException catch does not handle.
     */
    public static String deleteMultiMessageRequest(String team, String tokenId, long userId, ArrayList<Message> messageList, int chatType, long id, long contactUserId) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", chatType == Chat.GROUP ? "delete_multi_message" : "contact_multi_message_delete");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", String.valueOf(userId));

            JSONArray idJArr = new JSONArray();
            for (Message message : messageList)
                idJArr.put(message.id);
            parentJObj.put("message_id", idJArr);

            // Same split as deleteMessageRequest: contactUserId depends on Chat.CONTACT, while the
            // method and id key depend on Chat.GROUP.
            if (chatType == Chat.CONTACT)
                parentJObj.put("contactUserId", String.valueOf(contactUserId));
            parentJObj.put(chatType == Chat.GROUP ? "project_id" : "contact_id", Long.toString(id));

            Log.d("lordalor", "deleteMultiMessageRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestStr;
    }

    /**
     * Both ids and version go out as strings, e.g. version 3 becomes "3".
     */
    public static String userDetailRequest(String team, String tokenId, long userId, long contactUserId, int version) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "user_details");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", Long.toString(userId));
            parentJObj.put("contactUserId", Long.toString(contactUserId));
            parentJObj.put("version", Integer.toString(version));

            Log.d("lordalor", "userDetailRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * Every map entry is copied after the fixed keys, so an entry named method, team, tokenId or
     * userId replaces the value set above. The keys of a HashMap are distinct, so its varying
     * iteration order does not change the result. A null value leaves its key out, and a null
     * valueMap throws NullPointerException outside the catch.
     */
    public static String editUserDetailRequest(String team, String tokenId, long userId, HashMap<String, String> valueMap) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "user_profile_edit");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", Long.toString(userId));

            for (Map.Entry<String, String> value : valueMap.entrySet())
                parentJObj.put(value.getKey(), value.getValue());

            Log.d("lordalor", "editUserDetailRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * From this builder on, userId is put as a long, so it appears as a JSON number such as 42
     * rather than "42".
     */
    public static String createGroupRequest(String team, String tokenId, long userId, String title, String description) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "project_create");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", userId);
            parentJObj.put("title", title);
            parentJObj.put("description", description);

            Log.d("lordalor", "createGroupRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * Same body as createGroupRequest plus projectId as a JSON number under project_id. Its log
     * line uses the createGroupRequest label, so log output from the two builders cannot be told
     * apart by label.
     */
    public static String editGroupRequest(String team, String tokenId, long userId, long projectId, String title, String description) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "project_edit");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", userId);
            parentJObj.put("project_id", projectId);
            parentJObj.put("title", title);
            parentJObj.put("description", description);

            Log.d("lordalor", "createGroupRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * userIds is a single string sent unchanged under members. Its content and format are not
     * checked here.
     */
    public static String addNewParticipantsRequest(String team, String tokenId, long userId, long projectId, String userIds) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "invite_member");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", userId);
            parentJObj.put("project_id", projectId);
            parentJObj.put("members", userIds);

            Log.d("lordalor", "addNewParticipantsRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * participantId goes under member_id, and projectId under project_id, both as JSON numbers.
     */
    public static String removeParticipantRequest(String team, String tokenId, long userId, long projectId, long participantId) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "delete_member");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", userId);
            parentJObj.put("project_id", projectId);
            parentJObj.put("member_id", participantId);

            Log.d("lordalor", "removeParticipantRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * Types are mixed here: userId and projectId are JSON numbers, while limit_from and
     * limit_length are strings, so offset 0 with pageLength 50 gives "limit_from":"0" and
     * "limit_length":"50".
     */
    public static String groupMediaList(String team, String tokenId, long userId, long projectId, int offset, int pageLength) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "project_files_list");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", userId);
            parentJObj.put("project_id", projectId);
            parentJObj.put("limit_from", Integer.toString(offset));
            parentJObj.put("limit_length", Integer.toString(pageLength));

            Log.d("lordalor", "groupMediaList: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * Contact counterpart of groupMediaList, with contactId as a JSON number under contact_id and
     * the same string paging keys.
     */
    public static String contactMediaList(String team, String tokenId, long userId, long contactId, int offset, int pageLength) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "contact_files_list");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", userId);
            parentJObj.put("contact_id", contactId);
            parentJObj.put("limit_from", Integer.toString(offset));
            parentJObj.put("limit_length", Integer.toString(pageLength));

            Log.d("lordalor", "contactMediaList: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * jsonData is put as a string, so any JSON text in it is escaped into one string value rather
     * than nested as an object. A reader of the body gets it back as text.
     */
    public static String broadcastRequest(String team, String tokenId, long userId, String jsonData) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "broadcast_pushnotification");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", userId);
            parentJObj.put("jsonData", jsonData);

            Log.d("lordalor", "broadcastRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * The id parameter goes under project_id as a JSON number, next to userId, which is also a
     * number.
     */
    public static String deleteGroupRequest(String team, String tokenId, long userId, long id) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "delete_project");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", userId);
            parentJObj.put("project_id", id);

            Log.d("lordalor", "deleteGroupRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * source is logged first and is not part of the body; "" + source turns a null source into the
     * text null. Both log calls here use Logger instead of Log.d.
     */
    public static String groupDetailRequest(String team, String tokenId, long userId, long id, String source) {

        String requestStr = null;
        try {

            Logger.log("" + source);
            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "project_detail");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", userId);
            parentJObj.put("project_id", id);

            Logger.log("groupDetailRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * contactUserId and role are sent as given, with both ids as JSON numbers.
     */
    public static String verifyOrgMemberRequest(String team, String tokenId, long userId, long contactUserId, String role) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "verify_new_member");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", userId);
            parentJObj.put("contactUserId", contactUserId);
            parentJObj.put("role", role);

            Log.d("lordalor", "verifyOrgMemberRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

    /**
     * Sends the same deviceId and literal device_type as loginRequest, plus tokenId and userId.
     * userId is a JSON number here.
     */
    public static String logoutRequest(String team, long userId, String tokenId, String deviceId) {

        String requestStr = null;
        try {

            JSONObject parentJObj = new JSONObject();
            parentJObj.put("method", "logout");
            parentJObj.put("team", team);
            parentJObj.put("tokenId", tokenId);
            parentJObj.put("userId", userId);
            parentJObj.put("device_type", "android");
            parentJObj.put("deviceId", deviceId);

            Log.d("lordalor", "logoutRequest: " + parentJObj.toString());
            requestStr = parentJObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestStr;
    }

}
