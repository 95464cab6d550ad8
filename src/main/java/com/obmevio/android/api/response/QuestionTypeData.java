package com.obmevio.android.api.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One question type of a category. content is the template text step 3 puts in the question field.
 */
public class QuestionTypeData implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("content")
    private String content;

    public String getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    /**
     * The type spinner shows this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
