package com.obmevio.android.widget.model;

import com.obmevio.android.api.response.QuestionTypeData;

import java.io.Serializable;

public class QuestionEntry implements Serializable {
    public String title;
    public int position;
    public QuestionTypeData questionType;
}
