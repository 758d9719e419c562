/*
 * Shows a detail screen for one place, filling its views from the launching intent's extras:
 * title, recommendation, address, contact and complaint phones, info, price, photo paths and four
 * comment lists. Photos come from local files under YaTravel.localAppPath. onStart fills the pager
 * from whatever files are already on disk, while a background task downloads missing ones from
 * YaTravel.serverBaseUrl and then rebuilds the pager on the UI thread. Tapping the go icon or the
 * address sets RESULT_OK with FromNode "go" and finishes. Comment controls either open the full
 * list or route to comment entry or login depending on the static login state.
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
import android.widget.Button;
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

public class ParkPopActivity extends Activity {
	
	/**
	 * Relative image paths; the same string is appended both to the local app path and to the
	 * server base URL.
	 */
	private ArrayList<String> photolist=null;
	private TextView textViewLoading=null;
	private TextView textViewCommentCount=null;
	private TextView textViewComment=null;
	private Button button_more=null;

	private ViewPager mViewPager;
	/**
	 * Rebuilt on each fillImages call; the pager adapter indexes it by page position.
	 */
	private List<ImageView> imageViews;
	private String title=null;
	
	/**
	 * Together with the next three lists these are filled from the extras and passed on unchanged
	 * to CommentsActivity.
	 */
	private ArrayList<String> commentBodylist;
	private ArrayList<String> commentUserlist;
	private ArrayList<String> commentTimelist;
	private ArrayList<String> commentAnswerlist;
	/**
	 * The "id" extra, forwarded to CommentActivity as its own "id".
	 */
	private int nodeId;
	private String phone;
	private String cityphone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parkpop);
		
		TextView tvTitle = (TextView) findViewById(R.id.textView_title);

		Bundle bundle = getIntent().getExtras();
		
		nodeId = bundle.getInt("id");
		
		tvTitle.setText(bundle.getString("title"));
		
		ImageView imageHome = (ImageView) findViewById(R.id.imageView_return);
		OnClickListener clickListener = new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		imageHome.setOnClickListener(clickListener);
		
		ImageView imageGo = (ImageView) findViewById(R.id.imageView_go);
		OnClickListener clickListenerGo = new OnClickListener() {
			public void onClick(View v) {
				// The result data only carries FromNode "go"; no place details are put into it.
				Intent intent = new Intent(ParkPopActivity.this, MainActivity.class);
		        intent.putExtra("FromNode", "go");
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		};
		imageGo.setOnClickListener(clickListenerGo);
		
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		
		LinearLayout layoutPagerContainer = (LinearLayout)findViewById(R.id.viewpager_box);
		ViewGroup.LayoutParams params = layoutPagerContainer.getLayoutParams();
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
        // Keeps a 640:380 aspect ratio against screen width, e.g. 720 px wide gives 720*380/640 =
        // 427 (427.5 truncated); multiplying before dividing keeps the integer result from losing
        // precision.
        params.height = width*380/640;
        layoutPagerContainer.setLayoutParams(params);
		
		imageViews = new ArrayList<ImageView>();
        
		photolist=bundle.getStringArrayList("photolist");
		
		TextView textViewCount = (TextView) findViewById(R.id.textView_imagecount);
		String countstr="共有 "+photolist.size()+" 图片";
		textViewCount.setText(countstr);
		
		textViewLoading = (TextView) findViewById(R.id.textView_imageloading);
		textViewLoading.setVisibility(View.VISIBLE);
		
		TextView textViewRecommend = (TextView) findViewById(R.id.textView_recommend);
		textViewRecommend.setText(bundle.getString("recommend"));
		
		TextView textViewAddress = (TextView) findViewById(R.id.textView_detailAddress);
		textViewAddress.setText(bundle.getString("address"));
		textViewAddress.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(ParkPopActivity.this, MainActivity.class);
                intent.putExtra("FromNode", "go");
				setResult(Activity.RESULT_OK, intent);
				finish();
            }
        });
		
		TextView textViewUser = (TextView) findViewById(R.id.textView_user);
		textViewUser.setText(bundle.getString("user"));
		
		TextView tvPhone = (TextView) findViewById(R.id.textView_phone);
		tvPhone.setText(bundle.getString("phone"));
		// Stored in a field so the click listener reads it when tapped; ACTION_DIAL only opens the
		// dialer with the number filled in and places no call.
		phone = bundle.getString("phone");
		tvPhone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Util.isPhoneNumberValid(phone)) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ phone));
					startActivity(intent);
				} else {
					Toast.makeText(ParkPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		TextView tvCityPhone = (TextView) findViewById(R.id.textView_toushu);
		cityphone = bundle.getString("userservicephone");
		tvCityPhone.setText(cityphone);
		tvCityPhone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Unlike the contact phone, this number is only checked for being non-empty, not
				// passed through Util.isPhoneNumberValid.
				if(cityphone.length()>0) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ cityphone));
					startActivity(intent);
				} else {
					Toast.makeText(ParkPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		TextView tvInfo = (TextView) findViewById(R.id.textView_info);
		tvInfo.setText(bundle.getString("info"));
		
		TextView tvPerConsumption = (TextView) findViewById(R.id.textView_price);
		tvPerConsumption.setText(bundle.getString("perconsumption"));
		
		// Started before the comment views are set up; its completion runs fillImages again on the
		// UI thread.
		DownloadImageTask downloadImageTask = new DownloadImageTask();
		downloadImageTask.execute();
		
		title=bundle.getString("title");
		
		textViewCommentCount = (TextView) findViewById(R.id.textView_commentcounts);
		
		textViewComment = (TextView) findViewById(R.id.textView_comment);
		
		button_more = (Button) findViewById(R.id.button_morecomment);
		// The listener reads the comment list fields at click time, so assigning them further down
		// is still seen.
		button_more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	Bundle bundle=new Bundle();
                bundle.putString("title", title);
                bundle.putStringArrayList("commentBodylist", commentBodylist);
                bundle.putStringArrayList("commentUserlist", commentUserlist);	
                bundle.putStringArrayList("commentTimelist", commentTimelist);
                bundle.putStringArrayList("commentAnswerlist", commentAnswerlist);
                Intent intent = new Intent(ParkPopActivity.this, CommentsActivity.class);
                intent.putExtras(bundle);  
                startActivity(intent);
            }
        });
		
		// Must run before the count and preview below, which call size() on these lists.
		commentBodylist=bundle.getStringArrayList("commentBodylist");
		commentUserlist=bundle.getStringArrayList("commentUserlist");
		commentTimelist=bundle.getStringArrayList("commentTimelist");
		commentAnswerlist=bundle.getStringArrayList("commentAnswerlist");
		
		textViewCommentCount.setText("共有 "+commentBodylist.size()+" 条评论");
		
		if(commentBodylist.size()>0) {
			String firstcomment = commentBodylist.get(0);
			// Longer comments are cut to a preview, e.g. a 60-character comment shows its first 50
			// characters followed by "...".
			if(firstcomment.length()>50) {
				firstcomment = firstcomment.substring(0, 50)+"...";
			}
			textViewComment.setText(firstcomment);
			button_more.setVisibility(View.VISIBLE);
			
		} else {
			textViewComment.setText("暂无评论");
			button_more.setVisibility(View.INVISIBLE);
		}
		
		Button buttonNewComment = (Button) findViewById(R.id.button_newcomment);
		buttonNewComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Only a logged-in member of type "normal" with a positive id reaches comment
            	// entry; anyone else is sent to LoginActivity with logintype "normal".
            	if(YaTravel.loginMemberType.equalsIgnoreCase("normal") && YaTravel.loginMemberId>0) {
            		Intent intent = new Intent(ParkPopActivity.this, CommentActivity.class);
            		Bundle bundle = new Bundle();
            		bundle.putInt("id", nodeId);
            		intent.putExtras(bundle);
                    startActivity(intent);
            	} else {
	        		Intent intent = new Intent(ParkPopActivity.this, LoginActivity.class);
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
		fillImages();
	}
	
	public void showDownloadTip() {
		textViewLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Splits on both slash and backslash, so "a/../b" and "a\..\b" return true, while "a..b" is
	 * false because a segment must equal ".." exactly.
	 */
	private static boolean hasParentSegment(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each call creates fresh ImageViews and a new adapter. BitmapFactory.decodeFile returns null
	 * for a missing or undecodable file, so that page is still counted but shows no image.
	 */
	public void fillImages() {
		imageViews.clear();
		
        if(photolist.size()>0) {
	        for(String image : photolist) {  
		        Bitmap bmp = BitmapFactory.decodeFile(YaTravel.localAppPath+image);
		        ImageView imageView = new ImageView(ParkPopActivity.this);
		        imageView.setImageBitmap(bmp);
		        imageViews.add(imageView);
	        }
        }
		
		// instantiateItem returns the ImageView itself, which is why isViewFromObject can compare
		// by identity.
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

			// The support PagerAdapter's default ViewGroup overload forwards to the View overload
			// above, so pages are still added there.
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				return super.instantiateItem(container, position);
			}

        };//new PagerAdapter()结束
        mViewPager.setAdapter(mPagerAdapter);
	}
	
	
	/**
	 * Takes no parameters and returns nothing useful; it only fills the local image cache and then
	 * refreshes the pager.
	 */
	private class DownloadImageTask extends AsyncTask<String,Integer,String>{  
        @Override  
        protected void onPreExecute() {  
            Log.i("DownloadImageTask", "onPreExecute() called");
            // Runs on the UI thread before the background work starts, so the loading label is
            // visible during the download.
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
        protected String doInBackground(String... params) {  
            Log.i("DownloadImageTask", "doInBackground(Params... params) called");  
            
        	if(!photolist.isEmpty()) {
				for(String imageurl : photolist) {
					// For an entry such as "img/1.jpg" the file is read from
					// localAppPath+"img/1.jpg" and fetched from serverBaseUrl+"img/1.jpg".
					String localimageurl = YaTravel.localAppPath+imageurl;
					String serverimageurl = YaTravel.serverBaseUrl+imageurl;
					
					File f=new File(localimageurl);
					// A download is attempted only when no local copy exists, the path is non-null
					// and has no ".." segment, so a cached file is never fetched again.
					if(!f.exists()&&imageurl!=null&&!hasParentSegment(imageurl)) {
				        URL url;
						try {
							url = new URL(serverimageurl);
							HttpURLConnection conn=(HttpURLConnection)url.openConnection();
					        // Five-second connect and read limits. A failure on one image is logged
					        // and the loop moves on to the next.
					        conn.setConnectTimeout(5*1000);
					        conn.setReadTimeout(5*1000);
					        conn.setRequestMethod("GET");

					        InputStream is=conn.getInputStream();
					        
					        File file=new File(localimageurl);
					        FileOutputStream fos=new FileOutputStream(file);
					        // Copies the response in 1 KB chunks straight to the target file; read
					        // returns -1 at end of stream.
					        byte[] buffer=new byte[1024];
					        int len=0;
					        try {
					            while((len=is.read(buffer))!=-1){
					                fos.write(buffer,0,len);
					            }
					        } finally {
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
            
            // The result is unused; onPostExecute ignores it.
            return null;  
        }  
          
        @Override  
        protected void onProgressUpdate(Integer... progresses) {  
            Log.i("DownloadImageTask", "onProgressUpdate(Progress... progresses) called");  
        }  
          
        @Override  
        protected void onPostExecute(String result) {  
        	// Runs on the UI thread after all downloads have been tried, hiding the label and
        	// rebuilding the pager so newly saved files are decoded.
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
