/*
 * Pairs a user name with whether that user is typing; the empty constructor lets Jackson build it
 * from JSON.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TypingStatus {

    public String userName;
    public boolean isTyping;

    public TypingStatus() {
    }

    public TypingStatus(String userName, boolean isTyping) {
        this.userName = userName;
        this.isTyping = isTyping;
    }

}
