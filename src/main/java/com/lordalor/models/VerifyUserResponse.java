/*
 * Maps a user verification reply whose single User arrives under the "users" key, with status and
 * message.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VerifyUserResponse {

    @JsonProperty("status")
    private String apiStatus;

    @JsonProperty("Message")
    public String apiMessage;

    public User users;

    public boolean isSuccess() {
        return this.apiStatus != null && apiStatus.equalsIgnoreCase("Success");
    }

}
