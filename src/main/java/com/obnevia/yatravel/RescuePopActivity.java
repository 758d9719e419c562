/*
 * Shows one node's details taken from the intent extras: title, photos, phones, address, hours,
 * star rating and comments. Photos are paths relative to both YaTravel.localAppPath and
 * YaTravel.serverBaseUrl. DownloadImageTask fetches the missing ones into local storage in the
 * background. fillImages builds the ViewPager from local files twice: once in onStart with
 * whatever is already cached, and again in onPostExecute once downloads end. Tapping the go icon
 * or the address returns RESULT_OK with FromNode="go" to the caller and closes. The comment
 * buttons open CommentsActivity, CommentActivity or LoginActivity.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RescuePopActivity extends Activity {
	
	/**
	 * Node id from the extras, passed on to CommentActivity when a new comment is written.
	 */
	private int nodeId;
	private ViewPager mViewPager;//页卡内容 
	/**
	 * One ImageView per photo, rebuilt by every fillImages call; the pager adapter reads it by
	 * position.
	 */
	private List<ImageView> imageViews;// 滑动的图片集合
	/**
	 * Relative photo paths; each is used both as a local file path and as a server URL suffix.
	 */
	private ArrayList<String> photolist = null;
	private TextView textViewLoading = null;
	private TextView textViewCommentCount = null;
	private TextView textViewComment = null;
	private Button button_more = null;
	private String title = null;
	private String phone;
	private String cityphone;
	/**
	 * These comment lists come from the extras and are passed unchanged to CommentsActivity; only
	 * the first body is shown here.
	 */
	private ArrayList<String> commentBodylist;
	private ArrayList<String> commentUserlist;
	private ArrayList<String> commentTimelist;
	private ArrayList<String> commentAnswerlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rescuepop);
		
		TextView tvTitle = (TextView) findViewById(R.id.textView_title);	

		Bundle bundle = this.getIntent().getExtras();
		nodeId = bundle.getInt("id");

		tvTitle.setText(bundle.getString("title"));
		
		ImageView imageHome = (ImageView) findViewById(R.id.imageView_return);
		OnClickListener clickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				RescuePopActivity.this.finish();
			}
				
		};
		imageHome.setOnClickListener(clickListener);

		ImageView imageGo = (ImageView) findViewById(R.id.imageView_go);
		OnClickListener clickListenerGo = new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RescuePopActivity.this, MainActivity.class);
				intent.putExtra("FromNode", "go");
				setResult(RESULT_OK, intent);
				RescuePopActivity.this.finish();
			}
				
		};
		imageGo.setOnClickListener(clickListenerGo);		
		
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		
		LinearLayout layoutPagerContainer = (LinearLayout) findViewById(R.id.viewpager_box);
		LayoutParams params = layoutPagerContainer.getLayoutParams();
		DisplayMetrics metric = new DisplayMetrics();
		RescuePopActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;// 屏幕宽度
		// Keeps the pager box at a 640:380 ratio with integer division: a 1080-pixel-wide screen
		// gives 1080*380/640 = 641 pixels of height.
		params.height = width * 380 / 640;
		layoutPagerContainer.setLayoutParams(params);
		imageViews = new ArrayList<ImageView>();
		photolist = bundle.getStringArrayList("photolist");
		TextView textViewCount = (TextView) findViewById(R.id.textView_imagecount);
		// The extras must hold a photolist; getStringArrayList returns null for a missing key, and
		// size() would then throw.
		String countstr = "共有 " + photolist.size() + " 图片";
		textViewCount.setText(countstr);
		textViewLoading = (TextView) findViewById(R.id.textView_imageloading);
		textViewLoading.setVisibility(View.VISIBLE);
		
		TextView textViewRecommend = (TextView) findViewById(R.id.textView_recommend);
		textViewRecommend.setText(bundle.getString("recommend"));

		TextView textViewPhone = (TextView) findViewById(R.id.textView_phone);
		textViewPhone.setText(bundle.getString("phone"));

		TextView textViewAddress = (TextView) findViewById(R.id.textView_detailAddress);
		textViewAddress.setText(bundle.getString("address"));
		textViewAddress.setOnClickListener(new OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	Intent intent = new Intent(RescuePopActivity.this, MainActivity.class);
				intent.putExtra("FromNode", "go");
				RescuePopActivity.this.setResult(RESULT_OK, intent);
				RescuePopActivity.this.finish();		    	
		    }		
		});

		TextView textViewUser = (TextView) findViewById(R.id.textView_user);
		textViewUser.setText(bundle.getString("user"));
		
		TextView tvPhone = (TextView) findViewById(R.id.textView_phone);
		tvPhone.setText(bundle.getString("phone"));
		phone = bundle.getString("phone");
		
		tvPhone.setOnClickListener(new OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	// Only a number accepted by Util.isPhoneNumberValid opens the dialer; ACTION_DIAL
		    	// fills in the number without placing the call.
		    	if(Util.isPhoneNumberValid(phone))
		    	{
		    		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		            startActivity(intent);
		    	}else {
					Toast.makeText(RescuePopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
				}		    	
		    }		
		});

		TextView tvCityPhone = (TextView) findViewById(R.id.textView_toushu);
		cityphone = bundle.getString("userservicephone");
		tvCityPhone.setText(cityphone);
		tvCityPhone.setOnClickListener(new OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	// The complaint number is checked only for being non-empty, not for its format.
		    	if(cityphone.length() > 0)
		    	{
		    		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cityphone));
		            startActivity(intent);
		    	}else {
					Toast.makeText(RescuePopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
				}		    	
		    }		
		});
		
		TextView tvInfo = (TextView) findViewById(R.id.textView_info);
		tvInfo.setText(bundle.getString("info"));
		
		TextView tvBusinessHours = (TextView) findViewById(R.id.textView_hours);
		tvBusinessHours.setText(bundle.getString("businesshours"));
		
		RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		ratingBar.setIsIndicator(true);
		// The integer star count becomes the rating; the bar is indicator-only, so the user cannot
		// change it.
		ratingBar.setRating(bundle.getInt("stars"));
		
		// The download runs once per creation, while onStart may run many times and only rereads
		// local files.
		DownloadImageTask downloadImageTask = new DownloadImageTask();
		downloadImageTask.execute();
		
		title = bundle.getString("title");
		textViewCommentCount = (TextView) findViewById(R.id.textView_commentcounts);
		textViewComment = (TextView) findViewById(R.id.textView_comment);
		button_more = (Button) findViewById(R.id.button_morecomment);
		// The comment fields are read at click time, so they are already set by the assignments
		// below.
		button_more.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putString("title", title);
				bundle.putStringArrayList("commentBodylist", commentBodylist);
				bundle.putStringArrayList("commentUserlist", commentUserlist);
				bundle.putStringArrayList("commentTimelist", commentTimelist);
				bundle.putStringArrayList("commentAnswerlist", commentAnswerlist);
				Intent intent =new Intent(RescuePopActivity.this, CommentsActivity.class);  
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		commentBodylist = bundle.getStringArrayList("commentBodylist");
		commentUserlist = bundle.getStringArrayList("commentUserlist");
		commentTimelist = bundle.getStringArrayList("commentTimelist");
		commentAnswerlist = bundle.getStringArrayList("commentAnswerlist");
		// Like photolist, commentBodylist must be present in the extras for size() to work.
		textViewCommentCount.setText("共有 " + commentBodylist.size() + " 条评论");
		if(commentBodylist.size() > 0) {
			String firstcomment = commentBodylist.get(0);
			// Long first comments are cut to 50 characters plus "...", so an 80-character comment
			// shows 53 characters.
			if(firstcomment.length() > 50) {
				firstcomment = firstcomment.substring(0, 50) + "...";
			}
			textViewComment.setText(firstcomment);
			button_more.setVisibility(View.VISIBLE);
		}else {
			textViewComment.setText("暂无评论");
			// INVISIBLE hides the button but keeps its space in the layout.
			button_more.setVisibility(View.INVISIBLE);
		}
		
		Button buttonNewComment = (Button) findViewById(R.id.button_newcomment);
		buttonNewComment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// Writing a comment needs a logged-in member of type "normal" (any letter case)
				// with a positive id; anyone else is sent to LoginActivity with logintype
				// "normal".
				if(YaTravel.loginMemberType.equalsIgnoreCase("normal") && YaTravel.loginMemberId > 0) {
					Intent intent = new Intent(RescuePopActivity.this, CommentActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("id", nodeId);
					intent.putExtras(bundle);
					startActivity(intent);
				}else {
					Intent intent = new Intent(RescuePopActivity.this, LoginActivity.class);
					Bundle bundlelogin = new Bundle();
					bundlelogin.putString("logintype", "normal");
					intent.putExtras(bundlelogin);
					startActivity(intent);
				}
			}
		});
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Shows the images already saved locally before the download finishes; files not yet
		// present decode to null and appear as empty views.
		fillImages();
	}

    public void showDownloadTip(){
    	textViewLoading.setVisibility(View.VISIBLE);    		
    }
    
	public void fillImages() {
		// With no photos, no adapter is ever set and the pager stays empty.
		if(!photolist.isEmpty() ) {
			// Cleared so a second call, such as the one after the download, does not append
			// duplicate views.
			imageViews.clear();
			for (String image : photolist) {
				Bitmap bmp = isInsideAppPath(image) ? BitmapFactory.decodeFile(YaTravel.localAppPath + image) : null;
				ImageView imageView = new ImageView(this);
				imageView.setImageBitmap(bmp);
				imageViews.add(imageView);
			}
			
			// A new adapter is set on each call so the pager picks up the rebuilt views.
			PagerAdapter mPagerAdapter = new PagerAdapter() {
	
				@Override
				public boolean isViewFromObject(View view, Object object) {
					// The page keys are the ImageViews themselves, as returned by instantiateItem.
					return view == object;
				}
	
				@Override
				public int getCount() {
					return imageViews.size();
				}
	
				// 销毁item
				@Override
				public void destroyItem(View container, int position, Object object) {
					((ViewPager) container).removeView(imageViews.get(position));
				}
	
				// 实例化item
				@Override
				public Object instantiateItem(View container, int position) {
					((ViewPager) container).addView(imageViews.get(position));
					// The view itself is returned as the page key, which is why isViewFromObject
					// compares with ==.
					return imageViews.get(position);
				}
	
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					// PagerAdapter's ViewGroup version forwards to the View overload above, so
					// pages are still added there.
					return super.instantiateItem(container, position);
				}
			};
			mViewPager.setAdapter(mPagerAdapter);
		}		
	}

	/**
	 * Resolves both the base folder and the joined image path to canonical form, so ".." segments
	 * and links are followed first. A separator is appended to the base so that a sibling folder
	 * whose name only starts with the same text does not match. A path that resolves outside the
	 * base returns false.
	 */
	private static boolean isInsideAppPath(String image) {
		if (image == null) {
			return false;
		}
		try {
			String basePath = new File(YaTravel.localAppPath).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			String targetPath = new File(YaTravel.localAppPath + image).getCanonicalPath();
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
    
	/**
	 * Downloads every missing photo into the local app path. It takes no parameters and always
	 * returns null; completion is signalled only through onPostExecute.
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, String> {    

		@Override 
		protected void onPreExecute() { 
			Log.i("DownloadImageTask", "onPreExecute() called"); 
			showDownloadTip();
		}

    	public void showMessage(String msgbody) {
			Message msg = new Message();
			msg.what = 0;
			Bundle data = new Bundle();
			data.putString("body", msgbody);
			msg.setData(data);
		}
			
	    @Override    
	    protected String doInBackground(String... params) {    
	    	Log.i("DownloadImageTask", "doInBackground(Params... params) called");
	    	if(!photolist.isEmpty()) {
				for(String imageurl : photolist) {
					String localimageurl = YaTravel.localAppPath + imageurl;
					String serverimageurl = YaTravel.serverBaseUrl + imageurl;
					File f= new File(localimageurl);
					// Files already on disk are skipped, so each photo is downloaded at most once
					// while the file is kept.
					if(!f.exists() && imageurl != null) {
						try {
							// The path check comes before any network access or file creation.
							if (!isInsideAppPath(imageurl)) {
								continue;
							}
							URL url=new URL(serverimageurl);
							HttpURLConnection conn=(HttpURLConnection) url.openConnection();
							// Five-second connect and read limits; a timeout throws into the catch
							// below.
							conn.setConnectTimeout(5000);
							conn.setReadTimeout(5000);
							conn.setRequestMethod("GET");
							InputStream is=conn.getInputStream();
							File file=new File(localimageurl);
							FileOutputStream fos=new FileOutputStream(file);
							byte[] buffer=new byte[1024];
							int len=-1;
							try {
								// Copies the response in 1024-byte chunks until read returns -1 at
								// the end of the stream.
								while((len=is.read(buffer))!=-1){
									fos.write(buffer, 0, len);
								}
							} finally {
								// The streams and connection are closed even when copying fails,
								// before the catch deletes the file.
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
	    protected void onProgressUpdate(Integer... progresses) {
	    	Log.i("DownloadImageTask", "onProgressUpdate(Progress... progresses) called");
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	// Runs on the UI thread after all downloads, hiding the loading text and rebuilding
	    	// the pager from the newly saved files.
	    	textViewLoading.setVisibility(View.INVISIBLE);   
	    	fillImages();

	    	Log.i("DownloadImageTask", "onPostExecute(Result result) called"); 
	    }
	    
	    @Override
	    protected void onCancelled() {    
	    	Log.i("DownloadImageTask", "onCancelled() called");
	    }    		
	}  
	
}
