/*
 * Maps the JSON reply to a sent message: server date, file and message ids, status and message,
 * with unknown keys skipped.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NewMessageResponse {

    @JsonProperty("status")
    private String apiStatus;

    @JsonProperty("date")
    public String created;

    @JsonProperty("file_id")
    public long fileId;

    @JsonProperty("message_id")
    public long messageId;

    @JsonProperty("Message")
    public String apiMessage;

    /**
     * True only for a present status equal to "Success", ignoring case.
     */
    public boolean isSuccess() {
        return this.apiStatus != null && apiStatus.equalsIgnoreCase("Success");
    }

}
