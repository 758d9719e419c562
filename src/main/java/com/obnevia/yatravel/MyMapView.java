/*
 * Map view that detects long presses itself by timing each touch from down to up. A press held
 * longer than LONGPRESSINTERVAL vibrates the device and passes the map point under the finger at
 * release to MainActivity.onMapLongTouch. Every press first closes the category menu. setContext
 * must run before any touch reaches the view, because both branches call mcontext. Every event is
 * still passed on to MapView.
 */
package com.obnevia.yatravel;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyMapView extends MapView{
	
	/**
	 * 最小长按时间(毫秒)
	 */
	public static final int LONGPRESSINTERVAL=2500;
	/**
	 * 当前事件，按下event
	 */
	protected long time;
	
	private MainActivity mcontext;
	
	/**
	 * 当前事件，长按event
	 */
	protected boolean isLongPress = false;
	public MyMapView(Context context) {
		super(context);
	}
	
	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}   
	public void setContext(MainActivity context) { 
		mcontext=context;
	} 
	
	@Override   
	public boolean onTouchEvent(MotionEvent event) {   
	    int x = (int) event.getX();
	    int y = (int) event.getY();
	    
	    // 获取触摸点对应的经纬度坐标
        GeoPoint geoPoint = this.getProjection().fromPixels(x, y);
        	        
	    switch (event.getAction()) {   
	        case MotionEvent.ACTION_UP://鼠标弹起   
		       // Example: a press released 3000 ms after going down exceeds 2500 and fires, while
		       // one released at exactly 2500 ms does not.
		       if ((System.currentTimeMillis() - time) > LONGPRESSINTERVAL) {
		    	   isLongPress = true;        
			       Vibrator vibrator = (Vibrator)YaTravel.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
			       vibrator.vibrate( new long[]{100,10,100,1000}, -1);
			       
		    	   mcontext.onMapLongTouch(geoPoint);
		       }
	           break;   
	        case MotionEvent.ACTION_DOWN://鼠标按下   
	           mcontext.closeListCategroyMenu();
	           time = System.currentTimeMillis();   
	           isLongPress = false;   
	           break;   
	     } 
	    return super.onTouchEvent(event);
	}  
	
	/**
	 * Ignoring registration leaves onTouchEvent timing as the only long-press path.
	 */
	@Override   
	public void setOnLongClickListener(View.OnLongClickListener l) { } 
	
}
