/*
 * Maps a JSON reply listing organizations, with status and message.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class OrganizationListResponse {

    @JsonProperty("status")
    private String apiStatus;

    @JsonProperty("Message")
    public String apiMessage;

    /**
     * Filled from the JSON key "organizations", matched by field name.
     */
    public ArrayList<Organization> organizations;

    public boolean isSuccess() {
        return this.apiStatus != null && apiStatus.equalsIgnoreCase("Success");
    }

}
