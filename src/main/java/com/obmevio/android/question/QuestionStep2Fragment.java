/*
 * Second step of the question form, for picking a category and a question type. initViews reads
 * the QuestionEntry from the arguments, requests the category list and wires two spinners.
 * Choosing a category refills the type spinner from that category's types, and choosing a type
 * stores it in the entry. Next passes the same entry on to QuestionStep3Fragment under the same
 * bundle key, but only once both spinners are off position 0.
 */
package com.obmevio.android.question;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.obmevio.android.R;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.QuestionTypeData;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.call.adapter.ApiCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.widget.model.QuestionEntry;
import com.obmevio.android.widget.view.HintArrayAdapter;

import java.util.Map;

public class QuestionStep2Fragment extends BaseWidgetFragment {
    private Spinner categorySpinner;
    private ArrayAdapter<CategoryItem> categoryAdapter;
    private Spinner typeSpinner;
    private ArrayAdapter<QuestionTypeData> typeAdapter;

    private QuestionEntry questionInfo;
    /**
     * Holds the last categories response; it is null until the request succeeds.
     */
    private ResponseData responseData;

    /**
     * Pairs a category key and label with the types listed under the same key in the response.
     */
    private class CategoryItem {
        String key;
        String label;
        Map<String, QuestionTypeData> types;

        /**
         * An ArrayAdapter shows items by toString, so the spinner row shows the label.
         */
        @Override
        public String toString() {
            return this.label;
        }
    }
    
    /**
     * Rebuilds the category list from responseData, with one item per category key and its types
     * looked up by that key. A missing types map or key leaves item.types null, and with no data
     * the list is only emptied.
     */
    private void populateCategories() {
        this.categoryAdapter.clear();
        if (this.responseData != null && this.responseData.getCategories() != null) {
            for (String key : this.responseData.getCategories().keySet()) {
                CategoryItem item = new CategoryItem();
                item.key = key;
                item.label = this.responseData.getCategories().get(key);
                if (this.responseData.getTypes() != null)
                    item.types = this.responseData.getTypes().get(key);
                this.categoryAdapter.add(item);
            }
        }
        // Runs even when nothing was added, so an emptied list is redrawn.
        this.categoryAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_question_step2;
    }

    @Override
    protected void initViews(View rootView) {
        // The reply stores the data and refills the category spinner through populateCategories.
        ApiClient.getInstance().getMainService().getCategories("").enqueue(new ApiCallback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                responseData = response.getData();
                populateCategories();
            }

            @Override
            public void onFailed(EventError error) {
                showMessage(error.getMessage());
            }
        });

        // The entry is shared with the spinner listeners, which write the category and the type
        // into it.
        questionInfo = (QuestionEntry)getArguments().getSerializable("BUNDLE_QUESTION_INFO");
        categorySpinner = (Spinner)rootView.findViewById(R.id.spinner_category);
        categoryAdapter = new HintArrayAdapter<>(getActivity(), R.layout.item_dropdown_more, categorySpinner.getPrompt());
        categoryAdapter.setDropDownViewResource(R.layout.item_dropdown);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onCategorySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        this.typeSpinner = (Spinner)rootView.findViewById(R.id.spinner_type);
        this.typeAdapter = new HintArrayAdapter<>(getActivity(), R.layout.item_dropdown_more, typeSpinner.getPrompt());
        this.typeAdapter.setDropDownViewResource(R.layout.item_dropdown);
        this.typeSpinner.setAdapter(typeAdapter);
        this.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                questionInfo.questionType = typeAdapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Fills the list if responseData is already held from an earlier reply; otherwise this
        // only clears it until the reply arrives.
        populateCategories();

        ((Button)rootView.findViewById(R.id.button_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 on either spinner counts as no choice, so Next does nothing until
                // both are moved off it.
                if (categorySpinner.getSelectedItemPosition() == 0
                    || typeSpinner.getSelectedItemPosition() == 0)
                    return;

                Fragment fragment = new QuestionStep3Fragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("BUNDLE_QUESTION_INFO", questionInfo);
                fragment.setArguments(bundle);
                navigateTo(fragment);
            }
        });
    }

    private void onCategorySelected(int position) {
        // The type spinner is reset to 0 and emptied first, so the previous category's type choice
        // is not left on screen.
        this.typeSpinner.setSelection(0);
        this.typeAdapter.clear();

        CategoryItem item = this.categoryAdapter.getItem(position);
        if (item != null) {
            // The category key must be a decimal integer, or parseInt throws. Key "3", for
            // example, sets category 3.
            questionInfo.category = Integer.parseInt(item.key);
            if (item.types != null) {
                // Types appear in the iteration order of the category's types map. questionType is
                // cleared only when the category has types.
                this.typeAdapter.addAll(item.types.values());
                questionInfo.questionType = null;
            }
        }

        this.typeAdapter.notifyDataSetChanged();
    }
}
