/*
 * Map marker overlay for BaseNode items. Tapping a station, bank, police or wc marker navigates
 * straight to it. Tapping any other marker builds a popup bitmap from popup_view, holding the
 * title, shortened info and main image. If that image path is set but the file is missing,
 * DownloadImageTask fetches the node's first photo behind a loading dialog and shows the popup
 * when it finishes. selectedNode is the state that onTap, showPop, the task and the popup listener
 * all share. Tapping the popup opens the node's screen, and tapping the map hides the popup.
 */
package com.obnevia.yatravel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class OverlayNode extends ItemizedOverlay<OverlayItem>{
	
    public static final String SER_KEY = "com.obnevia.yatravel.ser";

	private Context mContext = null;
	private MainActivity fatherActivity = null;
	/**
	 * Holds the last tapped node, which the popup listener and download task read when they run,
	 * so a newer tap changes what they act on.
	 */
	public BaseNode selectedNode = null;
    Toast mToast = null;
    
    public OverlayNode(Drawable marker, MainActivity activity, MapView mapView) {
    	super(marker, mapView);
    	fatherActivity = activity;
    	mContext = activity.getBaseContext();
		
		// pop is static, so each new instance replaces the one popup that all instances share,
		// bound to MainActivity.mMapView rather than the mapView argument.
		pop = new PopupOverlay(MainActivity.mMapView, new PopupClickListener() {
			@Override
            public void onClickedPopup(int index) {        					
				fatherActivity.showNodeActivity(selectedNode);
            }
        });
    }
    
    @Override
    protected boolean onTap(int index) {
        System.out.println("item onTap: "+index);
        
        // Every item in this overlay must be a BaseNode for this cast to succeed.
        selectedNode = (BaseNode)getItem(index);
        
        // 如果点击的是车站、银行等导航目标，则直接导航至该节点
        if(selectedNode.getCategory().equalsIgnoreCase("stations")
        	|| selectedNode.getCategory().equalsIgnoreCase("bank")
        	|| selectedNode.getCategory().equalsIgnoreCase("police")
        	|| selectedNode.getCategory().equalsIgnoreCase("wc")) {
        	
        	fatherActivity.navigateToSelectedNode();
        }
        else {
        	// A fresh popup view is inflated on each tap, without a parent.
        	popview = LayoutInflater.from(mContext).inflate(R.layout.popup_view, null);
        
        	String imagename = selectedNode.getLocalMainImageFullUrl();
        
        	// 判断是否需要下载图片
        	if(imagename!=null && imagename.length()>0) {
        		// When the file is missing, the early return defers showPop to the task's
        		// onPostExecute so the popup appears only once the image has been fetched.
        		File f = new File(imagename);
        		if(!f.exists()) {
        			
    	            DownloadImageTask downloadImageTask = new DownloadImageTask();
    	            downloadImageTask.execute();
    	            return true;	        			
        		}	        			
        	}
        	showPop();
        }
        
        return true;
    }

    /**
     * 显示弹出窗口
     */
    public void showPop() {

        TextView tvtitle = (TextView) popview.findViewById(R.id.textView_title);
        tvtitle.setText(selectedNode.getTitle());

        TextView tvnote  = (TextView) popview.findViewById(R.id.textView_note);
        String tipstr = selectedNode.getInfo();
        // Example: 30 characters of info become the first 24 plus "...", 27 characters in all.
        if(tipstr.length()>24) {
        	tipstr = tipstr.substring(0, 24) + "...";
        }
        tvnote.setText(tipstr);

        String imagename = selectedNode.getLocalMainImageFullUrl();
    	ImageView imageview = (ImageView) popview.findViewById(R.id.imageView_note);

        // The image is decoded scaled to the screen width, and a failed decode leaves the layout's
        // own image in place.
        Bitmap bm = Util.scaleSampledBitmapFromFile(imagename, MainActivity.screenWidth);    		
        if(bm != null) {
    	    imageview.setImageBitmap(bm);
        }
        
        // The popup shows a snapshot bitmap of the view, so changing popview afterwards does not
        // affect the open popup.
        Bitmap bmp = Util.convertViewToBitmap(popview);
        
    	// 将当前点显示在中央位置
        GeoPoint clickedPoint = selectedNode.getPoint();
        Point screenPoint = new Point(0, 0);
        MainActivity.mMapView.getProjection().toPixels(clickedPoint, screenPoint);
        // Centres the map 130 px above the marker so the popup drawn over it stays in view; a
        // marker at y=500 puts the centre at y=370.
        screenPoint.y = screenPoint.y-130;
        GeoPoint aimPoint = MainActivity.mMapView.getProjection().fromPixels(screenPoint.x, screenPoint.y);
        MainActivity.mMapView.getController().animateTo(aimPoint);
    		        
        pop.showPopup(bmp, clickedPoint, 32);

    }
        
    static PopupOverlay   pop = null;  
    public View       popview = null;
    
    /**
     * Any tap on the map hides an open popup. It returns false whatever the superclass reports, so
     * the tap is never consumed here.
     */
    @Override
    public boolean onTap(GeoPoint pt, MapView mapView){
        if (pop != null){
            pop.hidePop();
        }
        super.onTap(pt, mapView);
        return false;
    }
    
    
    /**
     * Takes no parameters and works from selectedNode, which must stay set while it runs.
     */
    private class DownloadImageTask extends AsyncTask<String, Integer, String> {
    	
    	@Override  
    	protected void onPreExecute() {
    		Log.i("DownloadImageTask","onPreExecute() called");  

    		fatherActivity.showLoadingDialog("请稍候", "正在下载节点图片");	        
    	}

    	public void showMessage(String msgbody) {  
    		Message msg = new Message();  
    		msg.what = 0;  
    		Bundle data = new Bundle();  
    		data.putString("body", msgbody);  
    		msg.setData(data);  
    	}
    	
    	@Override  
    	protected String doInBackground(String... params) {   // 实现在后台执行的内容

    		Log.i("DownloadImageTask","doInBackground(Params... params) called");  
    		String message="";

    		// With no photos it returns at once, and onPostExecute still shows the popup without
    		// an image.
    		if(selectedNode.mPhotoList.isEmpty())
    			return message;
    		
	        // Only the first photo is fetched, to that photo's local path.
	        BaseNode.Photo photo = selectedNode.mPhotoList.get(0);
	        String localimageurl = photo.getLocalImageFullUrl();
	        String serverimageurl = photo.getRemoteImageFullUrl();
	        
	        if (localimageurl != null) {	        	        	
	        	try {  
	        		// 服务器端图片  
	        		URL url = new URL(serverimageurl);  
	        		HttpURLConnection conn = (HttpURLConnection)url.openConnection();  
	        		// Five-second connect and read limits make a stalled server end in the catch
	        		// block instead of hanging.
	        		conn.setConnectTimeout(5000);  
	        		conn.setReadTimeout(5000);
	        		conn.setRequestMethod("GET");  
	        		InputStream is = conn.getInputStream();  
	        		// 本地保存图片  
	        		File file = new File(localimageurl);  
	        		FileOutputStream fos = new FileOutputStream(file);  
	        		byte[] buffer = new byte[1024];  
	        		int len = -1;  
	        		// The finally block closes both streams and the connection even if the copy
	        		// fails partway.
	        		try {
	        			while((len=is.read(buffer)) != -1) {  
	        				fos.write(buffer, 0, len);  
	        			}  
	        		} finally {
	        			is.close();  
	        			fos.close();  
	        			conn.disconnect();
	        		}
	        	} 
	        	catch (Exception e) { 
	        		// No partial file is left behind, so the image is fetched again next time.
	        		new File(localimageurl).delete();
	        		e.printStackTrace(); 
	        	} 

	        }
        
    		return null;   
    	}

    	@Override 
    	protected void onProgressUpdate(Integer... progresses) {
    		Log.i("DownloadImageTask","onProgressUpdate(Progress... progresses) called");  
    	}


    	@Override  
    	protected void onPostExecute(String result) {  

    		// Runs on the UI thread whether the download worked or not, so the dialog always
    		// closes and the popup is always shown.
    		fatherActivity.hideLoadingDialog();
    		showPop();
    		Log.i("DownloadImageTask","onPostExecute(Result result) called");  
    	}

    	@Override   
 	    protected void onCancelled() {
	        Log.i("DownloadImageTask","onCancelled() called");
    	}
    }    
    
}
