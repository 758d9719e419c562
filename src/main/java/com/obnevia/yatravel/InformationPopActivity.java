/*
 * Shows the details of one map node taken from the launching intent's extras: title,
 * recommendation, phone numbers, address, hours, star rating, a photo pager and a preview of the
 * first comment. onCreate reads every value from the extras bundle, wires the buttons and starts
 * DownloadImageTask. Both onStart and the task's onPostExecute call fillImages, which rebuilds the
 * pager from files under YaTravel.localAppPath. The task fetches from YaTravel.serverBaseUrl only
 * the photos not yet stored locally, so the pager first shows what is cached and is rebuilt once
 * the downloads end.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class InformationPopActivity extends Activity {

	/**
	 * One ImageView per entry of photolist, in the same order; fillImages clears and refills it,
	 * and the pager adapter looks views up in it by position.
	 */
	private List<ImageView> imageViews;
	private ViewPager mViewPager; 

	/**
	 * Relative photo paths from the extras; each is joined to YaTravel.localAppPath for the cached
	 * file and to YaTravel.serverBaseUrl for the download.
	 */
	private ArrayList<String> photolist = null;
	private TextView textViewLoading = null;
	private TextView textViewCommentCount = null;
	private TextView textViewComment = null;
	private Button button_more = null;
	/**
	 * The four comment lists come from the extras and are passed on as they are to
	 * CommentsActivity; only commentBodylist is read here, for the count and the preview.
	 */
	private ArrayList<String> commentBodylist;
	private ArrayList<String> commentUserlist;
	private ArrayList<String> commentTimelist;
	private ArrayList<String> commentAnswerlist;
	private String title = null;
	/**
	 * Node id from the extras, handed to CommentActivity when a new comment is written.
	 */
	private int nodeId;
	private String phone;
	private String cityphone;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_informationpop);
		
		TextView tvTitle = (TextView) findViewById(R.id.textView_title);
		Bundle bundle = this.getIntent().getExtras();
		// The launcher must supply these extras; photolist and the comment lists read from this
		// bundle are dereferenced directly further down.
		nodeId = bundle.getInt("id");
		tvTitle.setText(bundle.getString("title"));
		
		ImageView imageHome = (ImageView) this.findViewById(R.id.imageView_return);
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v){
				InformationPopActivity.this.finish();
			}
		};
		imageHome.setOnClickListener(clickListener);
		
		ImageView imageGo = (ImageView) this.findViewById(R.id.imageView_go);
		View.OnClickListener clickListenerGo = new View.OnClickListener() {
			public void onClick(View v){
				// Hands control back to the caller with RESULT_OK and FromNode set to "go";
				// tapping the address text sends the identical result.
				Intent intent = new Intent(InformationPopActivity.this,MainActivity.class);
				intent.putExtra("FromNode","go");
				InformationPopActivity.this.setResult(Activity.RESULT_OK, intent);
				InformationPopActivity.this.finish();
			}
		};
		imageGo.setOnClickListener(clickListenerGo);
		
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		LinearLayout layoutPagerContainer = (LinearLayout) findViewById(R.id.viewpager_box);
		ViewGroup.LayoutParams params = layoutPagerContainer.getLayoutParams();
		
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The pager box keeps a 640:380 ratio to the screen width.
        int width = metric.widthPixels;  // 显示屏的宽

        // Multiplying before dividing keeps the integer math precise: a 1080-pixel-wide screen
        // gives 1080 * 380 / 640 = 641 (641.25 truncated).
        params.height = width * 380/640;
        layoutPagerContainer.setLayoutParams(params);
        
		imageViews = new ArrayList<ImageView>();
		photolist = bundle.getStringArrayList("photolist");
		TextView textViewCount = (TextView) findViewById(R.id.textView_imagecount);
		String countstr = "共有 " + photolist.size() + " 图片";
		textViewCount.setText(countstr);
		
		textViewLoading = (TextView) findViewById(R.id.textView_imageloading);
		// The loading hint is shown here and again by the task's onPreExecute; only onPostExecute
		// hides it.
		textViewLoading.setVisibility(View.VISIBLE);
		
		TextView textViewRecommend = (TextView) findViewById(R.id.textView_recommend);
		textViewRecommend.setText(bundle.getString("recommend"));
		
		TextView textViewPhone = (TextView) findViewById(R.id.textView_phone);
		textViewPhone.setText(bundle.getString("phone"));

		TextView textViewAddress = (TextView) findViewById(R.id.textView_detailAddress);
		textViewAddress.setText(bundle.getString("address"));
		textViewAddress.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				Intent intent = new Intent(InformationPopActivity.this,MainActivity.class);
				intent.putExtra("FromNode","go");
				InformationPopActivity.this.setResult(Activity.RESULT_OK, intent);
				InformationPopActivity.this.finish();
			}
		});
		
		TextView textViewUser = (TextView) findViewById(R.id.textView_user);
		textViewUser.setText(bundle.getString("user"));
		
		TextView tvPhone = (TextView) findViewById(R.id.textView_phone);
		tvPhone.setText(bundle.getString("phone"));
		// Kept in a field for the click listener, where Util.isPhoneNumberValid decides between
		// opening the dialer and showing a toast.
		phone = bundle.getString("phone");
		tvPhone.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(Util.isPhoneNumberValid(phone))
				{
					// ACTION_DIAL opens the dialer with the number filled in and leaves placing
					// the call to the user.
					Intent phoneintent = new Intent(Intent.ACTION_DIAL,
				            Uri.parse("tel:"+phone)); 
					InformationPopActivity.this.startActivity(phoneintent); 
				}
				else{
					Toast.makeText(InformationPopActivity.this,"电话号码不正确",Toast.LENGTH_SHORT).show();
				}					
			}
		});		
		
		TextView tvCityPhone = (TextView) findViewById(R.id.textView_toushu);
		cityphone = bundle.getString("userservicephone");
		tvCityPhone.setText(cityphone);
		tvCityPhone.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Unlike the node phone, the service number is only checked for being non-empty
				// before dialing.
				if(cityphone.length() > 0)
				{
					Intent phoneintent = new Intent(Intent.ACTION_DIAL,
				            Uri.parse("tel:"+cityphone)); 
					InformationPopActivity.this.startActivity(phoneintent); 
				}
				else{
					Toast.makeText(InformationPopActivity.this,"电话号码不正确",Toast.LENGTH_SHORT).show();
				}					
			}
		});		
		
		TextView tvInfo = (TextView) findViewById(R.id.textView_info);
		tvInfo.setText(bundle.getString("info"));
		
		TextView tvBusinessHours = (TextView) findViewById(R.id.textView_hours);
		tvBusinessHours.setText(bundle.getString("businesshours"));
		
		RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		ratingBar.setIsIndicator(true);
		// Bundle.getInt returns 0 when "stars" is absent, which leaves the indicator-only bar
		// empty.
		ratingBar.setRating(bundle.getInt("stars"));
		
		// Started before onStart, so the first fillImages in onStart shows only the photos already
		// cached; the task calls fillImages again after all downloads are tried.
		DownloadImageTask downloadImageTask = new DownloadImageTask();
		downloadImageTask.execute();		
		
		title = bundle.getString("title");
		textViewCommentCount = (TextView) this.findViewById(R.id.textView_commentcounts);
		textViewComment = (TextView) this.findViewById(R.id.textView_comment);
		button_more  = (Button) this.findViewById(R.id.button_morecomment);
		button_more.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The comment fields are read when the button is clicked, after onCreate has
				// assigned them below, so the lists passed on are the ones from the extras.
				Bundle bundle = new Bundle();				
				bundle.putString("title", title);
				bundle.putStringArrayList("commentBodylist", commentBodylist);
				bundle.putStringArrayList("commentUserlist", commentUserlist);
				bundle.putStringArrayList("commentTimelist", commentTimelist);
				bundle.putStringArrayList("commentAnswerlist", commentAnswerlist);
				Intent intent = new Intent(InformationPopActivity.this,CommentsActivity.class);
				intent.putExtras(bundle);
				InformationPopActivity.this.startActivity(intent);								
			}
		});
		
		commentBodylist = bundle.getStringArrayList("commentBodylist");
		commentUserlist = bundle.getStringArrayList("commentUserlist");
		commentTimelist = bundle.getStringArrayList("commentTimelist");	
		commentAnswerlist = bundle.getStringArrayList("commentAnswerlist");	
		
		textViewCommentCount.setText("共有 "+commentBodylist.size() + " 条评论");
		
		if(commentBodylist.size() > 0){
			String firstcomment = commentBodylist.get(0);
			// Long comments are cut to 50 characters plus an ellipsis: a 60-character comment
			// shows as its first 50 characters followed by "...", 53 in all.
			if(firstcomment.length() > 50)
				firstcomment = firstcomment.substring(0, 50) + "...";
			textViewComment.setText(firstcomment);
			button_more.setVisibility(View.VISIBLE);
		}
		else{
			textViewComment.setText("暂无评论");
			// INVISIBLE rather than GONE keeps the button's space in the layout when there are no
			// comments.
			button_more.setVisibility(View.INVISIBLE);			
		}
		
		Button buttonNewComment = (Button) this.findViewById(R.id.button_newcomment);
		buttonNewComment.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				// Only a member of type "normal" with a positive id may write a comment; anyone
				// else is sent to LoginActivity with logintype "normal". The YaTravel values are
				// read at each click, not once at creation.
				if(YaTravel.loginMemberType.equalsIgnoreCase("normal") && YaTravel.loginMemberId > 0){
					Intent intent = new Intent(InformationPopActivity.this,CommentActivity.class);
					
					Bundle bundle = new Bundle();
					bundle.putInt("id", nodeId);	
					
					intent.putExtras(bundle);
					InformationPopActivity.this.startActivity(intent);					
				}
				else{
					Intent intent = new Intent(InformationPopActivity.this,LoginActivity.class);
					Bundle bundlelogin = new Bundle();
					bundlelogin.putString("logintype", "normal");
					
					intent.putExtras(bundlelogin);
					InformationPopActivity.this.startActivity(intent);
				}						
			}
		});

	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Rebuilds the pager each time the activity becomes visible, so photos cached in the
		// meantime are picked up.
		fillImages();
	}
	 
	public void showDownloadTip() {
		textViewLoading.setVisibility(View.VISIBLE);
}

	/**
	 * Splits on both forward and back slashes and reports whether any segment is exactly "..":
	 * "a/../b" and "a\..\b" give true, "a..b/c" gives false. The download loop skips any path for
	 * which it is true, so nothing is written above YaTravel.localAppPath.
	 */
	private static boolean hasParentSegment(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	public void fillImages(){
		// An empty photolist leaves the pager without an adapter.
		if(!photolist.isEmpty())
		{
			// Clearing first keeps the repeated calls from onStart and onPostExecute from stacking
			// duplicate views.
			imageViews.clear();
			for(String image : photolist){
				// decodeFile returns null for a file that is missing or cannot be decoded, so a
				// photo that failed to download still gets a page, just with no bitmap.
				Bitmap bmp = BitmapFactory.decodeFile(YaTravel.localAppPath + image);
				
				ImageView imageView = new ImageView(this);
				imageView.setImageBitmap(bmp);
				imageViews.add(imageView);
				
			}  
			
			// A new adapter is built on each call and replaces the pager's previous one, so the
			// pages are rebuilt from the refilled imageViews.
			PagerAdapter mPagerAdapter = new PagerAdapter(){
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
					((ViewPager) container).removeView(imageViews.get(position));
				}
 
				@Override
				public Object instantiateItem(View container, int position) {
					((ViewPager) container).addView(imageViews.get(position));
					return imageViews.get(position);
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					return super.instantiateItem(container, position);			
				}
 
			};
		 
			mViewPager.setAdapter(mPagerAdapter);
		}
	}	

	/**
	 * Runs the photo downloads off the main thread; no parameters or progress values are used, and
	 * the String result is always null.
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			Log.i("DownloadImageTask", "onPreExecute() called");
			// onPreExecute runs on the main thread before the background work, which is why the
			// view can be touched here.
			InformationPopActivity.this.showDownloadTip();
		}

		public void showMessage(String msgbody){
			//创建一个消息对象  
            Message msg = new Message();  
            //设置编码  
            msg.what = 0;                  
            //设置内容  
            Bundle data = new Bundle();  
            data.putString("body", msgbody);
            msg.setData(data);  
		}		
		
		@Override
		protected String doInBackground(String... params) {
			Log.i("DownloadImageTask", "doInBackground(Params... params) called");
			// A photo is downloaded only when its cached file is missing; existing files are never
			// refreshed, and a null path or one with a ".." segment is skipped.
			if(!photolist.isEmpty())
			{
				for(String imageurl:photolist){
					String localimageurl = YaTravel.localAppPath + imageurl;
					String serverimageurl = YaTravel.serverBaseUrl + imageurl;
					File f = new File(localimageurl);
					if (!f.exists() && imageurl != null && !hasParentSegment(imageurl)) {
						try {
							URL url = new URL(serverimageurl);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							// Connect and read timeouts of 5 seconds. A failure is logged and the
							// loop moves on to the next image.
							conn.setConnectTimeout(5000);
							conn.setReadTimeout(5000);
							conn.setRequestMethod("GET");
							// getInputStream sends the request; a timeout or an HTTP error status
							// throws here and is handled by the outer catch.
							InputStream is = conn.getInputStream();
							File file = new File(localimageurl);
							// The stream is copied 1 KB at a time straight into the cache path
							// that fillImages later decodes.
							FileOutputStream fos = new FileOutputStream(file);
							byte[] buffer = new byte[1024];
							int len;
							try {
								while ((len = is.read(buffer)) != -1) {
									fos.write(buffer, 0, len);
								}
							} finally {
								// The finally block closes both streams and the connection whether
								// the copy finishes or throws; an exception still reaches the
								// outer catch afterwards.
								is.close();
								fos.close();
								conn.disconnect();
							}
						} catch (Exception e) {
							// No partial file is left behind, so the image is fetched again next time.
							f.delete();
							e.printStackTrace();
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) 
		{
			Log.i("DownloadImageTask", "onProgressUpdate(Progress... progresses) called");
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// Runs on the main thread once every photo has been tried, so the pager is rebuilt a
			// single time with everything now cached.
			InformationPopActivity.this.textViewLoading.setVisibility(View.INVISIBLE);
			InformationPopActivity.this.fillImages();
			Log.i("DownloadImageTask", "onPostExecute(Result result) called");
		}

		@Override
		protected void onCancelled() {
			Log.i("DownloadImageTask", "onCancelled() called");
		}
	}
}
