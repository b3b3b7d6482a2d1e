/*
 * Unwraps the "profile" object of a JSON reply into a User, ignoring other keys.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileWrapper {

    @JsonProperty("profile")
    public User user;

}
