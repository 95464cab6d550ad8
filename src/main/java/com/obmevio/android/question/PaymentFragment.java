/*
 * Fills a list of payment records from one request made while the view is built, showing each
 * record as order id, finish time, price and status label. The request's success callback replaces
 * the adapter's items, and a failure shows the error in an alert. A search button opens the
 * client's log URL in whatever app handles ACTION_VIEW. The view holder and adapter are inner
 * classes so they can use the fragment's getString and the shared date format.
 */
package com.obmevio.android.question;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.PaymentInfo;
import com.obmevio.android.api.response.PaymentResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.call.adapter.ApiCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.widget.view.EmptyRecyclerView;
import com.obmevio.android.widget.view.TopSpacingDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the user's payment records. The list is fetched only for ObmeVio or third-party accounts,
 * and the empty view shows otherwise.
 */
public class PaymentFragment extends BaseWidgetFragment {
    /**
     * One instance is shared by every row; the English locale keeps the digit forms the same
     * whatever the device language, and the time zone is the device default.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
    private PaymentAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_payment;
    }

    @Override
    protected void initViews(View view) {
        EmptyRecyclerView recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new TopSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.space3)));
        adapter = new PaymentAdapter();
        recyclerView.setAdapter(adapter);
        View emptyView = view.findViewById(R.id.textview_empty);
        // The empty view is registered with the list; the adapter stays empty until the request
        // succeeds, and stays empty for good when the request is not made.
        recyclerView.setEmptyView(emptyView);

        if (WGSDK.get().getUserContext().isObmeVioOrThirdParty()) {
            ApiClient.getInstance().getMainService()
                    .getPaymentList("", "")
                    .enqueue(new ApiCallback<PaymentResponse>() {
                        @Override
                        public void onSuccess(PaymentResponse result) {
                            // A null data list clears the adapter instead of failing; see
                            // setItems.
                            adapter.setItems(result.getData());
                        }

                        @Override
                        public void onFailed(EventError error) {
                            showMessage(error.getMessage());
                        }
                    });
        }

        Button searchButton = (Button) view.findViewById(R.id.button_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the log URL to whatever activity handles ACTION_VIEW; this fragment keeps
                // no search state of its own.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.getInstance().getLogUrl())));
            }
        });
    }

    private class PaymentViewHolder extends RecyclerView.ViewHolder {
        private TextView numberText;
        private TextView dateText;
        private TextView priceText;
        private TextView statusText;

        PaymentViewHolder(View view) {
            super(view);
            numberText = (TextView) view.findViewById(R.id.textview_pay_number);
            dateText = (TextView) view.findViewById(R.id.textview_pay_date);
            priceText = (TextView) view.findViewById(R.id.textview_pay_price);
            statusText = (TextView) view.findViewById(R.id.textview_pay_status);
        }

        void bind(PaymentInfo info) {
            numberText.setText(getString(R.string.wgstring_pay_number, info.getOrderPayId()));
            // The finish time is scaled from seconds to milliseconds with a long multiply, so
            // 1500000000 becomes 1500000000000 without overflowing int arithmetic.
            dateText.setText(getString(R.string.wgstring_pay_date, dateFormat.format(info.getExchangeFinishedDate() * 1000L)));
            // If the amount has a fraction, the cast drops it, so 99.9 would show as 99.
            priceText.setText(getString(R.string.wgstring_pay_price, (int)info.getTwdMoney()));

            String text = "";
            int status = info.getExchangeStatus();
            // Codes -2, -1, 0 and 1 select the failed, waiting, doing and success strings in that
            // order; any other code leaves the inner text empty, and the outer status string still
            // wraps it.
            switch (status) {
                case -2:
                    text = getString(R.string.wgstring_pay_status_failed);
                    break;
                case -1:
                    text = getString(R.string.wgstring_pay_status_waiting);
                    break;
                case 0:
                    text = getString(R.string.wgstring_pay_status_doing);
                    break;
                case 1:
                    text = getString(R.string.wgstring_pay_status_success);
                    break;
            }

            statusText.setText(getString(R.string.wgstring_pay_status, text));
        }
    }


    private class PaymentAdapter extends RecyclerView.Adapter<PaymentViewHolder> {
        private LayoutInflater inflater;
        private List<PaymentInfo> items;

        {
            items = new ArrayList<>();
        }

        @Override
        public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater is taken from the first parent's context and reused for every later
            // row.
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }
            return new PaymentViewHolder(inflater.inflate(R.layout.item_payment, parent, false));
        }

        @Override
        public void onBindViewHolder(PaymentViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Copies the given elements into the adapter's own list, so later changes to the caller's
         * list do not reach the adapter; null just empties it. notifyDataSetChanged then redraws
         * every row.
         */
        void setItems(List<PaymentInfo> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }
    }
}
