/*
 * Stand-in for Firebase's instance ID result (see FirebaseInstanceId): the token alone.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    /**
     * Firebase's version also declares getId().
     */
    String getToken();
}
