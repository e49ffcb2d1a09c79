package ar.com.syvalix.teddybearmachine;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the animation threads draw on. isReady is true only while the surface exists, so
 * the threads never lock a canvas that is gone.
 */
public class FrameworkSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public boolean isReady = false;

	public FrameworkSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isReady = false;
	}
}
