/*
 * Stand-in for a Google Sign-In account (Google Play services, not served here): accounts are
 * equal when their ids are.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String id;

    GoogleSignInAccount(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GoogleSignInAccount && id.equals(((GoogleSignInAccount) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
