/*
 * Last step of the question form. It prefills the text box with the chosen type's content. Send
 * posts the server code, category, type id and current text to createService. On success it stores
 * the returned unfreeze time, shows a confirmation and calls clearFragmentsQuickly.
 */
package com.obmevio.android.question;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.call.adapter.ApiCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.widget.model.QuestionEntry;

public class QuestionStep3Fragment extends BaseWidgetFragment {
    private EditText questionInput;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_question_step3;
    }

    @Override
    protected void initViews(View rootView) {
        final QuestionEntry questionInfo = (QuestionEntry)getArguments().getSerializable("BUNDLE_QUESTION_INFO");
        this.questionInput = (EditText)rootView.findViewById(R.id.edittext_question);
        // questionType must already be set by step 2, since its content is read here without a
        // null check.
        this.questionInput.setText(questionInfo.questionType.getContent());
        ((Button)rootView.findViewById(R.id.button_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type id must be a decimal string, or parseInt throws before the request is
                // sent. The text is read at click time, so any edits are included.
                ApiClient.getInstance().getMainService().createService("", questionInfo.serverCode,
                        questionInfo.category, Integer.parseInt(questionInfo.questionType.getId()), "",
                        QuestionStep3Fragment.this.questionInput.getText().toString())
                        .enqueue(new ApiCallback<ApiResponse>() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        // The unfreeze time is saved to the user context before the fragments are
                        // cleared.
                        WGSDK.get().getUserContext().setUnfreezeTime(response.getData().getUnfreezeTime());
                        showMessage(getString(R.string.wgstring_request_question_success));
                        WGSDK.get().clearFragmentsQuickly();
                    }

                    @Override
                    public void onFailed(EventError error) {
                        showMessage(error.getMessage());
                    }
                });
            }
        });
    }
}
