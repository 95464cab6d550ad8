/*
 * Reports a continued login as a task value, keyed "login_continue" with the given date. execute
 * first asks the user context whether this date still needs reporting, and if not it fails at once
 * without any request. Otherwise it resolves the server code as the other events do and sends the
 * task request, with this object as its callback.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.call.adapter.ApiCallback;

public class LoginContinueEvent implements AppEvent, ApiCallback<ApiResponse> {
    private String serverCode;
    private String date;
    private EventCallback callback;
    private String roleId;

    public LoginContinueEvent(String serverCode, String date) {
        this(serverCode, date, "");
    }

    public LoginContinueEvent(String serverCode, String date, String roleId) {
        this.serverCode = serverCode;
        this.date = date;
        this.roleId = roleId;
    }

    @Override
    public void execute(EventCallback eventCallback) {
        this.callback = eventCallback;

        // The refusal goes through onFailed, so the caller's EventCallback still receives an
        // EventError.
        if (!WGSDK.get().getUserContext().needsLoginContinue(this.date)) {
            this.onFailed(new EventError("Login continue only request once a day."));
            return;
        }

        WGSDK.get().toServerCode(this.serverCode, this.roleId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String value) {
                ApiClient.getInstance().getTaskService().addTaskValue("", value,
                        "login_continue", date).enqueue(LoginContinueEvent.this);
            }

            @Override
            public void onFailed(EventError error) {
                LoginContinueEvent.this.onFailed(error);
            }
        });
    }

    @Override
    public void onSuccess(ApiResponse response) {
        // Unlike the sibling events, both results check for a null EventCallback, so execute(null)
        // runs without a listener.
        if (this.callback != null) {
            this.callback.onEventResponse(null);
        }
    }

    @Override
    public void onFailed(EventError error) {
        if (this.callback != null) {
            this.callback.onEventResponse(error);
        }
    }
}
