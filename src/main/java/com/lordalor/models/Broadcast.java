/*
 * Jackson-mapped broadcast post whose text travels under "description" and edit flag under
 * "updated"; the key field stays out of JSON, and the timestamp goes out as a server placeholder
 * but comes back as a number.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.firebase.client.ServerValue;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Broadcast {

    @JsonIgnore
    public String key;

    @JsonProperty("description")
    public String message;

    public long userId;

    public String name;

    public String userName;

    private Long timestamp;

    @JsonProperty("updated")
    public boolean isEdited;

    /**
     * Serialization reads this getter, so Firebase receives ServerValue.TIMESTAMP and stores its
     * own clock; getTimestampLong gives 0 until setTimestamp supplies a value.
     */
    public Map<String,String> getTimestamp() {
        return ServerValue.TIMESTAMP;
    }

    @JsonIgnore
    public Long getTimestampLong(){
        return timestamp!=null?timestamp:0L;
    }

    public void setTimestamp(Long creationDate){
        this.timestamp = creationDate;
    }

}
