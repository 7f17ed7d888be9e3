package com.ta.utilities;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Subclasses override onSwipeLeft, onSwipeRight and onItemClick. Horizontal travel of more than 75
 * pixels counts as a swipe.
 */
public class OnSwipeTouchListener implements View.OnTouchListener{

	private int action_down_x = 0 ;
	private int action_up_x = 0 ;
	private int difference = 0 ;
	
	View mView = null ;
	boolean mbSwipeStarted = false ;

    private GestureDetector gestureDetector;
    
    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	onItemClick(mView); 
            return super.onSingleTapConfirmed(e);
        }
    }
		
	public void onSwipeLeft(View view) {}
	
	public void onSwipeRight(View view) {}
	
	public void onItemClick(View view) {}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mView = v ;
		int action = event.getAction() ;
		switch(action){
		case MotionEvent.ACTION_DOWN:
		{
			mbSwipeStarted = true ;
			action_down_x = (int) event.getX() ;
			//If Single or Double tap event it gives just down action 
			break;
		}
		case MotionEvent.ACTION_UP:
		{
			if(mbSwipeStarted){
				if (difference > 75)
					onSwipeLeft(v) ;
				if (difference < -75)
					onSwipeRight(v) ;
				
			}
			
			//reset values so that it should not effect the second gesture
			action_down_x = 0 ;
			action_up_x = 0 ;
			difference = 0 ;
			mbSwipeStarted = false ;
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			if(mbSwipeStarted){
				action_up_x = (int) event.getX() ;
				// Positive when the finger moves left: down at 200 and now at 100 gives 100, which
				// exceeds 75 and fires onSwipeLeft.
				difference = action_down_x - action_up_x ;
				if (difference > 75){
					onSwipeLeft(v) ;
					//reset values so that it should not effect the second gesture
					action_down_x = 0 ;
					action_up_x = 0 ;
					difference = 0 ;
					// Clearing the flag ends the gesture, so further moves cannot fire a second
					// swipe.
					mbSwipeStarted = false ;
				}
				if (difference < -75){
					onSwipeRight(v) ;
					//reset values so that it should not effect the second gesture
					action_down_x = 0 ;
					action_up_x = 0 ;
					difference = 0 ;
					mbSwipeStarted = false ;
				}
			}
			break;
		}
		}

        // Every event also goes to the detector so single taps reach onItemClick. Returning true
        // keeps the rest of the gesture coming here.
        gestureDetector.onTouchEvent(event);
		return true ;
	}
}
