package org.cocos2dx.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The text input box the engine opens over its own edit field, at the field's place and size.
 * However it closes (the keyboard's action key, back, a touch outside), the text goes to the
 * engine and the game view moves back.
 */
public class QsmyEditBox extends Dialog implements TextView.OnEditorActionListener,
		DialogInterface.OnDismissListener, ViewTreeObserver.OnGlobalLayoutListener {

	/** The engine's input modes by number: any, email, numeric, phone, URL, decimal, single line. */
	private static final int[] INPUT_MODES = { InputType.TYPE_CLASS_TEXT,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
			InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED,
			InputType.TYPE_CLASS_PHONE,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
			InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
			InputType.TYPE_CLASS_TEXT };

	/** The engine's input flags by number: password, sensitive, caps words, sentences, all. */
	private static final int[] INPUT_FLAGS = {
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
			InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, InputType.TYPE_TEXT_FLAG_CAP_WORDS,
			InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS };

	/** The engine's return types by number: default, done, send, search, go. */
	private static final int[] RETURN_TYPES = { EditorInfo.IME_NULL, EditorInfo.IME_ACTION_DONE,
			EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_GO };

	private final boolean mIsMulti;
	private final int mBottom;
	private final EditText mEditText;

	/** top is counted down from the top of the screen, as QsmyHelper flips it. */
	public QsmyEditBox(Context context, boolean isMulti, String content, int inputMode,
			int inputFlag, int returnType, int maxLength, int left, int top, int width,
			int height, int fontSize, int fontColorR, int fontColorG, int fontColorB,
			int screenHeight) {
		super(context);
		mIsMulti = isMulti;
		mBottom = top + height;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mEditText = new EditText(context);
		mEditText.setText(content);
		mEditText.setInputType(INPUT_MODES[inputMode] | INPUT_FLAGS[inputFlag]
				| (isMulti ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
		mEditText.setImeOptions(RETURN_TYPES[returnType] | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		if (maxLength > 0) {
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		mEditText.setTextColor(Color.rgb(fontColorR, fontColorG, fontColorB));
		mEditText.setBackgroundColor(Color.TRANSPARENT);
		mEditText.setOnEditorActionListener(this);
		mEditText.getViewTreeObserver().addOnGlobalLayoutListener(this);
		setContentView(mEditText);

		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.x = left;
		lp.y = top;
		lp.width = width;
		lp.height = height;
		window.setAttributes(lp);
		setCanceledOnTouchOutside(true);
		setOnDismissListener(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		dismiss();
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		QsmyHelper.setEditTextMultiDialogResult(mIsMulti, mEditText.getText().toString());
		QsmyHelper.hideEditText(mIsMulti);
		QsmyHelper.revertGLSurfaceView();
	}

	/** The game view moves up by as much of the box as the keyboard covers. */
	@Override
	public void onGlobalLayout() {
		Rect frame = new Rect();
		mEditText.getWindowVisibleDisplayFrame(frame);
		QsmyHelper.sCocos2dxHelperListener.adjustEditTextMultiGLSurfaceView(Math.max(0, mBottom - frame.bottom));
	}
}
