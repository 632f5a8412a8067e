// Stand-in for the Facebook SDK's AccessToken: the signed-in account of the stand-in LoginManager.
package com.facebook;

public class AccessToken {
    private final String userId;
    final String email;

    public AccessToken(String userId, String email) {
        this.userId = userId;
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }
}
