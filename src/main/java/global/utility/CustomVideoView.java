/*
 * A VideoView that keeps the screen on while shown and takes every touch, trackball and key event
 * except the volume keys, which keep their default handling. The first such event is passed to the
 * AnyEventListener.
 */
package global.utility;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {
	/**
	 * Never reset, so the listener fires at most once for this view.
	 */
	private boolean mEventSent = false;
	private AnyEventListener mAnyEventListener;
	private Point mSize;

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setKeepScreenOn(true);
	}

	public void setSize(Point size) {
		mSize = size;
	}

	public void setAnyEventListener(AnyEventListener anyEventListener) {
		mAnyEventListener = anyEventListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		onEvent();
		return true;
	}
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		onEvent();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
			case KeyEvent.KEYCODE_VOLUME_UP:
				result = super.onKeyDown(keyCode, event);
				break;

			default:
				onEvent();
				result = true;
				break;
		}

		return result;
	}

	/**
	 * The listener must be set before the first input event arrives.
	 */
	private void onEvent() {
		if (!mEventSent) {
			mAnyEventListener.onEvent();
			mEventSent = true;
		}
	}

	public interface AnyEventListener {
		void onEvent();
	}
}
