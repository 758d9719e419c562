/*
 * Shows the detail page of a food venue whose data all arrives in the launching intent's extras:
 * title, address, phones, info, hours, price, star rating, photo paths and four comment lists.
 * Photos are downloaded in the background into a local app folder under the same relative path,
 * then decoded into an image pager. Both onStart and the download task's onPostExecute rebuild the
 * pager from whatever files exist locally at that moment. The go button and the address both
 * finish with RESULT_OK and FromNode "go". The comment buttons open the full comment list, a
 * new-comment screen for logged-in normal members, or login otherwise.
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
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FoodPopActivity extends Activity{
	
	/**
	 * Rebuilt by fillImages with one view per photolist entry, so a view's index is its pager
	 * position.
	 */
	private List<ImageView> imageViews;
	private ViewPager mViewPager;
	/**
	 * Relative photo paths; the same string is appended to both the local folder and the server
	 * base URL. onCreate calls size() on it directly, so the extra is required.
	 */
	private ArrayList<String> photolist = null;
	
	private TextView textViewLoading = null;
	private TextView textViewCommentCount = null;
	private TextView textViewComment = null;
	
	private Button button_more = null;
	
	private String phone;
	private String cityphone;
	private String title = null;
	
	/**
	 * The four lists come from the extras and are forwarded unchanged to CommentsActivity; this
	 * screen only uses the body list's size and first entry.
	 */
	private ArrayList<String> commentBodylist;
	private ArrayList<String> commentUserlist;
	private ArrayList<String> commentTimelist;
	private ArrayList<String> commentAnswerlist;
	
	private int nodeId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foodpop);
        
        TextView tvTitle = (TextView) findViewById(R.id.textView_title);
        Bundle bundle = this.getIntent().getExtras();
        nodeId = bundle.getInt("id");
        tvTitle.setText(bundle.getString("title"));
        
        ImageView imageHome = (ImageView) findViewById(R.id.imageView_return);
        OnClickListener clickListenerHome = new OnClickListener()
		{
			@Override
	        public void onClick(View v)
			{
				FoodPopActivity.this.finish();
				Log.d("com.obnevia.yatravel","FoodPopActivity close");
	        } 	
		};
	    imageHome.setOnClickListener(clickListenerHome);
	    
	    ImageView imageGo = (ImageView) findViewById(R.id.imageView_go);
        OnClickListener clickListenerGo = new OnClickListener()
		{
			@Override
	        public void onClick(View v)
			{
				// The intent carries no data beyond FromNode "go"; the caller receives it only if
				// it started this screen for a result.
				Intent intent = new Intent(FoodPopActivity.this, MainActivity.class);
				intent.putExtra("FromNode", "go");
				FoodPopActivity.this.setResult(RESULT_OK,intent);
				FoodPopActivity.this.finish();
	        } 	
		};
	    imageGo.setOnClickListener(clickListenerGo);
	    
	    mViewPager = (ViewPager) findViewById(R.id.viewpager);
		LinearLayout layoutPagerContainer = (LinearLayout) findViewById(R.id.viewpager_box);
		LayoutParams params = layoutPagerContainer.getLayoutParams();
		DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        // Sets the pager box to 380/640 of the screen width, multiplying before dividing so
        // integer division loses little, e.g. 1080 * 380 / 640 = 641.
        params.height =  width * 380/640;
        layoutPagerContainer.setLayoutParams(params);
        
        imageViews = new ArrayList<ImageView>();
        
        photolist = bundle.getStringArrayList("photolist");
        TextView textViewCount = (TextView) findViewById(R.id.textView_imagecount);
        // Counts every listed photo, including ones not yet downloaded.
        String countstr = "共有 " + photolist.size() + " 图片";
        textViewCount.setText(countstr);
        textViewLoading = (TextView) findViewById(R.id.textView_imageloading);
        // Stays visible until the download task's onPostExecute hides it.
        textViewLoading.setVisibility(View.VISIBLE);
        
        TextView textViewRecommend = (TextView) findViewById(R.id.textView_recommend);
        textViewRecommend.setText(bundle.getString("recommend"));
        
        TextView textViewAddress = (TextView) findViewById(R.id.textView_detailAddress);
        textViewAddress.setText(bundle.getString("address"));
        
        // Same result as the go button, so tapping the address also sends the caller FromNode
        // "go".
        textViewAddress.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FoodPopActivity.this, MainActivity.class);
				intent.putExtra("FromNode", "go");
				FoodPopActivity.this.setResult(RESULT_OK,intent);
				FoodPopActivity.this.finish();
			}    
        });
        
        TextView textViewUser = (TextView) findViewById(R.id.textView_user);
        textViewUser.setText(bundle.getString("user"));
        
        TextView tvPhone = (TextView) findViewById(R.id.textView_phone);
        tvPhone.setText(bundle.getString("phone"));
        phone = bundle.getString("phone");
		tvPhone.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only fills in the dialer and does not place the call; an invalid
				// number shows a toast instead.
				if (Util.isPhoneNumberValid(phone))
				{
					Intent intent= new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ phone));
					startActivity(intent);
				}
				else
				{
					Toast.makeText(FoodPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
				}
			}    
        });
		
		TextView tvCityPhone = (TextView) findViewById(R.id.textView_toushu);
		cityphone = bundle.getString("userservicephone");
		tvCityPhone.setText(cityphone);
		tvCityPhone.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Unlike the merchant phone, this number is only checked for being non-empty.
				if (cityphone.length() > 0)
				{
					Intent intent= new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ cityphone));
					startActivity(intent);
				}
				else
				{
					Toast.makeText(FoodPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
				}
			}    
        });
        
        TextView tvInfo = (TextView) findViewById(R.id.textView_info);
        tvInfo.setText(bundle.getString("info"));
        
        TextView tvBusinessHours = (TextView) findViewById(R.id.textView_hours);
        tvBusinessHours.setText(bundle.getString("businesshours"));
        
        TextView tvPerConsumption = (TextView) findViewById(R.id.textView_price);
        tvPerConsumption.setText(bundle.getString("perconsumption"));
        
        RatingBar rb = (RatingBar) findViewById(R.id.ratingBar);
        rb.setIsIndicator(true);
        // Bundle.getInt returns 0 when "stars" is absent, giving an empty indicator.
        rb.setRating(bundle.getInt("stars"));
        
        // Runs the downloads off the main thread; the pager is filled again when it finishes.
        DownloadImageTask task = new DownloadImageTask();
        task.execute();
        
        title =  bundle.getString("title");
        
        textViewCommentCount = (TextView) findViewById(R.id.textView_commentcounts);
        textViewComment = (TextView) findViewById(R.id.textView_comment);
        button_more = (Button) findViewById(R.id.button_morecomment);
        // The listener reads the comment fields at click time, so it sends the lists assigned
        // further down in onCreate.
        button_more.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {	
				Bundle bundle = new Bundle();
				bundle.putString("title",title);

				bundle.putStringArrayList("commentBodylist", commentBodylist);
				bundle.putStringArrayList("commentUserlist", commentUserlist);
				bundle.putStringArrayList("commentTimelist", commentTimelist);
				bundle.putStringArrayList("commentAnswerlist", commentAnswerlist);
		        Intent intent = new Intent(FoodPopActivity.this, CommentsActivity.class);
		        intent.putExtras(bundle);
				startActivity(intent);
			}
        });
        
        commentBodylist = bundle.getStringArrayList("commentBodylist");
        commentUserlist = bundle.getStringArrayList("commentUserlist");
        commentTimelist = bundle.getStringArrayList("commentTimelist");
        commentAnswerlist = bundle.getStringArrayList("commentAnswerlist");
        textViewCommentCount.setText("共有 " + commentBodylist.size() + " 条评论");
        if (commentBodylist.size() > 0)
        {
        	String firstcomment = commentBodylist.get(0);
        	// Long comments are cut to 50 UTF-16 units plus "...", e.g. an 80-character comment
        	// shows as 53 characters.
        	if (firstcomment.length() > 50)
        	{
        		firstcomment = firstcomment.substring(0, 50) + "...";
        	}
        	textViewComment.setText(firstcomment);
            button_more.setVisibility(View.VISIBLE);
        }
        else
        {
        	textViewComment.setText("暂无评论");
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            button_more.setVisibility(View.INVISIBLE);
        }
        
        Button buttonNewComment = (Button) findViewById(R.id.button_newcomment);
        buttonNewComment.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View view) {
				// Both conditions must hold: the member type matches "normal" ignoring case and
				// the member id is positive.
				if (YaTravel.loginMemberType.equalsIgnoreCase("normal") && YaTravel.loginMemberId > 0)
				{	
			        Intent intent = new Intent(FoodPopActivity.this, CommentActivity.class);
			        Bundle bundle = new Bundle();
					bundle.putInt("id", nodeId);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(FoodPopActivity.this, LoginActivity.class);
					Bundle bundlelogin = new Bundle();
					// Tells the login screen which kind of member is signing in.
					bundlelogin.putString("logintype", "normal");
					intent.putExtras(bundlelogin);
					startActivity(intent);
				}		
			}
		});
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	// Runs each time the screen becomes visible, including on return from the comment or login
    	// screens, so the pager shows whatever images are already cached.
    	fillImages();
    }
    
    public void showDownloadTip()
	{
    	textViewLoading.setVisibility(View.VISIBLE);
	}
    
    public void fillImages()
    {
    	// With no photos the pager gets no adapter and stays empty.
    	if (!photolist.isEmpty())
    	{
    		imageViews.clear();
    		for (String image : photolist)
        	{
    			// decodeFile returns null for a missing or unreadable file, leaving that page
    			// blank while keeping the page count equal to the photo count.
    			Bitmap bmp = BitmapFactory.decodeFile(YaTravel.localAppPath + image);
    			ImageView imageView = new ImageView(this);
			    imageView.setImageBitmap(bmp);
			    imageViews.add(imageView); 
        	}
    		
    		// A fresh adapter is built on each call, and setAdapter replaces the previous one.
    		final PagerAdapter mPagerAdapter = new PagerAdapter() {
        		@Override
    			public boolean isViewFromObject(View view, Object object) {
    				// Each page's key object is its ImageView, so identity is enough to match
    				// them.
    				return view == object;
    			}
        		
        		@Override
    			public int getCount() {
    				return imageViews.size();
    			}
        		
        		@Override
    			public void destroyItem(View container, int position,
    					Object object) {
    				((ViewPager) container).removeView(imageViews.get(position));
    			}

        		@Override
    			public Object instantiateItem(View container, int position) {
    				((ViewPager) container).addView(imageViews.get(position));
    				return imageViews.get(position);
    			}

        		// ViewPager calls this overload, and the superclass forwards it to the View
        		// overload above, which adds the page.
        		@Override
    			public Object instantiateItem(ViewGroup container, int position) {
    				return super.instantiateItem(container, position);
    			}
        	};
    		mViewPager.setAdapter(mPagerAdapter);
    	}
    }
    
    private class DownloadImageTask extends AsyncTask<String, Integer, String> {
        
		@Override
        protected void onPreExecute() {
        	Log.i("DownloadImageTask", "onPreExecute() called");
        	showDownloadTip();
        }
        
        public void showMessage(String msgbody)
        {
        	Message msg=new Message();
        	msg.what=0;
        	Bundle data=new Bundle();
        	data.putString("body", msgbody);
        	msg.setData(data);
        }
        
        @Override
        protected String doInBackground(String...params) {   
        	Log.i("DownloadImageTask", "doInBackground(Params... params) called");
        	// Runs on the background thread and reads the same photolist the main thread uses.
        	if (!photolist.isEmpty())
            {
        		for (String imageurl : photolist)
            	{
        			String localimageurl = YaTravel.localAppPath + imageurl;
        			String serverimageurl = YaTravel.serverBaseUrl + imageurl;
        			File f = new File(localimageurl);
        			// Only images missing locally are fetched, so cached files are reused across
        			// visits.
        			if(!f.exists() && imageurl != null)
        		    {
        				try
            			{
        					URL url = new URL(serverimageurl);
        					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        					// Connecting and each wait for data time out after 5000 ms.
        					conn.setConnectTimeout(5000);
        					conn.setReadTimeout(5000);
        					conn.setRequestMethod("GET");
        					InputStream is = conn.getInputStream();
        					File file = new File(localimageurl);
        					FileOutputStream fos = new FileOutputStream(file);
        					// Copies in 1 KB chunks until read returns -1 at end of stream.
        					byte[] buffer = new byte[1024];
        					int len = 0;
        					try {
        						while((len = is.read(buffer))!=-1)
        						{
        							fos.write(buffer,0,len);
        						}
        					} finally {
        						// Closes both streams and the connection even when the copy
        						// throws, before the outer catch deletes the file.
        						is.close();
        						fos.close();
        						conn.disconnect();
        					}
        				}
        				catch (Exception e)
        				{
        					// A failure is logged and leaves no partial file behind, so the image is
        					// fetched again next time. The loop then moves on to the next image,
        					// and that image is simply missing from the pager.
        					f.delete();
        					e.printStackTrace();
                		}
        		    }
            	}
            }
        	// The result is ignored by onPostExecute.
        	return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progresses) {
        	Log.i("DownloadImageTask", "onProgressUpdate(Progress... progresses) called");
        }
        
        @SuppressWarnings("deprecation")
		@Override
        protected void onPostExecute(String result) {
        	// Hides the tip first, then rebuilds the pager so newly downloaded files are decoded.
        	textViewLoading.setVisibility(View.INVISIBLE);
        	fillImages();
        	Log.i("DownloadImageTask", "onPostExecute(Result result) called");
        }

        @Override
        protected void onCancelled() {
        	// A cancelled task skips onPostExecute, so the loading tip stays visible and the pager
        	// is not refreshed.
        	Log.i("DownloadImageTask", "onCancelled() called");
        }
    }
	
}
