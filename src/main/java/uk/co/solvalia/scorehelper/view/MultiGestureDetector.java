package uk.co.solvalia.scorehelper.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Sends each touch event to only one of the two detectors, chosen by whether a multi-touch gesture
 * is in progress.
 */
public class MultiGestureDetector
{
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;

    private boolean scaling = false;

    public MultiGestureDetector(GestureDetector gestureDetector, ScaleGestureDetector scaleGestureDetector)
    {
        this.gestureDetector = gestureDetector;
        this.scaleGestureDetector = scaleGestureDetector;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        boolean returnValue = false;

        // Once two pointers are seen, scaling stays on until the last finger lifts, so the rest of
        // a pinch never reaches the plain detector.
        if (event.getPointerCount() >= 2){
            scaling = true;
        }

        if(scaling)
        {
            if (this.scaleGestureDetector != null)
            {
                returnValue = this.scaleGestureDetector.onTouchEvent(event);
            }
        }
        else
        {
            if (this.gestureDetector != null)
            {
                returnValue = this.gestureDetector.onTouchEvent(event);
            }
        }

        // This is reset after dispatch so that the final up or cancel of a pinch still goes to the
        // scale detector. A cancel ends the gesture however many fingers are down. A null detector
        // leaves the event unhandled and false is returned.
        if((event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_UP) || event.getAction() == MotionEvent.ACTION_CANCEL){
            scaling = false;
        }

        return returnValue;
    }
}
