/*
 * Shows a place's detail screen from the extras of the starting intent: photos, recommendation,
 * address, contacts, hours, price, star rating and a comment summary. Photo entries in the
 * photolist extra are relative paths: a background task downloads any that are missing under the
 * app's local path, and fillImages decodes the cached files into ImageViews shown in a ViewPager.
 * fillImages runs from onStart and again when the download task finishes, so the pager first shows
 * what is already cached and then every file that arrived. Taps lead to the dialer, the comment
 * list, comment writing or login, or return a result to the caller.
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
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FunPopActivity extends Activity {
	/**
	 * Read from the "id" extra; getInt yields 0 when it is absent. It is passed on to
	 * CommentActivity as "id".
	 */
	private int	nodeId;
	
	/**
	 * Relative image paths. Each one is appended to YaTravel.localAppPath for the cached file and
	 * to YaTravel.serverBaseUrl for the download. It is read on both the UI thread and the task's
	 * background thread.
	 */
	private ArrayList<String> photolist = null;
	/**
	 * Holds one ImageView per photolist entry in the same order. fillImages rebuilds it and the
	 * pager adapter indexes it by position.
	 */
	private List<ImageView> imageViews;
	private ViewPager mViewPager;
	private TextView textViewLoading = null;
	private String phone;
	private String cityphone; //投诉电话
	

	private TextView textViewCommentCount = null;
	private TextView textViewComment = null;
	private Button   button_more = null;
	private String title = null;
	/**
	 * These four lists come from the extras and are forwarded unchanged to CommentsActivity; only
	 * the body list is read here.
	 */
	private ArrayList<String> commentBodylist;
	private ArrayList<String> commentUserlist;
	private ArrayList<String> commentTimelist;
	private ArrayList<String> commentAnswerlist;
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funpop);
        
		TextView tvTitle = (TextView) findViewById(R.id.textView_title);
		Bundle bundle = this.getIntent().getExtras();
		nodeId = bundle.getInt("id");
        tvTitle.setText(bundle.getString("title"));
        
        ImageView imageHome = (ImageView) findViewById(R.id.imageView_return);
        View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		imageHome.setOnClickListener(clickListener);
		ImageView imageGo = (ImageView) findViewById(R.id.imageView_go);
		View.OnClickListener clickListenerGo = new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing is started with this intent: setResult only hands the "FromNode" = "go"
				// extra back to the activity that started this screen for a result.
				Intent intent = new Intent(FunPopActivity.this, MainActivity.class);
		        intent.putExtra("FromNode", "go");
		        setResult(RESULT_OK, intent);
		        finish();
			}
		};
		imageGo.setOnClickListener(clickListenerGo);
		
		
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// 修改viewpager的高，使其能显示为标准格式图片，宽=窗口宽，高=宽*高/宽外部使用权重参数，已经规定了容器大小，此处只能改viewpager的外部容器宽高
		final LinearLayout layoutPagerContainer = (LinearLayout) findViewById(R.id.viewpager_box);
		ViewGroup.LayoutParams params = layoutPagerContainer.getLayoutParams();
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		// Keeps a 640:380 aspect ratio. For example, a 1080 px wide screen gives 1080 * 380 / 640
		// = 641 px after integer division.
		params.height = width * 380 / 640;
		layoutPagerContainer.setLayoutParams(params);

		imageViews = new ArrayList<ImageView>();
	    // The list must be present, because its size is read right away.
	    photolist = bundle.getStringArrayList("photolist");
	    //图片个数
		TextView textViewCount = (TextView)findViewById(R.id.textView_imagecount);
		String countstr = "共有 " + photolist.size()+" 图片";
		textViewCount.setText(countstr);
	    
		// 显示加载中的提示语
		textViewLoading = (TextView)findViewById(R.id.textView_imageloading);
		textViewLoading.setVisibility(View.VISIBLE);
		
		//推荐语
		TextView textViewRecommend = (TextView)findViewById(R.id.textView_recommend);
		textViewRecommend.setText(bundle.getString("recommend"));
		//详细地址
		TextView textViewAddress = (TextView)findViewById(R.id.textView_detailAddress);
		textViewAddress.setText(bundle.getString("address"));
		// Tapping the address does the same as the go button: it returns RESULT_OK with "FromNode"
		// = "go" and closes the screen.
		textViewAddress.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FunPopActivity.this, MainActivity.class);
		        intent.putExtra("FromNode", "go");
		        setResult(RESULT_OK, intent);
		        finish();
			}
		});
		
		//联系人
		TextView textViewUser = (TextView)findViewById(R.id.textView_user);
		textViewUser.setText(bundle.getString("user"));
		//联系方式
		TextView tvPhone = (TextView)findViewById(R.id.textView_phone);
		tvPhone.setText(bundle.getString("phone"));
		phone = bundle.getString("phone");
		tvPhone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only numbers accepted by Util.isPhoneNumberValid reach ACTION_DIAL, which opens
				// the dialer with the number filled in but does not place the call.
				if(Util.isPhoneNumberValid(phone)) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone)); 
					startActivity(intent);
				}else {
					Toast.makeText(FunPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
				}
			}
		});
		//投诉电话
		TextView tvCityPhone = (TextView)findViewById(R.id.textView_toushu);
		cityphone = bundle.getString("userservicephone");
		tvCityPhone.setText(cityphone);
		tvCityPhone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike the contact phone, the complaint number only has to be non-empty.
				if(cityphone.length()>0) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+cityphone)); 
					startActivity(intent);
				}else {
					Toast.makeText(FunPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
				}
			}
		});		
		//详细信息
		TextView tvInfo = (TextView)findViewById(R.id.textView_info);
		tvInfo.setText(bundle.getString("info"));
		//营业时间
		TextView tvBusinessHours = (TextView)findViewById(R.id.textView_hours);
		tvBusinessHours.setText(bundle.getString("businesshours"));
		//人均消费
		TextView tvPerConsumption = (TextView)findViewById(R.id.textView_price);
		tvPerConsumption.setText(bundle.getString("perconsumption"));
		//推荐指数
		RatingBar ratingBar = (RatingBar)findViewById(R.id.ratingBar); 
		ratingBar.setIsIndicator(true);//只作显示，用户不可改变RatingBar的值
		// The int extra becomes the rating, so a value of 4 fills four stars.
		ratingBar.setRating(bundle.getInt("stars"));//设置RatingBar的评分


		// 异步加载图片
		DownloadImageTask downloadImageTask = new DownloadImageTask();
		// Started after the loading hint is made visible; its onPostExecute hides the hint again
		// and refills the pager.
		downloadImageTask.execute();
		
		
		//--- 评论信息
		title = bundle.getString("title");
		textViewCommentCount = (TextView)findViewById(R.id.textView_commentcounts);
		textViewComment = (TextView)findViewById(R.id.textView_comment);
		button_more = (Button)findViewById(R.id.button_morecomment);
		// The listener reads the comment list fields when it is tapped, so the assignments below
		// are in place by then.
		button_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        Bundle bundle = new Bundle();
		        bundle.putString("title", title);
		        bundle.putStringArrayList("commentBodylist", commentBodylist);
		        bundle.putStringArrayList("commentUserlist", commentUserlist);
		        bundle.putStringArrayList("commentTimelist", commentTimelist);
		        bundle.putStringArrayList("commentAnswerlist", commentAnswerlist);
		        Intent intent = new Intent(FunPopActivity.this, CommentsActivity.class);
		        intent.putExtras(bundle);
		        startActivity(intent);
			}
		});

		commentBodylist = bundle.getStringArrayList("commentBodylist");
		commentUserlist = bundle.getStringArrayList("commentUserlist");
		commentTimelist = bundle.getStringArrayList("commentTimelist");
		commentAnswerlist = bundle.getStringArrayList("commentAnswerlist");
		// The body list must be present, because its size is read here.
		textViewCommentCount.setText("共有 "+commentBodylist.size() + " 条评论");
		if(commentBodylist.size()>0) {
			String firstcomment = commentBodylist.get(0);
			// Longer comments are cut to a 50-character preview. A 120-character comment shows its
			// first 50 characters followed by "...", while one of 50 or fewer is shown whole.
			if(firstcomment.length()>50) {
				firstcomment = firstcomment.substring(0, 50)+"...";
			}
			textViewComment.setText(firstcomment);
			button_more.setVisibility(View.VISIBLE);
		}else {
			textViewComment.setText("暂无评论");
			// INVISIBLE hides the button but keeps its space in the layout.
			button_more.setVisibility(View.INVISIBLE);
		}
		
		Button buttonNewComment = (Button)findViewById(R.id.button_newcomment);
		buttonNewComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Only a logged-in member whose type equalsIgnoreCase "normal" and whose id is
				// positive opens CommentActivity. Everyone else is sent to LoginActivity with
				// logintype "normal".
				if(YaTravel.loginMemberType.equalsIgnoreCase("normal")&&YaTravel.loginMemberId>0) {
			        Intent intent = new Intent(FunPopActivity.this, CommentActivity.class);
			        Bundle bundle = new Bundle();
			        bundle.putInt("id", nodeId);
			        intent.putExtras(bundle);
			        startActivity(intent);
				}else {
			        Intent intent = new Intent(FunPopActivity.this, LoginActivity.class);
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
    	// onStart runs after onCreate and again each time the screen comes back into view. On the
    	// first start the downloads may still be running, so files that are not there yet decode
    	// to null and give empty pages until onPostExecute refills the pager.
    	super.onStart();
    	
		// 重新填充图片数据
		fillImages();
    }

    /**
     * Both paths are made canonical, which resolves ".." segments and symbolic links, and then the
     * target must begin with the base plus a separator. For example, with base /a/app, the entry
     * "../x.jpg" resolves to /a/x.jpg and is rejected. A sibling such as /a/appX also fails,
     * because the separator is appended, and the base directory itself does not match. An
     * IOException yields false, so that image is skipped.
     */
    private static boolean isInsideAppPath(String localPath) {
        try {
            String base = new File(YaTravel.localAppPath).getCanonicalPath();
            String target = new File(localPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    // 显示下载提示
    public void showDownloadTip() {
        textViewLoading.setVisibility(View.VISIBLE);
    }
	
    public void fillImages() {
    	// An empty list changes nothing and leaves any earlier adapter in place. Otherwise the
    	// views are rebuilt and a new adapter is set on every call.
    	if(!photolist.isEmpty()) {
    		imageViews.clear();
	        for(String image : photolist) {
	        	// 封装本地存储的图片至ImageView
	    		Bitmap bmp = BitmapFactory.decodeFile((YaTravel.localAppPath+image));
	    		ImageView	 imageView = new ImageView(FunPopActivity.this);
	    		imageView.setImageBitmap(bmp);
	    		imageViews.add(imageView);
			}	 
    		
    		// viewpager用于填充所有的图片
	    	mViewPager.setAdapter(new PagerAdapter() {
		 		@Override
	     		public boolean isViewFromObject(View view, Object object) {
	     			// Each page object is its ImageView itself, so an identity check is enough.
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
	     	});
	    }	
    }
		
	//--- 图片下载 --//
	private class DownloadImageTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {  
            Log.i("DownloadImageTask", "onPreExecute() called");  
        	showDownloadTip();
        }
        
        public void showMessage(String msgbody)
        {
            Message msg = new Message();
            msg.what = 0;
            Bundle b= new Bundle();
            b.putString("body", msgbody);
            msg.setData(b);
        }
 
        @SuppressWarnings("unused")
		@Override
        protected String doInBackground(String... params) {  
            Log.i("DownloadImageTask", "doInBackground(Params... params) called");
            
            //循环每个图片，如果该图片不存在则下载该图片
            if(!photolist.isEmpty()) {
            	for (String imageurl : photolist) {
            		// Plain string concatenation: an entry "img/a.jpg" becomes localAppPath +
            		// "img/a.jpg" and serverBaseUrl + "img/a.jpg". Any separator must already be
            		// in the base values or in the entry.
            		String localimageurl = YaTravel.localAppPath + imageurl;
	        		String serverimageurl = YaTravel.serverBaseUrl + imageurl;
            		
	        		//本地文件是否已存在
	        		File f = new File(localimageurl);
	        		// Any file that already exists counts as complete and is not fetched again.
	        		if(f.exists())
	        		{
	        		}
	        		else {
		            	// A download happens only for a non-null entry whose local path resolves
		            	// inside the app directory; other entries are skipped without notice.
		            	if (imageurl != null && isInsideAppPath(localimageurl)) {
		                    try {
		                        URL url = new URL(serverimageurl);  
		                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
		                        // Connecting and each wait for data of the body time out after 5
		                        // seconds.
		                        conn.setConnectTimeout(5000);  
		                        conn.setReadTimeout(5000);
		                        conn.setRequestMethod("GET");  
		                        InputStream is = conn.getInputStream();   
		                        // 将这个is流保存到本地  
		                        File file = new File(localimageurl);    
		                        FileOutputStream fos = new FileOutputStream(file);    
		                        // Copies the body in 1024-byte chunks until read returns -1 at the
		                        // end of the stream.
		                        byte[] buffer = new byte[1024];    
		                        int len;    
		                        try {
		                            while ((len = is.read(buffer)) != -1) {    
		                                fos.write(buffer, 0, len);    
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
            }
            
            // Nothing reads the result; onPostExecute only hides the hint and refills the pager.
            return null;
        }
 
        @Override
        protected void onProgressUpdate(Integer... progresses) {  
            Log.i("DownloadImageTask", "onProgressUpdate(Progress... progresses) called");  
        }
 
        @Override
        protected void onPostExecute(String result) {  
        	//隐藏加载中的提示
        	textViewLoading.setVisibility(View.INVISIBLE);
        	
        	//显示下载后的图片
        	fillImages();
        	
            Log.i("DownloadImageTask", "onPostExecute(Result result) called");  
        }
 
        @Override
        protected void onCancelled() {  
            Log.i("DownloadImageTask", "onCancelled() called");  
        }
    }
    //--- end
  
}
