/*
 * Maps the JSON reply listing a group's members, with status and message, ignoring unknown keys.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParticipantListResponse {

    @JsonProperty("status")
    private String apiStatus;

    @JsonProperty("Message")
    public String apiMessage;

    /**
     * Members come from "member_list" as User objects.
     */
    @JsonProperty("member_list")
    public ArrayList<User> participantList;

    /**
     * Null status reads as failure.
     */
    public boolean isSuccess() {
        return this.apiStatus != null && apiStatus.equalsIgnoreCase("Success");
    }

}
