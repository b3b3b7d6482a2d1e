/*
 * Reads status, "Message" and a "detail" object parsed as a Chat, which stays null when absent;
 * unknown keys are ignored.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupDetailResponse {
    @JsonProperty("status")
    private String apiStatus;

    @JsonProperty("Message")
    public String apiMessage;

    @JsonProperty("detail")
    public Chat group;

    public boolean isSuccess(){
        return apiStatus!=null && apiStatus.equalsIgnoreCase("Success");
    }
}
