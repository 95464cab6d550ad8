/*
 * Holds one account's id, name, a hash of its password and a progress state; the plain password is
 * passed to StringUtils.md5 at construction and is not stored.
 */
package com.obmevio.android.widget.model;

import com.obmevio.android.WGSDK;
import com.obmevio.android.utility.StringUtils;

public class LoginAccount {

    private String userId;
    private String userName;
    private String passwordHash;
    private State state;

    public LoginAccount(String userId, String userName, String password, boolean isNewAccount) {
        this.userId = userId;
        this.userName = userName;
        this.passwordHash = StringUtils.md5(password);
        this.state = isNewAccount ? State.New : State.Old;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public State getState() {
        return state;
    }

    /**
     * Moves one step: New to Old; Old to Done if WGSDK has a guest login click listener at that
     * moment, otherwise to Freeze; Freeze to Done; Done stays Done.
     */
    public void advanceState() {
        switch (state) {
            case New:
                state = State.Old;
                break;
            case Old:
                state = WGSDK.get().hasGuestLoginClickListener() ? State.Done : State.Freeze;
                break;
            case Freeze:
                state = State.Done;
                break;
        }
    }

    public enum State {
        New, Old, Freeze, Done
    }

}
