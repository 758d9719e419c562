/*
 * Shows one sight's details from the launching intent's extras: a photo pager, dialable contact
 * numbers, a read-only star rating and the first comment as a preview. onCreate copies the extras
 * into views and fields, attaches the click handlers and starts DownloadImageTask. That task saves
 * each photo still missing under YaTravel.localAppPath, fetched from YaTravel.serverBaseUrl, then
 * calls fillImages. fillImages also runs from onStart, so cached photos appear at once and
 * downloaded ones after the pass. The return arrow just closes; the go icon and the address first
 * return a "FromNode" result to the caller.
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
 * State is filled in onCreate and read afterwards by the handlers, fillImages and the task, whose
 * background step reads only photolist.
 */
public class SightsPopActivity extends Activity
{
	private ViewPager mViewPager;
	/**
	 * Holds the pager pages in photolist order; page i shows photolist.get(i).
	 */
	private List<ImageView> imageViews;
	/**
	 * Relative paths, each resolved against both the local app path and the server base URL.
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
	 * Item id, handed to the comment-writing screen.
	 */
	private int nodeId;
	private String phone, cityphone;//用户电话
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_sightspop);
		
		//实例化控件
		TextView tvTitle = (TextView)findViewById(R.id.textView_title);
		
		//从Intent获取传过来的Bundle
		Bundle bundle = this.getIntent().getExtras();
		// Missing "id" reads as 0.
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
				Intent intent = new Intent(SightsPopActivity.this,MainActivity.class);
				// setResult only passes this intent's "FromNode" extra back to the caller;
				// MainActivity is not started from here.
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
	    // Pager box height is width*380/640 with integer division; for 720 pixels wide that is
	    // 720*380/640 = 427.
	    params.height = width*380/640;
	    layoutPagerContainer.setLayoutParams(params);
	    
		imageViews = new ArrayList<ImageView>();
		//显示景点图片
		photolist = bundle.getStringArrayList("photolist");
		TextView textViewCount = (TextView) findViewById(R.id.textView_imagecount);
        // Counts listed entries, whether or not each image loads.
        String countstr = "共有 " + photolist.size() + " 图片";
        textViewCount.setText(countstr);
        textViewLoading = (TextView) findViewById(R.id.textView_imageloading);
        // Stays visible until onPostExecute hides it.
        textViewLoading.setVisibility(View.VISIBLE);
		
		//实例化控件
		TextView textViewRecommend = (TextView)findViewById(R.id.textView_recommend);
		textViewRecommend.setText(bundle.getString("recommend"));
		TextView textViewAddress = (TextView)findViewById(R.id.textView_detailAddress);
		textViewAddress.setText(bundle.getString("address"));
		// Same effect as the go icon: returns "FromNode"="go", then closes.
		textViewAddress.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				//返回结果给上个Activity
				Intent intent = new Intent(SightsPopActivity.this,MainActivity.class);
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
				// Opens the dialer only for a number that Util.isPhoneNumberValid accepts;
				// ACTION_DIAL does not place the call itself.
				if ( Util.isPhoneNumberValid(phone) ) 
				{
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
					startActivity(intent);
				}
				else
				{
					Toast.makeText(SightsPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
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
				// Only an empty service number is refused; anything else goes to the dialer as is.
				if(cityphone.length()>0){
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cityphone));
					startActivity(intent);
				}
				else{
					Toast.makeText(SightsPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
				}
			}
		});
		TextView tvInfo = (TextView)findViewById(R.id.textView_info);
		tvInfo.setText(bundle.getString("info"));
		RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		ratingBar.setIsIndicator(true);
		// Display-only rating set from an integer star count in the extras.
		ratingBar.setRating(bundle.getInt("stars"));
		
		//下载图片
		DownloadImageTask downloadImageTask = new DownloadImageTask();
        // No parameters are passed, so doInBackground reads the photolist field.
        downloadImageTask.execute();
        
        //显示留言
        title=bundle.getString("title");
        textViewCommentCount = (TextView) findViewById(R.id.textView_commentcounts);
        textViewComment = (TextView) findViewById(R.id.textView_comment);
        button_more = (Button) findViewById(R.id.button_morecomment);
        // The handler reads the comment fields when tapped, by which time onCreate has assigned
        // them below.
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
        		Intent intent = new Intent(SightsPopActivity.this, CommentsActivity.class);
        		intent.putExtras(bundle);
        		
        		//启动评论列表窗口Activity
        		startActivity(intent);
        	}
        });
		
		
		// Only commentBodylist feeds this screen; the other lists are held to forward to
		// CommentsActivity.
		commentBodylist = bundle.getStringArrayList("commentBodylist"); 
		commentUserlist = bundle.getStringArrayList("commentUserlist"); 
		commentTimelist = bundle.getStringArrayList("commentTimelist"); 
		commentAnswerlist = bundle.getStringArrayList("commentAnswerlist"); 
		//显示评论数信息
		textViewCommentCount.setText("共有 " + commentBodylist.size() + " 条评论");
		//显示第一条评论
		if(commentBodylist.size()>0){
			String firstcomment = commentBodylist.get(0);
			// Longer than 50 characters becomes the first 50 plus "...": a 75-character comment
			// shows 53 characters.
			if(firstcomment.length()>50)firstcomment = firstcomment.substring(0, 50) + "...";
			textViewComment.setText(firstcomment);
			button_more.setVisibility(View.VISIBLE);
		}
		else{
			textViewComment.setText("暂无评论");
			// INVISIBLE keeps the layout space; the button returns if there are comments.
			button_more.setVisibility(View.INVISIBLE);
		}
		
		//发表评论
		Button buttonNewComment = (Button)findViewById(R.id.button_newcomment);
        buttonNewComment.setOnClickListener(new OnClickListener() 
        {
        	@Override
        	public void onClick(View view) 
        	{
        		// Requires member type "normal", compared ignoring case, and a positive member id;
        		// otherwise the login screen opens with logintype "normal".
        		if(YaTravel.loginMemberType.equalsIgnoreCase("normal") && YaTravel.loginMemberId>0){
        			//创建intent准备跳转到发表评论窗口
            		Intent intent = new Intent(SightsPopActivity.this, CommentActivity.class);
            		//创建bundle，插入要传递的数据
                    Bundle bundle = new Bundle();
                    // Only the item id reaches the comment form.
                    bundle.putInt("id",nodeId);
                    //将bundle传给intent
            		intent.putExtras(bundle);	
            		//启动发表评论窗口Activity
            		startActivity(intent);
        		}
        		else{
        			//启动登录窗口
    				Intent intent = new Intent(SightsPopActivity.this, LoginActivity.class);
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
		// Runs after onCreate and on each return, rebuilding the pages from whatever files exist
		// locally at that moment.
		fillImages();
    }
	
	public void showDownloadTip() 
	{
		// Invoked from onPreExecute; the tip is already visible from onCreate.
		textViewLoading.setVisibility(View.VISIBLE);          
    }
	
	/**
	 * Accepts a name only if localAppPath + name, after getCanonicalPath removes ".." and resolves
	 * links, still starts with the canonical app directory plus a separator. The separator keeps
	 * "/a/bc" from matching base "/a/b". With localAppPath "/a/b/", "p/x.jpg" passes as
	 * "/a/b/p/x.jpg", while "../../y.jpg" becomes "/y.jpg" and fails. An IOException returns
	 * false.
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
		// An empty list leaves the pager without an adapter or pages.
		if (!photolist.isEmpty() ) {
			// Clearing stops repeated calls from stacking duplicate pages.
			imageViews.clear();
			
			for (String image : photolist) {
				// decodeFile gives null when the file is missing or unreadable as an image, so
				// that page stays blank until the next rebuild.
				Bitmap bmp = BitmapFactory.decodeFile(YaTravel.localAppPath + image);
				ImageView imageView = new ImageView(SightsPopActivity.this);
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
				
				// The base class handles the ViewGroup form by calling the View form above, which
				// adds the page.
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					return super.instantiateItem(container, position);
				}
			};
			// Each call installs a new adapter over the fresh page list; identity matching in
			// isViewFromObject works because the page view itself is the key returned by
			// instantiateItem.
			mViewPager.setAdapter(mPagerAdapter);
			
		}
	}
	
	/**
	 * Fills the local photo cache off the main thread, then refreshes the pager.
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
            // Main thread, before the background step.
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
					// A local file that already exists is taken as complete and skipped.
					if (f.exists()) {
						continue;
					}

					// Paths escaping the app directory are never requested or written.
					if (imageurl != null && isInsideAppPath(imageurl)) {
						try {
							URL url=new URL(serverimageurl);
							HttpURLConnection conn = (HttpURLConnection)url.openConnection();
							// Five-second limits on connecting and on each read; exceeding them
							// throws into the catch, and the loop goes on.
							conn.setConnectTimeout(5 * 1000);
							conn.setReadTimeout(5 * 1000);
							conn.setRequestMethod("GET");
							InputStream is = conn.getInputStream();
							// 保存图片到本地文件
							File file = new File(localimageurl);
							// Parent folders are not created here; a missing folder throws and the
							// catch handles it.
							FileOutputStream fos = new FileOutputStream(file);
							byte[] buffer = new byte[1024];
							int len;
							try {
								// 1024-byte chunks until read returns -1; only len bytes of each
								// are written.
								while((len =is.read(buffer)) != -1) {
									fos.write(buffer, 0, len);
								}
							} finally {
								// Both streams and the connection are closed even when copying
								// fails.
								is.close();
								fos.close();
								conn.disconnect();
							}
						}catch(Exception e) {
							// No partial file is left behind, so the image is fetched again next time.
							f.delete();
							// Failures are logged per photo and do not stop the loop.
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
			// Main thread after the pass: hides the tip and rebuilds the pages to include the new
			// files.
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
