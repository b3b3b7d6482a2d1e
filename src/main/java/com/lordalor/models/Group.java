/*
 * Jackson-mapped group record; Chat.getGroup fills it from a group chat, copying every field
 * except avatarUrl, and participants starts as an empty list.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class Group {

    @JsonProperty("id")
    public long id;

    @JsonProperty("title")
    public String title;

    @JsonProperty("purpose")
    public String purpose;

    @JsonProperty("avatar")
    public String avatarUrl;

    @JsonProperty("created")
    public String created;

    @JsonProperty("updated")
    public String updated;

    @JsonProperty("participants")
    public ArrayList<Participant> participants = new ArrayList<>();

}
