/*
 * Builds references into a Firebase backend whose URL is read from a JVM system property with a
 * fallback. It attaches a child listener to a system-message node that resumes from a timestamp
 * kept in local SQLite through SqlManager. When no timestamp is stored, it fetches the newest
 * message once, saves and reports its timestamp, then listens from there. The string and int
 * constants name node keys, status fields and action codes.
 */
package com.lordalor.firebase;

import android.content.Context;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.lordalor.database.SqlManager;
import com.lordalor.models.MyCreds;
import com.lordalor.models.SystemMessage;

public class FirebaseHelper {
	
	public static final String NODE_USERS = "users";
	public static final String NODE_CONTACTS = "contacts";
	public static final String NODE_GROUPS = "groups";
	public static final String NODE_GROUP_INFO = "groupInfo";
	public static final String NODE_MESSAGES = "messages";
	public static final String NODE_PRESENCE = "presence";
	public static final String NODE_TYPING = "typingStatus";
	public static final String NODE_SYSTEM_MESSAGE = "systemMessage";
	public static final String NODE_BROADCAST = "broadcasts";
	public static final String NODE_PROFILE = "profile";
	
	public static final String STATUS = "status";
	public static final String LOGIN_TIMESTAMP = "loginTimestamp";
	public static final String LOGOUT_TIMESTAMP = "logoutTimestamp";		
	
	public static final String FIREBASE_TEMP_PWD = "YOUR_FIREBASE_PASSWORD";
	
	public static final int ACTION_JOINED_NEW_GROUP = 1;
	public static final int ACTION_NEW_USER_JOINED_GROUP = 2;
	public static final int ACTION_LEFT_GROUP = 3;
	public static final int ACTION_USER_LEFT_GROUP = 4;
	public static final int ACTION_GROUP_DELETED = 5;
	public static final int ACTION_SELF_GROUP_CREATE = 6;
	
	/**
	 * Read once at class load, so changing the property later affects neither this constant nor
	 * the authentication server set below.
	 */
	public static final String BASE_URL = System.getProperty("lordalor.firebase.url", "https://chat-backend.example/");

	static {
		// firebase-client refuses unauth() on a host outside firebaseio.com until an authentication server is set
		Firebase.getDefaultConfig().setAuthenticationServer(BASE_URL);
	}
	
	/**
	 * Each call makes a new reference under a child keyed by the org name held in MyCreds, so
	 * paths built from it are scoped to that organisation.
	 */
	public static Firebase getBaseRef(Context context){
		return new Firebase(BASE_URL).child(MyCreds.getInstance(context).mOrgName);
	}
	
	/**
	 * context, systemRef and l are required, and timestampListener may be null. Removing l first
	 * keeps repeated calls from attaching it twice.
	 */
	public static void attachSystemMessageListener(final Context context,final Firebase systemRef,final ChildEventListener l,TimestampUpdateListener timestampListener){
		if(context==null || systemRef==null || l==null){
			throw new NullPointerException("Parameters cannot be null");
		}
		systemRef.removeEventListener(l);
		SqlManager manager = SqlManager.getInstance(context);
		manager.openDatabase();
		long mostRecentTimestamp = manager.getLastSystemTimestamp();
		
		// Zero means no timestamp is stored. For example, if the newest message's timestamp is
		// 1500, 1500 is saved and l is attached with startAt(1500). Because startAt is inclusive,
		// l also receives that message.
		if(mostRecentTimestamp == 0){
			//fetch the most recent data timestamp if its not stored
			systemRef.limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
				
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					if(!dataSnapshot.hasChildren()){
						//nothing stored yet: listen from the start
						systemRef.orderByChild("timestamp").startAt(0).addChildEventListener(l);
					}
					for (DataSnapshot messageSnapshot: dataSnapshot.getChildren()) {
						SystemMessage sm = messageSnapshot.getValue(SystemMessage.class);
		                // A missing timestamp counts as 0, which attaches l from the very
		                // beginning.
		                long timestamp = sm.getTimestampLong()!=null?sm.getTimestampLong():0;
		                // The callback runs after the outer method has closed its database, so it
		                // opens its own handle.
		                SqlManager manager = SqlManager.getInstance(context);
		                manager.openDatabase();
		                manager.updateLastSystemTimestamp(timestamp);
		                manager.closeDatabase();
		                if(timestampListener !=null)timestampListener.onTimestampUpdated(timestamp);
		                //add listener from the received timestamp
		                systemRef.removeEventListener(l);
		                systemRef.orderByChild("timestamp").startAt(timestamp).addChildEventListener(l); 
		            }
				}
				
				@Override
				public void onCancelled(FirebaseError firebaseError) {
				}
			});	
		}else{
			// A stored timestamp is reported at once, and l resumes from it, again including the
			// message at exactly that timestamp.
			if(timestampListener !=null)timestampListener.onTimestampUpdated(mostRecentTimestamp);
			systemRef.orderByChild("timestamp").startAt(mostRecentTimestamp).addChildEventListener(l);
		}
		manager.closeDatabase();
	}
			
	/**
	 * Receives the timestamp l starts from. In the fetch branch this call arrives asynchronously,
	 * after attachSystemMessageListener has returned.
	 */
	public interface TimestampUpdateListener{
		public void onTimestampUpdated(long timestamp);
	}
	
}
