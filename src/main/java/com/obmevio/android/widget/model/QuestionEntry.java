/*
 * Serializable record of a server code, category and question type; QuestionTypeData must also be
 * Serializable for it to serialize.
 */
package com.obmevio.android.widget.model;

import com.obmevio.android.api.response.QuestionTypeData;

import java.io.Serializable;

public class QuestionEntry implements Serializable {
    public String serverCode;
    public int category;
    public QuestionTypeData questionType;
}
