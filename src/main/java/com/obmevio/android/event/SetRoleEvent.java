/*
 * Sends a role's name and game uid to the main service's setRole once WGSDK.toServerCode has
 * resolved the server code and role id. execute stores the EventCallback, and this object is the
 * request callback, passing null on success or the EventError on failure.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.call.adapter.ApiCallback;

public class SetRoleEvent implements AppEvent, ApiCallback<ApiResponse> {
    private String serverCode;
    private String roleName;
    private String gameUid;
    private EventCallback callback;
    private String roleId;

    /**
     * Without a role id, an empty string is passed to toServerCode.
     */
    public SetRoleEvent(String serverCode, String roleName, String gameUid) {
        this(serverCode, roleName, gameUid, "");
    }

    public SetRoleEvent(String serverCode, String roleName, String gameUid, String roleId) {
        this.serverCode = serverCode;
        this.roleName = roleName;
        this.gameUid = gameUid;
        this.roleId = roleId;
    }

    @Override
    public void execute(EventCallback eventCallback) {
        this.callback = eventCallback;

        WGSDK.get().toServerCode(this.serverCode, this.roleId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String value) {
                ApiClient.getInstance().getMainService().setRole("", value, roleName, gameUid).enqueue(SetRoleEvent.this);
            }

            // A failure to resolve the server code skips setRole and is reported through the same
            // onFailed as a failed request.
            @Override
            public void onFailed(EventError error) {
                SetRoleEvent.this.onFailed(error);
            }
        });
    }

    @Override
    public void onSuccess(ApiResponse response) {
        this.callback.onEventResponse(null);
    }

    @Override
    public void onFailed(EventError error) {
        this.callback.onEventResponse(error);
    }
}
