/*
 * Maps a user profile reply: the User, its contact id, status and message, with unknown keys
 * skipped.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileResponse {

    @JsonProperty("status")
    private String apiStatus;

    /**
     * Read from the top level of the reply, beside the User rather than inside it.
     */
    @JsonProperty("contact_id")
    public long contactId;

    @JsonProperty("user")
    public User user;

    @JsonProperty("Message")
    public String apiMessage;

    /**
     * Null status counts as failure; any case of "Success" counts as success.
     */
    public boolean isSuccess() {
        return this.apiStatus != null && apiStatus.equalsIgnoreCase("Success");
    }

}
