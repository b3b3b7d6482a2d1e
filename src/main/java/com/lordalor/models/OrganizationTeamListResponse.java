/*
 * Maps the JSON reply listing an organization's team members, with status and message, ignoring
 * unknown keys.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrganizationTeamListResponse {

    @JsonProperty("status")
    private String apiStatus;

    @JsonProperty("Message")
    public String apiMessage;

    /**
     * The members arrive under the JSON key "users".
     */
    @JsonProperty("users")
    public ArrayList<User> orgTeamList;

    /**
     * Null status reads as failure.
     */
    public boolean isSuccess() {
        return this.apiStatus != null && apiStatus.equalsIgnoreCase("Success");
    }

}
