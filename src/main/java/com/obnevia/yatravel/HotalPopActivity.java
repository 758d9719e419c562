/*
 * Shows a detail screen for one place, filled from the launching intent's extras: title, address,
 * phones, rating, hours, price, a photo list and comment lists. Photos appear in a ViewPager built
 * from files under YaTravel.localAppPath. onCreate starts a background task that downloads any
 * missing photo from YaTravel.serverBaseUrl into that folder, and fillImages rebuilds the pager
 * both in onStart and when that task finishes. The comment area previews the first comment and
 * forwards the lists to CommentsActivity; writing a new comment needs a logged-in normal member,
 * otherwise the login screen opens.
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

public class HotalPopActivity extends Activity {

	private ViewPager mViewPager;

	/**
	 * One ImageView per photolist entry, in the same order; the pager adapter indexes it by
	 * position and fillImages rebuilds it.
	 */
	private List<ImageView> imageViews;
	/**
	 * Relative photo paths; each is appended both to the local app path and to the server base
	 * URL.
	 */
	private ArrayList<String> photolist=null;
	private TextView 		  textViewLoading=null;
	/**
	 * Kept in a field so the phone click listener reads the value set in onCreate.
	 */
	private String 			  phone;
	private String            cityphone;
	/**
	 * Forwarded as "id" to CommentActivity when a new comment is started.
	 */
	private int               nodeId;

	private TextView textViewCommentCount = null;
	private TextView textViewComment = null;
	private Button button_more = null;
	private String title = null;
	/**
	 * These four lists are forwarded to CommentsActivity; only the body list is read on this
	 * screen.
	 */
	private ArrayList<String> commentBodylist;
	private ArrayList<String> commentUserlist;
	private ArrayList<String> commentTimelist;
	private ArrayList<String> commentAnswerlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotalpop);

		TextView tvTitle = (TextView)findViewById(R.id.textView_title);
		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry extras, since the bundle is used without a null check.
		nodeId=bundle.getInt("id");

		String title=bundle.getString("title");
		tvTitle.setText(title);

		ImageView imageHome = (ImageView)findViewById(R.id.imageView_return);
		OnClickListener clickListener = new OnClickListener() {
			public void onClick(View v) {
				HotalPopActivity.this.finish();
			}
		};
		imageHome.setOnClickListener(clickListener);

		ImageView imageGo = (ImageView)findViewById(R.id.imageView_go);
		OnClickListener clickListenerGo = new OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(HotalPopActivity.this, MainActivity.class);
				intent.putExtra("FromNode", "go");
				setResult(Activity.RESULT_OK, intent);
				HotalPopActivity.this.finish();
			}
		};
		imageGo.setOnClickListener(clickListenerGo);

		mViewPager=(ViewPager)this.findViewById(R.id.viewpager);
		LinearLayout layoutPagerContainer = (LinearLayout)this.findViewById(R.id.viewpager_box);
		ViewGroup.LayoutParams params = layoutPagerContainer.getLayoutParams();
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		// Keeps the photo box at a 640:380 aspect ratio of the screen width, e.g. 1080 px wide
		// gives 1080*380/640 = 641 px (integer division drops .25).
		params.height = width*380/640;
		layoutPagerContainer.setLayoutParams(params);
		imageViews=new ArrayList<ImageView>();

		// The photo list extra must be present, since its size is read right away and again in
		// fillImages and the download task.
		photolist=bundle.getStringArrayList("photolist");
		TextView textViewCount = (TextView)findViewById(R.id.textView_imagecount);
		String countstr = "共有 "+photolist.size()+" 图片";
		textViewCount.setText(countstr);
		textViewLoading = (TextView)findViewById(R.id.textView_imageloading);
		// Stays visible until the download task's onPostExecute hides it.
		textViewLoading.setVisibility(View.VISIBLE);

		TextView textViewRecommend = (TextView)findViewById(R.id.textView_recommend);
		String recommand=bundle.getString("recommend");
		textViewRecommend.setText(recommand);

		TextView textViewAddress = (TextView)findViewById(R.id.textView_detailAddress);
		String address=bundle.getString("address");
		textViewAddress.setText(address);
		// Tapping the address sends the same "go" result as the go icon and closes the screen.
		textViewAddress.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(HotalPopActivity.this, MainActivity.class);
				intent.putExtra("FromNode", "go");
				setResult(Activity.RESULT_OK, intent);
				HotalPopActivity.this.finish();
			}
		});

		TextView textViewUser = (TextView)findViewById(R.id.textView_user);
		String user=bundle.getString("user");
		textViewUser.setText(user);

		TextView textViewPhone = (TextView)findViewById(R.id.textView_phone);
		String phone=bundle.getString("phone");
		textViewPhone.setText(phone);
		this.phone=phone;
		textViewPhone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; nothing is dialled
				// unless the check passes, otherwise a toast appears.
				if (Util.isPhoneNumberValid(HotalPopActivity.this.phone)) {
					Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+HotalPopActivity.this.phone));
					startActivity(phoneIntent);
				} else {
					Toast.makeText(HotalPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
				}
			}
		});

		TextView textViewToushu = (TextView)findViewById(R.id.textView_toushu);
		String phonetoushu=bundle.getString("userservicephone");
		cityphone=phonetoushu;
		textViewToushu.setText(phonetoushu);
		textViewToushu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Unlike the main phone, this number is only checked for being non-empty before
				// the dialer opens.
				if (cityphone.length()>0) {
					Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+cityphone));
					startActivity(phoneIntent);
				} else {
					Toast.makeText(HotalPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
				}
			}
		});

		TextView textViewInfo = (TextView)findViewById(R.id.textView_info);
		String info=bundle.getString("info");
		textViewInfo.setText(info);

		RatingBar ratingBar = (RatingBar)findViewById(R.id.ratingBar);
		// Indicator mode makes the bar read-only, so the user cannot change the shown rating.
		ratingBar.setIsIndicator(true);
		int stars=bundle.getInt("stars");
		ratingBar.setRating(stars);

		TextView textViewHours = (TextView)findViewById(R.id.textView_hours);
		String businesshours=bundle.getString("businesshours");
		textViewHours.setText(businesshours);

		TextView textViewPrice = (TextView)findViewById(R.id.textView_price);
		String perconsumption=bundle.getString("perconsumption");
		textViewPrice.setText(perconsumption);

		// Runs with no parameters; doInBackground reads photolist directly instead.
		DownloadImageTask downloadImageTask = new DownloadImageTask();
		downloadImageTask.execute();

		this.title = bundle.getString("title");
		this.textViewCommentCount = (TextView)findViewById(R.id.textView_commentcounts);
		this.textViewComment = (TextView)findViewById(R.id.textView_comment);
		this.button_more = (Button)findViewById(R.id.button_morecomment);
		// The listener reads the comment list fields when clicked, so it sees the values assigned
		// below even though it is registered first.
		this.button_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putString("title", HotalPopActivity.this.title);
				bundle.putStringArrayList("commentBodylist", commentBodylist);
				bundle.putStringArrayList("commentUserlist", commentUserlist);
				bundle.putStringArrayList("commentTimelist", commentTimelist);
				bundle.putStringArrayList("commentAnswerlist", commentAnswerlist);
				Intent toCommentsActivity = new Intent(HotalPopActivity.this, CommentsActivity.class);
				toCommentsActivity.putExtras(bundle);
				startActivity(toCommentsActivity);
			}
		});

		this.commentBodylist = bundle.getStringArrayList("commentBodylist");
		this.commentUserlist = bundle.getStringArrayList("commentUserlist");
		this.commentTimelist = bundle.getStringArrayList("commentTimelist");
		this.commentAnswerlist = bundle.getStringArrayList("commentAnswerlist");

		// The comment body list must be present; its size drives both the count text and the
		// preview branch.
		this.textViewCommentCount.setText("共有 "+this.commentBodylist.size()+" 条评论");
		if(this.commentBodylist.size()>0){
			String firstcomment = this.commentBodylist.get(0);
			// Previews are capped at 50 characters, e.g. an 80-character comment shows its first
			// 50 characters followed by "...".
			if(firstcomment.length()>50){
				firstcomment = firstcomment.substring(0, 50)+"...";
			}
			this.textViewComment.setText(firstcomment);
			this.button_more.setVisibility(View.VISIBLE);

		} else {
			this.textViewComment.setText("暂无评论");
			// INVISIBLE hides the button but keeps its space in the layout.
			this.button_more.setVisibility(View.INVISIBLE);
		}

		Button buttonNewComment = (Button)findViewById(R.id.button_newcomment);
		buttonNewComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a member whose type is "normal" (any case) and whose id is above zero may
				// write; everyone else is sent to login with type "normal".
				if(YaTravel.loginMemberType.equalsIgnoreCase("normal") && YaTravel.loginMemberId>0){
					Intent intent = new Intent(HotalPopActivity.this,CommentActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("id", nodeId);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Intent intent = new Intent(HotalPopActivity.this,LoginActivity.class);
					Bundle bundlelogin=new Bundle();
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
		// Runs after onCreate, so the first pass shows whatever photos are already cached; the
		// download task refills the pager when it finishes.
		fillImages();
	}

	public void showDownloadTip() {
		textViewLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * Checks that a path stays under the app folder once resolved, so an entry such as "../x" is
	 * rejected.
	 */
	private boolean isInsideAppPath(File file) throws IOException {
		String base = new File(YaTravel.localAppPath).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			// The trailing separator stops a sibling folder that only shares the prefix, such as
			// "/app2" against "/app", from passing.
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	public void fillImages() {
		// With an empty list the pager keeps whatever adapter it had, or none on the first call.
		if(!photolist.isEmpty()) {

			imageViews.clear();
			for(final String image : photolist){
				// decodeFile returns null for a missing or unreadable file, so a photo not yet
				// downloaded yields an empty ImageView.
				Bitmap  bmp = BitmapFactory.decodeFile(YaTravel.localAppPath+image);
				ImageView imageView = new ImageView(HotalPopActivity.this);
				imageView.setImageBitmap(bmp);
				imageViews.add(imageView);
			}

			// A new adapter is set on each call, which makes the pager drop its old pages and add
			// the rebuilt views.
			PagerAdapter mPagerAdapter=new PagerAdapter(){
				@Override
				public boolean isViewFromObject(View view, Object object) {
					// instantiateItem returns the view itself as the page key, so identity
					// comparison is enough.
					return view == object;
				}
				@Override
				public int getCount() {
					return imageViews.size();
				}
				// Removes the page from the pager but keeps it in imageViews so it can be added
				// again when scrolled back.
				@Override
				public void destroyItem(View container, int position, Object object){
					((ViewPager)container).removeView(imageViews.get(position));
				}
				@Override
				public Object instantiateItem(View container, int position) {
					((ViewPager)container).addView(imageViews.get(position));
					return imageViews.get(position);
				}

				// The library's ViewGroup overload forwards to the View overload above, which adds
				// the cached view.
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					return super.instantiateItem(container, position);
				}

			};

			mViewPager.setAdapter(mPagerAdapter);
		}
	}

	/**
	 * Fetches missing photos off the UI thread; the pre and post callbacks run on the UI thread
	 * and toggle the loading label.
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
		};



		@Override
		protected String doInBackground(String... params) {
			Log.i("DownloadImageTask", "doInBackground(Params... params) called");
			// This brace-less if guards the whole for loop below.
			if(!photolist.isEmpty())

			for(String imageurl : photolist) {
				String		  localimageurl = YaTravel.localAppPath + imageurl;
				String 						  serverimageurl = YaTravel.serverBaseUrl + imageurl;
				File f  = new File(localimageurl);
				// Photos already on disk are skipped, so each file is downloaded only once.
				if(!f.exists() && imageurl!=null){
					try {
						// Entries that resolve outside the app folder are skipped without any
						// request.
						if (!isInsideAppPath(f)) {
							continue;
						}
						URL url = new URL(serverimageurl);
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						// Bounds the connection setup and each wait for data at 5 seconds.
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						conn.setRequestMethod("GET");
						InputStream is = conn.getInputStream();
						File file = new File(localimageurl);
						// Creates or overwrites the target file; a missing parent folder makes
						// this throw, which the catch below handles.
						FileOutputStream fos = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int len = 0;
						// The finally block closes both streams and the connection whether copying
						// ends normally or throws.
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
						// A failure on one image is logged and the loop moves on to the next, so
						// one bad URL does not stop the others. No partial file is left behind,
						// so the image is fetched again next time.
						f.delete();
						e.printStackTrace();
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
			// Hides the label and rebuilds the pager so newly downloaded files replace the empty
			// views.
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
