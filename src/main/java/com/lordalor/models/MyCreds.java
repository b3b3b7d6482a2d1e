/*
 * Holds the signed-in user's credentials, organization and role, cached in one static instance
 * that is filled from SqlManager on first use. getInstance opens the database, reads the stored
 * creds and closes it again. clear removes the stored user, cancels the GCM ping alarm, signs out
 * of Firebase and drops the cache. reset drops the cache and reloads it at once. Role checks
 * compare the trimmed, lowercased role with the User role constants.
 */
package com.lordalor.models;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.firebase.client.Firebase;
import com.lordalor.database.SqlManager;
import com.lordalor.firebase.FirebaseHelper;
import com.lordalor.utils.Utils;

import java.util.Locale;

public class MyCreds {

    public long mUserId;
    public String mUserName;
    public String mTokenId;
    public long mOrgId;
    public String mOrgName;
    public String mOrgRole;
    public String mFirebaseAuthToken;

    /**
     * Shared by every caller; null means not loaded yet, so the next getInstance call reads the
     * database again.
     */
    private static MyCreds instance = null;

    public MyCreds() {
    }

    /**
     * Not synchronized, and if getCreds yields null, each later call repeats the database read.
     */
    public static MyCreds getInstance(Context context) {
        if (instance == null) {
            SqlManager sqlManger = SqlManager.getInstance(context);
            sqlManger.openDatabase();
            instance = sqlManger.getCreds();
            sqlManger.closeDatabase();
        }
        return instance;
    }

    /**
     * Afterwards getInstance reads the now cleared table, not the old user.
     */
    public static void clear(Context context) {
        // Clear the db.
        SqlManager sqlManger = SqlManager.getInstance(context);
        sqlManger.openDatabase();
        sqlManger.clearUser();
        sqlManger.closeDatabase();

        // Cancel the GCM ping alarm.
        Utils.cancelGCMPingAlarm(context);

        // Logout from firebase.
        Firebase ref = new Firebase(FirebaseHelper.BASE_URL);
        ref.unauth();

        // Clear the cached instance.
        instance = null;
    }

    /**
     * Forces a fresh read, for example after the stored creds were rewritten.
     */
    public static void reset(Context context) {
        instance = null;
        getInstance(context);
    }

    @JsonIgnore
    public boolean isOrganizationOwner() {
        // A role of " Owner " trims and lowercases to "owner" and matches; a null role gives
        // false.
        return this.mOrgRole != null && this.mOrgRole.trim().toLowerCase(Locale.getDefault()).equals(User.OWNER);
    }

    @JsonIgnore
    public boolean isOrganizationAdmin() {
        return this.mOrgRole != null && this.mOrgRole.trim().toLowerCase(Locale.getDefault()).equals(User.ADMIN);
    }

    @JsonIgnore
    public boolean isRestrictedUser() {
        return this.mOrgRole != null && this.mOrgRole.trim().toLowerCase(Locale.getDefault()).equals(User.RESTRICTED);
    }

    /**
     * Reads the organization role, so it returns the same result as isOrganizationAdmin.
     */
    @JsonIgnore
    public boolean isGroupAdmin() {
        return this.mOrgRole != null && this.mOrgRole.trim().toLowerCase(Locale.getDefault()).equals(User.ADMIN);
    }

}
