/*
 * Same reply shape as the delete-message reply except "message_id" is kept as a String; isSuccess
 * is true only for a non-null status matching "Success" in any case.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EditMessageResponse {
    @JsonProperty("status")
    private String apiStatus;

    @JsonProperty("message_id")
    public String messageId;

    public String updated;

    @JsonProperty("Message")
    public String apiMessage;

    public boolean isSuccess(){
        return apiStatus!=null && apiStatus.equalsIgnoreCase("Success");
    }

}
