/*
 * Verifies a phone number by SMS before account binding. The send button requests a code and the
 * verify button checks it; both use the zone code chosen in the country spinner and the same
 * purpose string. When the check succeeds, the zone and phone are stored on userContext and the
 * credential form opens. A successful send and every failure end in an alert, and verify makes no
 * request until the terms checkbox is ticked.
 */
package com.obmevio.android.question;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.call.adapter.ApiCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.utility.StringUtils;

public class PhoneVerifyFragment extends BaseWidgetFragment {
    private EditText phoneInput;
    private EditText codeInput;
    private Button sendButton;
    private Button verifyButton;
    private CheckBox agreeCheckBox;
    private Spinner countrySpinner;
    private ArrayAdapter<String> countryAdapter;

    private String[] zoneCodes;

    @Override
    protected void initViews(View view) {
        // Matched to the spinner by index, so this array must list zone codes in the same order as
        // wgstring_country_code and be at least as long.
        zoneCodes = getResources().getStringArray(R.array.wgstring_zone);

        phoneInput = (EditText) view.findViewById(R.id.edittext_phone);
        codeInput = (EditText) view.findViewById(R.id.edittext_verify_code);
        sendButton = (Button) view.findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading indicator stays up until showMessage in either callback dismisses
                // it.
                showLoading();

                ApiClient.getInstance().getMainService()
                        .sendSms(zoneCodes[countrySpinner.getSelectedItemPosition()], phoneInput.getText().toString(), "third-bind-verify")
                        .enqueue(new ApiCallback<ApiResponse>() {
                            @Override
                            public void onSuccess(ApiResponse result) {
                                showMessage(getString(R.string.wgstring_send_verify_code_success));
                            }

                            @Override
                            public void onFailed(EventError error) {
                                showMessage(error.getMessage());
                            }
                        });
            }
        });

        verifyButton = (Button) view.findViewById(R.id.button_verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the terms unticked, a warning is shown and nothing is sent.
                if (!agreeCheckBox.isChecked()) {
                    showMessage(getString(R.string.wgstring_terms_of_service_warning));
                } else {
                    showLoading();

                    // Captured as finals so the success callback stores exactly the values that
                    // were verified, even if the fields change while the request is pending.
                    final String phone = phoneInput.getText().toString();
                    final String zone = zoneCodes[countrySpinner.getSelectedItemPosition()];
                    ApiClient.getInstance().getMainService()
                            .validateSms(zone, phone, "third-bind-verify", codeInput.getText().toString())
                            .enqueue(new ApiCallback<ApiResponse>() {
                                @Override
                                public void onSuccess(ApiResponse result) {
                                    // This path does not go through showMessage, so the loading
                                    // indicator has to be dismissed here before moving on.
                                    hideLoading();
                                    userContext.setZoneAndPhone(zone, phone);
                                    navigateTo(new AccountBindFragment());
                                }

                                @Override
                                public void onFailed(EventError error) {
                                    showMessage(error.getMessage());
                                }
                            });
                }
            }
        });

        // Assigned after the verify listener that reads it; that works because the listener reads
        // the field only when tapped.
        agreeCheckBox = (CheckBox) view.findViewById(R.id.checkbox_licence);

        countrySpinner = (Spinner) view.findViewById(R.id.spinner_country_code);
        countryAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_dropdown2_more, getResources().getStringArray(R.array.wgstring_country_code));
        countryAdapter.setDropDownViewResource(R.layout.item_dropdown2);
        countrySpinner.setAdapter(countryAdapter);


        TextView licenceText = (TextView) view.findViewById(R.id.textview_licence);
        // Without this movement method, the anchors in the formatted text would not respond to
        // taps.
        licenceText.setMovementMethod(LinkMovementMethod.getInstance());
        // The four arguments supply opening and closing anchor tags around the terms part and the
        // privacy part of the string, and fromHtml turns those into links.
        licenceText.setText(StringUtils.fromHtml(getString(R.string.wgstring_terms_and_policy_checked,
                "<a href=\"https://www.gameportal.example/member/policy\">",
                "</a>",
                "<a href=\"https://www.gameportal.example/member/policyperson\">",
                "</a>")));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_phone_verify;
    }
}
