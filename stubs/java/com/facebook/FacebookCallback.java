// Stand-in for the Facebook SDK's FacebookCallback: told how a login or share that went out for an
// activity result ended.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
