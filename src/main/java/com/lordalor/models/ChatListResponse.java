/*
 * Reads status, "Message" and a "chats" array of Chat objects, ignoring unknown keys; chatList
 * starts empty, so a reply without "chats" leaves an empty list, not null.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatListResponse {
    @JsonProperty("status")
    private String apiStatus;

    @JsonProperty("Message")
    public String apiMessage;

    @JsonProperty("chats")
    public ArrayList<Chat> chatList = new ArrayList<>();

    public boolean isSuccess(){
        return apiStatus!=null && apiStatus.equalsIgnoreCase("Success");
    }
}
