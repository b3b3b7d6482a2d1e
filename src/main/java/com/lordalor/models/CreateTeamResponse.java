/*
 * Maps a reply's "status" and "Message" keys, skipping unknown ones; isSuccess holds only when
 * status is present and equals "Success", case aside.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateTeamResponse {
    @JsonProperty("status")
    private String apiStatus;

    @JsonProperty("Message")
    public String apiMessage;

    public boolean isSuccess(){
        return apiStatus!=null && apiStatus.equalsIgnoreCase("Success");
    }

}
