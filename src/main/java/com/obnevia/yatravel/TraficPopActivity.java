/*
 * Shows a detail popup for one place, filled from the starting intent's extras: title, texts,
 * address, two phone numbers and a list of relative photo paths. DownloadImageTask runs in the
 * background and fetches each photo that is not yet under YaTravel.localAppPath from
 * YaTravel.serverBaseUrl plus the same relative path. fillImages then rebuilds the ViewPager from
 * the local files. fillImages runs once from onStart and again after the download finishes, so
 * photos already cached appear before the new ones do. Tapping the go icon or the address returns
 * RESULT_OK with FromNode "go" to the caller and closes the popup.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TraficPopActivity extends Activity {
	/**
	 * Relative image paths from the "photolist" extra. Each entry is appended both to the local
	 * app path and to the server base URL, so it must start with whatever separator those bases
	 * need.
	 */
	private ArrayList<String> photolist=null;
	private TextView textViewLoading=null;
	private ViewPager mViewPager;// 页卡内容
	/**
	 * One ImageView per photolist entry, in the same order, so a ViewPager position indexes it
	 * directly.
	 */
	private List<ImageView> imageViews;// 图片页面列表
	private String phone;
	private String cityphone;
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState); 
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.activity_traficpop);	
        
        TextView tvTitle=(TextView)this.findViewById(R.id.textView_title);
        
        // Every field below is read from these extras without a null check, so the caller must
        // start this activity with extras that include "photolist".
        Bundle bundle=this.getIntent().getExtras();
        tvTitle.setText(bundle.getString("title"));
        
        // 返回上一页
        ImageView imageHome=(ImageView)this.findViewById(R.id.imageView_return);
        
        OnClickListener clickListener=new OnClickListener() {
			public void onClick(View v) {
				TraficPopActivity.this.finish();
			}
		};
        imageHome.setOnClickListener(clickListener);
        
        // 直接导航
        ImageView imageGo=(ImageView)this.findViewById(R.id.imageView_go);
        
        OnClickListener clickListenerGo=new OnClickListener() {
			public void onClick(View v) {
				// 目标图片节点设置
				Intent intent =new Intent(TraficPopActivity.this,MainActivity.class);
				intent.putExtra("FromNode","go");
				// The result is set before finish() so the caller's onActivityResult gets
				// RESULT_OK with FromNode=go.
				setResult(Activity.RESULT_OK, intent);
				TraficPopActivity.this.finish();
			}
		};
		imageGo.setOnClickListener(clickListenerGo);
        
       mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // 根据图片的比例动态的设置显示图片的LinearLayout的大小
		LinearLayout layoutPagerContainer=(LinearLayout)this.findViewById(R.id.viewpager_box);
		LayoutParams params=layoutPagerContainer.getLayoutParams();
		DisplayMetrics metric = new DisplayMetrics();     
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; 
		// Keeps the pager box at a 640:380 ratio of the screen width, using integer division; for
		// a width of 1080 this gives 1080*380/640 = 641.
		params.height=width*380/640;
		layoutPagerContainer.setLayoutParams(params);//使设置好的布局参数应用到控件中 
        
        
        imageViews = new ArrayList<ImageView>();
        photolist=bundle.getStringArrayList("photolist");
        TextView textViewCount=(TextView)findViewById(R.id.textView_imagecount);
        // photolist must be non-null here because size() is called on it directly.
        String countstr="共有 "+photolist.size()+" 图片";
        textViewCount.setText(countstr);
        
        textViewLoading=(TextView)findViewById(R.id.textView_imageloading);
        textViewLoading.setVisibility(View.VISIBLE);
        
        TextView textViewRecommend=(TextView)findViewById(R.id.textView_recommend);
        textViewRecommend.setText(bundle.getString("recommend"));
        
        TextView textViewAddress=(TextView)findViewById(R.id.textView_detailAddress);
        textViewAddress.setText(bundle.getString("address"));
        
        // 直接导航
        textViewAddress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 目标图片节点设置
				Intent intent =new Intent(TraficPopActivity.this,MainActivity.class);
				intent.putExtra("FromNode","go");
				setResult(Activity.RESULT_OK, intent);
				TraficPopActivity.this.finish();		
			}
		});
        
        TextView textViewUser=(TextView)findViewById(R.id.textView_user);
        textViewUser.setText(bundle.getString("user"));
       
        //设置联系电话
        TextView tvPhone=(TextView)findViewById(R.id.textView_phone);
        tvPhone.setText(bundle.getString("phone"));
        phone=bundle.getString("phone");
        tvPhone.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; it never places the
				// call itself.
				if(Util.isPhoneNumberValid(phone)){
	        		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
		    		startActivity(intent);
	        	}else{
	        		Toast.makeText(TraficPopActivity.this, "电话号码不正确",Toast.LENGTH_SHORT).show();
	        	}
				
			}
        });
        
        //城管投诉电话
        TextView tvCityPhone=(TextView)findViewById(R.id.textView_toushu);
        cityphone=bundle.getString("userservicephone");
        tvCityPhone.setText(cityphone);
        tvCityPhone.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v) {
				// This number is only checked for being non-empty, unlike the contact phone above,
				// which goes through Util.isPhoneNumberValid.
				if(cityphone.length()>0){
	        		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+cityphone));
		    		startActivity(intent);
	        	}else{
	        		Toast.makeText(TraficPopActivity.this, "电话号码不正确",Toast.LENGTH_SHORT).show();
	        	}
				
			}
        });
        
        TextView tvInfo=(TextView)findViewById(R.id.textView_info);
        tvInfo.setText(bundle.getString("snippet"));
        
        // 异步任务读取图片到本地
        DownloadImageTask downloadImageTask=new DownloadImageTask();
        // onPreExecute shows the loading text on the UI thread, and onPostExecute hides it and
        // calls fillImages again.
        downloadImageTask.execute();
	 }
	
	@Override
	protected void onStart(){
		super.onStart();
		// onStart runs after onCreate has already started the download, so this first fill shows
		// only the files already on disk; decodeFile returns null for a missing file, which leaves
		// that page blank.
		fillImages();
	}
	
	public void showDownloadTip(){
		textViewLoading.setVisibility(View.VISIBLE);
	}
	
	public void fillImages(){
		if(!photolist.isEmpty()){
			// Clearing first keeps the second call (after the download, or on a restart) from
			// appending duplicate pages.
			imageViews.clear();
			for(String image:photolist){
				Bitmap bmp=BitmapFactory.decodeFile(YaTravel.localAppPath+image);
				ImageView imageView=new ImageView(this);
				imageView.setImageBitmap(bmp);
				imageViews.add(imageView);
			}
			// A new adapter is set on every call, so the pager drops its old pages and shows the
			// rebuilt imageViews.
			PagerAdapter mPagerAdapter = new PagerAdapter() {
				
				@Override
				public boolean isViewFromObject(View view, Object object) {
					return view == object;
				}
				
				@Override
				public int getCount() {
					return imageViews.size();
				}
				
				@Override
				public void destroyItem(View container, int position, Object object) {
					 ((ViewPager)container).removeView(imageViews.get(position));
				}
				
				@Override
				public Object instantiateItem(View container, int position) {
					 ((ViewPager)container).addView(imageViews.get(position));
					 return imageViews.get(position);
				}
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					// The support PagerAdapter's ViewGroup overload forwards to the View overload
					// above, so the views are still added there.
					return super.instantiateItem(container, position);
				}
			};
			// 填充ViewPager的数据适配器
			mViewPager.setAdapter(mPagerAdapter);
		}
	}
	
	 
   
	/**
	 * 下载景点图片
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, String> {
		public void showMessage(String msgbody){
            Message msg = new Message();  
            msg.what = 0;  
            Bundle data = new Bundle();//存放数据  
            data.putString("body",msgbody);  
            msg.setData(data);  
         }
		 
		@Override  
		protected void onPreExecute() {  
			Log.i("DownloadImageTask", "onPreExecute() called");
			showDownloadTip();//显示提示信息
		}
		
		@Override  
		protected String doInBackground(String... params) {  
			Log.i("DownloadImageTask", "doInBackground(Params... params) called");  
			// 本地不存在的图片从服务器下载
			if(!photolist.isEmpty()){
				for(String imageurl:photolist ){
					String localimageurl=YaTravel.localAppPath+imageurl;
					String serverimageurl=YaTravel.serverBaseUrl+imageurl;
					File f=new File(localimageurl);
					// Files already present locally are skipped, so each photo is downloaded at
					// most once per device.
					if (!f.exists()&&imageurl!=null){
						try{
							URL url=new URL(serverimageurl);  
							HttpURLConnection conn=(HttpURLConnection)url.openConnection();  
							// Both connect and read time out after 5000 ms; a timeout throws and
							// is caught below, like any other failure.
							conn.setConnectTimeout(5000);// 五秒超时时间
							conn.setReadTimeout(5000);
							conn.setRequestMethod("GET");  
							InputStream is=conn.getInputStream();  
							File file = new File(localimageurl);    
							FileOutputStream fos = new FileOutputStream(file);    
							byte[] buffer = new byte[1024];   
							int len = 0;  
							// The inner finally closes both streams and disconnects whether the
							// copy finishes or throws partway.
							try {
								while ((len = is.read(buffer)) != -1) {    
									fos.write(buffer, 0, len);    
								}  
							} finally {
								is.close(); // 关闭流  
								fos.close(); // 关闭流 
								conn.disconnect();
							}
					    } catch (Exception e) {
					       // No partial file is left behind, so the image is fetched again next time.
					       f.delete();
					       e.printStackTrace();// 打印http异常信息   
					    }
					}
				}
			}
			// The result is not used; onPostExecute only needs the download to have finished.
			return null;  
		}
		
		@Override  
		protected void onProgressUpdate(Integer... progresses) {  
			Log.i("DownloadImageTask", "onProgressUpdate(Progress... progresses) called");  
		}  
		
		@Override  
		protected void onPostExecute(String result) {  
			// onPostExecute runs on the UI thread, so touching views and rebuilding the pager here
			// is allowed.
			textViewLoading.setVisibility(View.INVISIBLE); // 隐藏提示信息
			fillImages();//填充数据
			Log.i("DownloadImageTask", "onPostExecute(Result result) called");  
		}
		
		@Override  
		protected void onCancelled() { 
			Log.i("DownloadImageTask", "onCancelled() called"); 
		}
	 }

}
