/*
 * A participant id paired with an admin flag, read from and written to JSON.
 */
package com.lordalor.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Participant {

    @JsonProperty("id")
    public long id;

    @JsonProperty("isAdmin")
    public boolean isAdmin;

    /**
     * Jackson builds instances through this no-argument constructor when reading JSON.
     */
    public Participant() {
    }

    @JsonIgnore
    public Participant(long id, boolean isAdmin) {
        this.id = id;
        this.isAdmin = isAdmin;
    }

}
