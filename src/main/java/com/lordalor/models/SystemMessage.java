/*
 * Holds an event message stored in Firebase: an action code, creation text, group type, project
 * and user data, plus a server timestamp. On write, getTimestamp supplies the Firebase server-time
 * placeholder instead of a local time. On read, setTimestamp stores the number the server filled
 * in.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.firebase.client.ServerValue;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemMessage {

    public int action;

    @JsonProperty("created")
    public String created;

    @JsonProperty("groupType")
    public String groupType;

    @JsonProperty("groupTypeName")
    public String groupTypeName;

    @JsonProperty("project_id")
    public long projectId;

    @JsonProperty("project_title")
    public String projectTitle;

    @JsonProperty("users_data")
    public String userData;

    public SystemMessage() {
    }

    // Placeholder that the Firebase server replaces with its own time on write.
    public Map<String, String> getTimestamp() {
        return ServerValue.TIMESTAMP;
    }

    /**
     * Receives the numeric time read back from Firebase, which getTimestamp never returns.
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Gives 0 when no timestamp was read, so callers never receive null.
     */
    @JsonIgnore
    public Long getTimestampLong() {
        return timestamp != null ? timestamp : 0;
    }

    /**
     * Boxed so an absent value stays null until getTimestampLong turns it into 0.
     */
    private Long timestamp;

}
