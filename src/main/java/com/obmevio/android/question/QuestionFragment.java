/*
 * Lets the user choose a group and then a server within that group, then opens
 * QuestionStep2Fragment with the choice. For ObmeVio or third-party accounts, initViews sends two
 * requests: one returns the group and server maps that populateGroups turns into spinner items,
 * and the other returns the reply count and link that bindLastReply shows. Choosing a group
 * refills the server spinner through loadServers, and choosing a server writes its id into
 * questionInfo. questionInfo goes to the next step as a serializable argument, but only when
 * neither spinner is at position 0.
 */
package com.obmevio.android.question;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.call.adapter.ApiCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.widget.model.QuestionEntry;
import com.obmevio.android.widget.view.HintArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuestionFragment extends BaseWidgetFragment {
    private Spinner groupSpinner;
    private Spinner serverSpinner;
    private ArrayAdapter<GroupItem> groupAdapter;
    private ArrayAdapter<ServerItem> serverAdapter;
    private TextView lastReplyText;
    /**
     * Stays null until getServers succeeds; while it is null, populateGroups produces no groups.
     */
    private ResponseData responseData;
    /**
     * Zero, with a null link, until getReplyNotify succeeds; with a null or empty link, a tap on
     * the reply text does nothing.
     */
    private int lastReplyCount;
    private String lastReplyLink;

    /**
     * serverCode holds the chosen server id and is cleared whenever the group changes.
     */
    private QuestionEntry questionInfo = new QuestionEntry();

    /**
     * Rebuilds the group list from the response, where groups maps group id to name and servers
     * maps group id to a map of server id to name. For groups {"7":"East"} and servers
     * {"7":{"s1":"One"}}, the result is one item East holding server s1 named One. If the whole
     * servers map is null, every item keeps a null server list, and loadServers then adds no
     * servers.
     */
    private void populateGroups() {
        groupAdapter.clear();
        if (responseData != null && responseData.getGroups() != null) {
            // Items follow the map's own iteration order; the code does not sort them.
            for (String groupId : responseData.getGroups().keySet()) {
                GroupItem item = new GroupItem();
                item.groupName = responseData.getGroups().get(groupId);
                if (responseData.getServers() != null) {
                    item.servers = new ArrayList<>();

                    Map<String, String> serverMap = responseData.getServers().get(groupId);
                    // A group the servers map leaves out has no servers
                    if (serverMap != null) {
                        for (String serverId : serverMap.keySet()) {
                            item.servers.add(new ServerItem(serverId, serverMap.get(serverId)));
                        }
                    }
                }
                groupAdapter.add(item);
            }
        }
        groupAdapter.notifyDataSetChanged();
    }

    private void bindLastReply() {
        // Text and listener are set together; the listener reads lastReplyLink at tap time, so it
        // always opens the latest link.
        lastReplyText.setText(getString(R.string.wgstring_last_reply, lastReplyCount));
        lastReplyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(lastReplyLink)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lastReplyLink)));
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_question;
    }

    @Override
    protected void initViews(View view) {
        // Both requests run only for ObmeVio or third-party accounts. Other users see empty
        // spinners and a zero count.
        if (WGSDK.get().getUserContext().isObmeVioOrThirdParty()) {
            // The callbacks use groupAdapter and lastReplyText, which are assigned further down,
            // so they must be delivered after initViews returns.
            ApiClient.getInstance().getMainService()
                    .getServers("")
                    .enqueue(new ApiCallback<ApiResponse>() {
                        @Override
                        public void onSuccess(ApiResponse result) {
                            responseData = result.getData();
                            populateGroups();
                        }

                        @Override
                        public void onFailed(EventError error) {
                            showMessage(error.getMessage());
                        }
                    });

            ApiClient.getInstance()
                    .getMainService()
                    .getReplyNotify("").enqueue(new ApiCallback<ApiResponse>() {
                @Override
                public void onSuccess(ApiResponse result) {
                    lastReplyCount = result.getData().getCount();
                    lastReplyLink = result.getData().getLink();
                    bindLastReply();
                }

                @Override
                public void onFailed(EventError error) {
                    showMessage(error.getMessage());
                }
            });
        }

        groupSpinner = (Spinner) view.findViewById(R.id.spinner_group);
        // Both spinners get their layout prompt through a HintArrayAdapter; the request button
        // treats position 0 as no choice.
        groupAdapter = new HintArrayAdapter<>(getActivity(), R.layout.item_dropdown_more, groupSpinner.getPrompt());
        groupAdapter.setDropDownViewResource(R.layout.item_dropdown);
        groupSpinner.setAdapter(groupAdapter);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner also reports its initial selection, so loadServers runs once without any
                // user choice.
                loadServers(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        serverSpinner = (Spinner) view.findViewById(R.id.spinner_server);
        serverAdapter = new HintArrayAdapter<>(getActivity(), R.layout.item_dropdown_more, serverSpinner.getPrompt());
        serverAdapter.setDropDownViewResource(R.layout.item_dropdown);
        serverSpinner.setAdapter(serverAdapter);
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ServerItem item = serverAdapter.getItem(position);
                // A null item leaves the previous serverCode in place.
                if (item != null) {
                    questionInfo.serverCode = item.serverId;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // On the first build responseData is null, so the group spinner starts empty until the
        // callback fills it; when the view is rebuilt on return from the back stack, the retained
        // response fills it at once.
        populateGroups();
        lastReplyText = (TextView) view.findViewById(R.id.button_last_reply);
        // Like the groups, the count and link kept on this fragment are shown again when the view
        // is rebuilt.
        bindLastReply();
        Button requestButton = (Button) view.findViewById(R.id.button_request_question);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with either spinner at position 0 does nothing and shows no message.
                if (groupSpinner.getSelectedItemPosition() != 0 && serverSpinner.getSelectedItemPosition() != 0) {
                    Fragment fragment = new QuestionStep2Fragment();
                    Bundle bundle = new Bundle();
                    // Stored under the key BUNDLE_QUESTION_INFO together with the serverCode the
                    // server spinner last wrote.
                    bundle.putSerializable("BUNDLE_QUESTION_INFO", questionInfo);
                    fragment.setArguments(bundle);
                    navigateTo(fragment);
                }
            }
        });
    }

    private void loadServers(int position) {
        // The server selection is reset before the list is replaced, so a server from the previous
        // group does not stay selected.
        serverSpinner.setSelection(0);
        serverAdapter.clear();
        GroupItem item = groupAdapter.getItem(position);
        if (item != null) {
            List<ServerItem> servers = item.servers;
            if (servers != null) {
                serverAdapter.addAll(servers);
                // serverCode is cleared only when the group has a server list; a group with a null
                // list leaves the old code in place.
                questionInfo.serverCode = null;
            }
        }
        serverAdapter.notifyDataSetChanged();
    }

    private class GroupItem {
        String groupName;
        List<ServerItem> servers;

        /**
         * ArrayAdapter shows each item through toString, so the group name is the spinner's text.
         */
        @Override
        public String toString() {
            return groupName;
        }
    }

    private class ServerItem {
        final String serverId;
        final String serverName;

        ServerItem(String serverId, String serverName) {
            this.serverId = serverId;
            this.serverName = serverName;
        }

        /**
         * The server name, not its id, is what the spinner displays.
         */
        @Override
        public String toString() {
            return serverName;
        }
    }
}
