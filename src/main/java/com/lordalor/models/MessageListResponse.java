/*
 * Reads status, "Message" and a "message_list" array of Message objects; messageList has no
 * initializer, so it stays null when the key is absent.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageListResponse {
    @JsonProperty("status")
    private String apiStatus;

    @JsonProperty("Message")
    public String apiMessage;

    @JsonProperty("message_list")
    public ArrayList<Message> messageList;

    public boolean isSuccess(){
        return apiStatus!=null && apiStatus.equalsIgnoreCase("Success");
    }
}
