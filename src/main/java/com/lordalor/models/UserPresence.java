/*
 * Turns a user's presence code and logout time into display text. OFFLINE and ONLINE map to fixed
 * words. AWAY and any unknown code fall through to last-seen text built from the logout time, or
 * an empty string when that time is missing or not positive. The long form prefixes a local
 * date-time, and the short form uses a compact last-seen string from Utils.
 */
package com.lordalor.models;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordalor.utils.Utils;

public class UserPresence {

    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;
    public static final int AWAY = 2;

    @JsonProperty("loginTimestamp")
    private Long loginTime;

    /**
     * Boxed so an absent logoutTimestamp stays null and yields empty last-seen text.
     */
    @JsonProperty("logoutTimestamp")
    private Long logoutTime;

    @JsonProperty("status")
    public int status;

    @JsonIgnore
    public String getFormattedPresence(Context context) {
        String formattedStr;

        switch (status) {
            case OFFLINE:
                formattedStr = "Offline";
                break;

            case ONLINE:
                formattedStr = "Online";
                break;

            // Status 2, or a code such as 5 that matches no case, lands here.
            case AWAY:
            default:
                // A logout time of 0 or below is treated as unknown.
                if (logoutTime != null && logoutTime > 0) {
                    formattedStr = "Last Seen: " + Utils.convertFromMsToLocalDateTime(logoutTime);
                } else {
                    formattedStr = "";
                }
        }

        return formattedStr;
    }

    @JsonIgnore
    public String getSmallFormattedPresence() {
        String formattedStr;

        switch (status) {
            case OFFLINE:
                formattedStr = "Offline";
                break;

            case ONLINE:
                formattedStr = "Online";
                break;

            // Same fall-through as the long form; only the Utils formatter differs.
            case AWAY:
            default:
                if (logoutTime != null && logoutTime > 0) {
                    formattedStr = Utils.formatTimeToLastSeenStr(logoutTime);
                } else {
                    formattedStr = "";
                }
        }

        return formattedStr;
    }

}
