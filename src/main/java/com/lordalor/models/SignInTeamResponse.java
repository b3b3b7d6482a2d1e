/*
 * Maps the reply to signing into a team, carrying the organization id, status and message.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SignInTeamResponse {

    @JsonProperty("status")
    private String apiStatus;

    /**
     * Stays 0 when the reply has no org_id, since Jackson leaves an absent primitive at its
     * default.
     */
    @JsonProperty("org_id")
    public long orgId;

    @JsonProperty("Message")
    public String apiMessage;

    public boolean isSuccess() {
        return this.apiStatus != null && apiStatus.equalsIgnoreCase("Success");
    }

}
