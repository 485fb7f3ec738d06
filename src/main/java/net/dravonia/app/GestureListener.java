/*
 * Receives gesture callbacks from an Android GestureDetector and forwards only scrolls and flings
 * to the MicroBrowser view given at construction. The other callbacks only log, and only while the
 * static verbose flag is set.
 */
package net.dravonia.app;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	private static final String DEBUG_TAG = "MB-Gesture";
	public  static boolean verbose = false;
	MicroBrowser nView;
	
    public GestureListener(MicroBrowser view) {
    	nView = view;
    }
    
	@Override
	public boolean onDown(MotionEvent e) {
		if(verbose) Log.d(DEBUG_TAG, "onDown()");
		// Returning true from onDown lets the detector go on to report scroll and fling for the
		// same gesture.
		return true;
	}
	@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX,final float velocityY) 
	 {
	 	// Velocity is scaled by 0.2 to get a distance. For example, a fling of 2000 px/s gives 400
	 	// px, passed on with 400 as the third argument.
	 	float dX = velocityX * 0.4f / 2;
	 	float dY = velocityY * 0.4f / 2;

	 	// The view is marked as flinging before the animated move is started.
	 	nView.isFling = true;
	 	nView.onAnimateMoveFromFling(dX, dY, 400);
	 	return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if(verbose) Log.d(DEBUG_TAG, "onLongPress()");
	}

	@Override
	public boolean onScroll(MotionEvent e1,
			MotionEvent e2, float distanceX, float distanceY) {
		if(verbose) Log.d(DEBUG_TAG, "onScroll()");
    	nView.onViewScroll(e2, distanceX, distanceY);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		if(verbose) Log.d(DEBUG_TAG, "onShowPress("+ e.getX()+", "+e.getY()+")");
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(verbose) Log.d(DEBUG_TAG, "onSingleTapUp()");
		// Returning false here and in the other tap callbacks leaves the tap unconsumed.
		return false;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if(verbose) Log.d(DEBUG_TAG, "onSingleTapConfirmed()");
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if(verbose) Log.d(DEBUG_TAG, "onDoubleTap()");
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		if(verbose) Log.d(DEBUG_TAG, "onDoubleTapEvent()");
		return false;
	}	
}
