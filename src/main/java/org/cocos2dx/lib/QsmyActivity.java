package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine's activity. Its content is a frame holding the game view, which stands in for the
 * engine's GL surface; QsmyHandler adds the video and web view layouts above it. Native callbacks
 * run in order on one game thread, which stands in for the GL thread.
 */
public class QsmyActivity extends Activity implements QsmyHelper.QsmyHelperListener {

	private final ExecutorService mGLThread = Executors.newSingleThreadExecutor();

	protected FrameLayout mFrameLayout;

	protected View mGameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.loadLibrary("cocos2dcpp");

		mFrameLayout = new FrameLayout(this);
		mGameView = new View(this);
		mFrameLayout.addView(mGameView);
		// The content is set before init, because QsmyHandler adds its layouts on top of it.
		setContentView(mFrameLayout);
		QsmyHelper.init(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		QsmyHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		QsmyHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGLThread.shutdown();
	}

	@Override
	public void runOnGLThread(final Runnable pRunnable) {
		mGLThread.execute(pRunnable);
	}

	/** Moves the game view up by height, out of the keyboard's way. */
	@Override
	public void adjustEditTextMultiGLSurfaceView(int height) {
		mGameView.setTranslationY(-height);
	}

	@Override
	public void revertGLSurfaceView() {
		mGameView.setTranslationY(0);
	}

	@Override
	public void quitGame() {
		QsmyHelper.mHandler.sendEmptyMessage(QsmyHandler.QSMYHANDLER_QUIT_GAME);
	}

	/** Called on quitting, before the activity finishes and the process exits; for the game to override. */
	public void onQuit() {
	}
}
