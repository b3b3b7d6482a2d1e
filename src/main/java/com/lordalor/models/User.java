/*
 * Represents a person as the server's JSON describes them (ids, names, contact details,
 * organization and group roles, validity flag, tokens) and lets it pass between Android components
 * as a Parcelable. Name setters capitalize the first letter. Role checks compare a trimmed,
 * lowercased role with the role constants. matches filters users by full name or user name for
 * search.
 */
package com.lordalor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordalor.utils.Utils;

import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Parcelable {

    /* Possible organization roles */
    public static final String OWNER = "owner";
    public static final String ADMIN = "admin";
    public static final String RESTRICTED = "restricted";
    public static final String USER = "user";

    @JsonProperty("userId")
    public long id;

    @JsonProperty("contact_id")
    public long contactId;

    @JsonProperty("first_name")
    public String firstName;

    @JsonProperty("last_name")
    public String lastName;

    @JsonProperty("username")
    public String userName;

    public String email;

    @JsonProperty("avatar")
    public String avatarUrl;

    @JsonProperty("org_role")
    public String organizationRole;

    @JsonProperty("role")
    public String groupRole;

    public String about;

    /**
     * Only 1 marks a valid user, as isValidUser checks; 0 or any other value counts as invalid.
     */
    @JsonProperty("is_valid")
    public int isValid;

    @JsonProperty("tokenId")
    public String tokenId;

    @JsonProperty("firebase_auth_token")
    public String firebaseAuthToken;

    /**
     * Excluded from JSON and not written to the parcel, so it comes back null after parceling.
     */
    @JsonIgnore
    public String lastSystemMessageKey;

    public User() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering one side without the
     * other shifts every later value. firebaseAuthToken and lastSystemMessageKey are not carried
     * and come back null.
     */
    public User(Parcel in) {
        id = in.readLong();
        contactId = in.readLong();
        firstName = in.readString();
        lastName = in.readString();
        userName = in.readString();
        email = in.readString();
        avatarUrl = in.readString();
        organizationRole = in.readString();
        groupRole = in.readString();
        about = in.readString();
        isValid = in.readInt();
        tokenId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this order in step with the Parcel constructor; a new field must be added at the same
     * position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(contactId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(userName);
        dest.writeString(email);
        dest.writeString(avatarUrl);
        dest.writeString(organizationRole);
        dest.writeString(groupRole);
        dest.writeString(about);
        dest.writeInt(isValid);
        dest.writeString(tokenId);
    }

    /**
     * Android uses CREATOR to rebuild a User, or an array of them, from a parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Stores the name through Utils.capitalizeFirstLetter; writing the public field directly skips
     * that step.
     */
    public void setFirstName(String firstName) {
        this.firstName = Utils.capitalizeFirstLetter(firstName);
    }

    public void setLastName(String lastName) {
        this.lastName = Utils.capitalizeFirstLetter(lastName);
    }

    @JsonIgnore
    public String getFullName() {
        // With first " ann " and last null: "ann" + " " + "" gives "ann ", trimmed to "ann"; both
        // null gives "".
        String firstNameStr = (firstName != null) ? firstName.trim() : "";
        String lastNameStr = (lastName != null) ? lastName.trim() : "";
        return (firstNameStr + " " + lastNameStr).trim();
    }

    @JsonIgnore
    public boolean isOrganizationOwner() {
        return organizationRole != null && organizationRole.trim().toLowerCase(Locale.getDefault()).equals(OWNER);
    }

    @JsonIgnore
    public boolean isOrganizationAdmin() {
        return organizationRole != null && organizationRole.trim().toLowerCase(Locale.getDefault()).equals(ADMIN);
    }

    @JsonIgnore
    public boolean isRestricted() {
        return organizationRole != null && organizationRole.trim().toLowerCase(Locale.getDefault()).equals(RESTRICTED);
    }

    @JsonIgnore
    public boolean isValidUser() {
        return isValid == 1;
    }

    /**
     * Uses the group role, not the organization role, so a user can be a group admin while holding
     * the plain organization role.
     */
    @JsonIgnore
    public boolean isGroupAdmin() {
        return groupRole != null && groupRole.trim().toLowerCase(Locale.getDefault()).equals(ADMIN);
    }

    /**
     * Only the fields are lowercased, so callers pass a lowercase keyword: "jo" matches full name
     * "John Smith", but "Jo" never matches. A null keyword throws once a field is non-null.
     */
    public boolean matches(String searchKeyword) {
        return (compareWithField(getFullName(), searchKeyword) ||
                compareWithField(userName, searchKeyword));
    }

    private boolean compareWithField(String field, String searchKeyword) {
        return (field != null && field.toLowerCase(Locale.getDefault()).contains(searchKeyword));
    }

}
