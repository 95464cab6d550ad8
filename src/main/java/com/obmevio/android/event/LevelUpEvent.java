/*
 * Reports a level-up as a task value. execute stores the EventCallback and resolves the server
 * code and role id through WGSDK.toServerCode. It then sends addTaskValue with the resolved value,
 * the "level_up" key and the level, using this object as the request callback. Failures from
 * either step, and the final result, all reach the stored EventCallback, with null meaning
 * success.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.call.adapter.ApiCallback;

public class LevelUpEvent implements AppEvent, ApiCallback<ApiResponse> {
    private String serverCode;
    private String level;
    private EventCallback callback;
    private String roleId;

    public LevelUpEvent(String serverCode, String level) {
        this(serverCode, level, "");
    }

    public LevelUpEvent(String serverCode, String level, String roleId) {
        this.serverCode = serverCode;
        this.level = level;
        this.roleId = roleId;
    }

    @Override
    public void execute(EventCallback eventCallback) {
        this.callback = eventCallback;

        WGSDK.get().toServerCode(this.serverCode, this.roleId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String value) {
                ApiClient.getInstance().getTaskService().addTaskValue("", value, "level_up",
                        level).enqueue(LevelUpEvent.this);
            }

            @Override
            public void onFailed(EventError error) {
                LevelUpEvent.this.onFailed(error);
            }
        });
    }

    @Override
    public void onSuccess(ApiResponse response) {
        // The callback is set only by execute, so execute must run before any result arrives;
        // there is no null check here.
        this.callback.onEventResponse(null);
    }

    @Override
    public void onFailed(EventError error) {
        this.callback.onEventResponse(error);
    }
}
