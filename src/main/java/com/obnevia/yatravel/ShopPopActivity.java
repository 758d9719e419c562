/*
 * Shows one shop's details taken from the launching intent's extras: a swipeable photo pager,
 * contact numbers that open the dialer, a star rating and a preview of the first comment. onCreate
 * reads every value from the extras, wires the click handlers and starts DownloadImageTask, which
 * fetches each photo not yet stored under YaTravel.localAppPath from YaTravel.serverBaseUrl.
 * fillImages builds the pager pages from the local files. It runs in onStart, showing whatever is
 * already cached, and again in onPostExecute once the download pass ends. The return arrow closes
 * the screen, while the go icon and the address hand a "FromNode" result back to the caller before
 * closing.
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

/**
 * Fields are set in onCreate and read later by click handlers, fillImages and the download task;
 * only doInBackground reads them off the main thread, and it touches just photolist.
 */
public class ShopPopActivity extends Activity
{
	private ViewPager mViewPager;
	/**
	 * One ImageView per photolist entry, in the same order, so pager position i shows
	 * photolist.get(i).
	 */
	private List<ImageView> imageViews;
	/**
	 * Each entry is a relative path appended both to the local app path and to the server base
	 * URL, so one entry names both the cached file and its download source.
	 */
	private ArrayList<String> photolist = null;
	private TextView textViewLoading = null;
	private TextView textViewCommentCount = null;
	private TextView textViewComment = null;
	private Button button_more = null;
	private String title = null;
	private ArrayList<String> commentBodylist;
	private ArrayList<String> commentUserlist;
	private ArrayList<String> commentTimelist;
	private ArrayList<String> commentAnswerlist;
	/**
	 * Id of the shown item, forwarded to the comment-writing screen.
	 */
	private int nodeId;
	private String phone, cityphone;//用户电话
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_shoppop);
		
		//实例化控件
		TextView tvTitle = (TextView)findViewById(R.id.textView_title);
		
		//从Intent获取传过来的Bundle
		Bundle bundle = this.getIntent().getExtras();
		// Bundle.getInt yields 0 when "id" is absent.
		nodeId= bundle.getInt("id");
		tvTitle.setText(bundle.getString("title"));
		
		//关闭当前页面
		ImageView imageHome = (ImageView)findViewById(R.id.imageView_return);
		OnClickListener clickListener = new OnClickListener(){
			public void onClick(View v){
				finish();
			}
		};
		imageHome.setOnClickListener(clickListener);
		
		////从详情页面跳至主页面
		ImageView imageGo = (ImageView)findViewById(R.id.imageView_go);
		OnClickListener clickListenerGo = new OnClickListener(){
			public void onClick(View v){
				//返回结果给上个Activity
				Intent intent = new Intent(ShopPopActivity.this,MainActivity.class);
				// The intent only carries the "FromNode" extra back through setResult; it does not
				// start MainActivity, and the caller sees it only if it launched this screen for a
				// result.
				intent.putExtra("FromNode", "go");
				setResult(RESULT_OK, intent);	
				finish();
			}
		};
		imageGo.setOnClickListener(clickListenerGo);
		
		//实例化viewpager相关
		mViewPager = (ViewPager)findViewById(R.id.viewpager);
	    LinearLayout layoutPagerContainer = (LinearLayout)findViewById(R.id.viewpager_box);
	    //设置Layout大小
	    ViewGroup.LayoutParams params = layoutPagerContainer.getLayoutParams();
	    DisplayMetrics metric = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metric);
	    int width = metric.widthPixels;  // 屏幕宽度（像素）
	    // Keeps the pager box at a 640:380 ratio of the screen width, rounding down by integer
	    // division; a 1080-pixel-wide screen gives 1080*380/640 = 641 pixels high.
	    params.height = width*380/640;
	    layoutPagerContainer.setLayoutParams(params);
		
		imageViews = new ArrayList<ImageView>();
		
		
		//显示图片
		photolist = bundle.getStringArrayList("photolist");
		TextView textViewCount = (TextView) findViewById(R.id.textView_imagecount);
        // Counts the listed photos, not those that load successfully.
        String countstr = "共有 " + photolist.size() + " 图片";
        textViewCount.setText(countstr);
        textViewLoading = (TextView) findViewById(R.id.textView_imageloading);
        // Visible from the start; onPostExecute hides it once the download pass finishes.
        textViewLoading.setVisibility(View.VISIBLE);
		
		//实例化控件
		TextView textViewRecommend = (TextView)findViewById(R.id.textView_recommend);
		textViewRecommend.setText(bundle.getString("recommend"));
		TextView textViewAddress = (TextView)findViewById(R.id.textView_detailAddress);
		textViewAddress.setText(bundle.getString("address"));
		// Tapping the address acts like the go icon: it returns "FromNode"="go" and closes.
		textViewAddress.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				//返回结果给上个Activity
				Intent intent = new Intent(ShopPopActivity.this,MainActivity.class);
				intent.putExtra("FromNode", "go");
				setResult(RESULT_OK, intent);	
				finish();
			}
		});
		
		TextView textViewUser = (TextView)findViewById(R.id.textView_user);
		textViewUser.setText(bundle.getString("user"));
		TextView tvPhone = (TextView)findViewById(R.id.textView_phone);
		tvPhone.setText(bundle.getString("phone"));
		phone = bundle.getString("phone");
		tvPhone.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// The shop number must pass Util.isPhoneNumberValid first; ACTION_DIAL only fills
				// in the dialer, and the user still places the call.
				if ( Util.isPhoneNumberValid(phone) ) 
				{
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
					startActivity(intent);
				}
				else
				{
					Toast.makeText(ShopPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
				}
			}
		});
		TextView tvCityPhone = (TextView)findViewById(R.id.textView_toushu);
		cityphone = bundle.getString("userservicephone");
		tvCityPhone.setText(cityphone);
		tvCityPhone.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// For the service number only an empty string is refused; any other value goes to
				// the dialer unchecked.
				if(cityphone.length()>0){
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cityphone));
					startActivity(intent);
				}
				else{
					Toast.makeText(ShopPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
				}
			}
		});
		TextView tvInfo = (TextView)findViewById(R.id.textView_info);
		tvInfo.setText(bundle.getString("info"));
		TextView tvBusinessHours = (TextView)findViewById(R.id.textView_hours);
		tvBusinessHours.setText(bundle.getString("businesshours"));
		RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		ratingBar.setIsIndicator(true);
		// setIsIndicator makes the bar display-only; the integer star count comes straight from
		// the extras.
		ratingBar.setRating(bundle.getInt("stars"));
		
		//下载图片
		DownloadImageTask downloadImageTask = new DownloadImageTask();
        // execute() passes no parameters, so doInBackground works only from the photolist field.
        downloadImageTask.execute();
        
        //显示留言
        title=bundle.getString("title");
        textViewCommentCount = (TextView) findViewById(R.id.textView_commentcounts);
        textViewComment = (TextView) findViewById(R.id.textView_comment);
        button_more = (Button) findViewById(R.id.button_morecomment);
        // Reads the comment fields at click time, so it forwards the lists assigned further down
        // in onCreate.
        button_more.setOnClickListener(new OnClickListener() 
        {
        	@Override
        	public void onClick(View view) {
        		
        		//创建bundle，插入要传递的数据
                Bundle bundle = new Bundle();
                bundle.putString("title",title);
                bundle.putStringArrayList("commentBodylist", commentBodylist);
                bundle.putStringArrayList("commentUserlist", commentUserlist);
                bundle.putStringArrayList("commentTimelist", commentTimelist);
                bundle.putStringArrayList("commentAnswerlist", commentAnswerlist);
                		
        		//创建intent准备跳转到评论列表窗口
        		Intent intent = new Intent(ShopPopActivity.this, CommentsActivity.class);
        		intent.putExtras(bundle);
        		
        		//启动评论列表窗口Activity
        		startActivity(intent);
        	}
        });
        
		
		// Only commentBodylist is used on this screen; the other three are kept just to forward
		// them to CommentsActivity.
		commentBodylist = bundle.getStringArrayList("commentBodylist"); 
		commentUserlist = bundle.getStringArrayList("commentUserlist"); 
		commentTimelist = bundle.getStringArrayList("commentTimelist"); 
		commentAnswerlist = bundle.getStringArrayList("commentAnswerlist"); 
		//显示评论数信息
		textViewCommentCount.setText("共有 "+commentBodylist.size()+" 条评论");
		//显示第一条评论
		if(commentBodylist.size()>0){
			String firstcomment = commentBodylist.get(0);
			// Caps the preview at 50 characters plus "..."; a 60-character comment shows its first
			// 50 and then "...", 53 in all, while one of exactly 50 is shown whole.
			if(firstcomment.length()>50)firstcomment = firstcomment.substring(0, 50) + "...";
			textViewComment.setText(firstcomment);
			button_more.setVisibility(View.VISIBLE);
		}
		else{
			textViewComment.setText("暂无评论");
			// INVISIBLE keeps the button's space in the layout, unlike GONE.
			button_more.setVisibility(View.INVISIBLE);
		}
		
		//发表评论
		Button buttonNewComment = (Button)findViewById(R.id.button_newcomment);
        buttonNewComment.setOnClickListener(new OnClickListener() 
        {
        	@Override
        	public void onClick(View view) 
        	{
        		// Counts as logged in only when the member type equals "normal", ignoring case,
        		// and the member id is positive; anyone else goes to the login screen with
        		// logintype "normal" instead.
        		if(YaTravel.loginMemberType.equalsIgnoreCase("normal") && YaTravel.loginMemberId>0){
        			//创建intent准备跳转到发表评论窗口
            		Intent intent = new Intent(ShopPopActivity.this, CommentActivity.class);
            		//创建bundle，插入要传递的数据
                    Bundle bundle = new Bundle();
                    // The comment form receives only this item's id.
                    bundle.putInt("id",nodeId);
                    //将bundle传给intent
            		intent.putExtras(bundle);	
            		//启动发表评论窗口Activity
            		startActivity(intent);
        		}
        		else{
        			//启动登录窗口
    				Intent intent = new Intent(ShopPopActivity.this, LoginActivity.class);
    				Bundle bundlelogin = new Bundle();
    				bundlelogin.putString("logintype", "normal");
    				//将bundle传给intent
    				intent.putExtras(bundlelogin);	
    				//启动登录窗口Activity
    				startActivity(intent);
        		}
        	}
        });
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		// onStart follows onCreate and every return to this screen, so the pages are rebuilt from
		// local files each time, picking up photos saved in the meantime.
		fillImages();
    }
	
	public void showDownloadTip() 
	{
		// Called from onPreExecute on the main thread; onCreate has already shown the tip, so this
		// only restates that state.
		textViewLoading.setVisibility(View.VISIBLE);          
    }
	
	/**
	 * Canonicalizes localAppPath + name, removing ".." and resolving links, and accepts it only if
	 * it lies below the app directory. The appended separator stops a sibling such as "/a/bc"
	 * matching base "/a/b". With localAppPath "/a/b/", "c/d.jpg" resolves to "/a/b/c/d.jpg" and
	 * passes, while "../e.jpg" resolves to "/a/e.jpg" and fails. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideAppPath(String name)
	{
		try {
			String basePath = new File(YaTravel.localAppPath).getCanonicalPath();
			String targetPath = new File(YaTravel.localAppPath + name).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void fillImages() 
	{
		// With no photos nothing is built and no adapter is set, so the pager stays empty.
		if (!photolist.isEmpty() ) {
			// Clearing first lets repeated calls from onStart and onPostExecute replace the pages
			// rather than append duplicates.
			imageViews.clear();
			
			for (String image : photolist) {
				// decodeFile returns null for a missing or undecodable file, leaving that page
				// blank until a later call finds the downloaded image.
				Bitmap bmp = BitmapFactory.decodeFile(YaTravel.localAppPath + image);
				ImageView imageView = new ImageView(ShopPopActivity.this);
				imageView.setImageBitmap(bmp);
				imageViews.add(imageView);
			}
			
			
			// 为viewpager设置adapter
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
				
				// The ViewGroup form defers to the base class, which calls the View form above
				// that adds the page.
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					return super.instantiateItem(container, position);
				}
			};
			// A fresh adapter over the rebuilt imageViews replaces any earlier one on each call;
			// isViewFromObject can compare by identity because instantiateItem returns the page
			// view itself as its key.
			mViewPager.setAdapter(mPagerAdapter);
			
		}
	}
	
	/**
	 * Downloads missing photos in the background, then refreshes the pager on the main thread.
	 */
	private class DownloadImageTask extends AsyncTask<String,Integer,String>{
		public void showMessage(String msgbody)
		{
			Message msg = new Message();
			msg.what = 0;
			Bundle data = new Bundle();
			data.putString("body", msgbody);
			msg.setData(data);
		}
		
        @Override
        protected void onPreExecute() {
            Log.i("DownloadImageTask", "onPreExecute() called");
            // Runs on the main thread before doInBackground starts.
            showDownloadTip();          
        }


		@Override
		protected String doInBackground(String... params) 
		{
			Log.i("DownloadImageTask", "doInBackground(Params... params) called");
			
			if ( !photolist.isEmpty() ) {
				for (String imageurl : photolist) {
					String localimageurl = YaTravel.localAppPath + imageurl;
					String serverimageurl = YaTravel.serverBaseUrl + imageurl;
					
					File f = new File(localimageurl);
					// Any existing local file is treated as complete and is not fetched again.
					if (f.exists()) {
						continue;
					}

					// An entry resolving outside the app directory is neither downloaded nor
					// written.
					if (imageurl != null && isInsideAppPath(imageurl)) {
						try {
							URL url=new URL(serverimageurl);
							HttpURLConnection conn = (HttpURLConnection)url.openConnection();
							// Connecting and each read give up after 5 seconds; a timeout throws
							// into the catch below and the loop moves to the next photo.
							conn.setConnectTimeout(5 * 1000);
							conn.setReadTimeout(5 * 1000);
							conn.setRequestMethod("GET");
							InputStream is = conn.getInputStream();
							// 保存图片到本地文件
							File file = new File(localimageurl);
							// FileOutputStream does not create parent folders; if they are missing
							// it throws, and the catch below handles it.
							FileOutputStream fos = new FileOutputStream(file);
							byte[] buffer = new byte[1024];
							int len;
							try {
								// Copies in 1024-byte chunks until read returns -1, writing only
								// len bytes because the last chunk may be partial.
								while((len =is.read(buffer)) != -1) {
									fos.write(buffer, 0, len);
								}
							} finally {
								// The finally closes both streams and the connection even when
								// copying throws, before the outer catch runs.
								is.close();
								fos.close();
								conn.disconnect();
							}
						}catch(Exception e) {
							// No partial file is left behind, so the image is fetched again next time.
							f.delete();
							// A failed photo is only logged; the loop continues with the rest.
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
			// Runs on the main thread after doInBackground; hides the tip and rebuilds the pages
			// so newly saved photos appear.
			textViewLoading.setVisibility(View.INVISIBLE);
			fillImages();
			Log.i("DownloadImageTask", "onPostExecute(Result result) called");
		}
		
		@Override
		protected void onCancelled()
		{
			Log.i("DownloadImageTask", "onCancelled() called");
		}
	}
}
