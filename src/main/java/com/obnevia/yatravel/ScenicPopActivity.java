/*
 * Shows the detail screen for one scenic spot, filled entirely from the launching intent's extras:
 * title, descriptive text, phone numbers, star rating, photo paths and comment lists. Photos are
 * shown in a swipeable pager whose height follows the screen width. onStart builds the pager from
 * files already cached under YaTravel.localAppPath, while DownloadImageTask fetches missing ones
 * from YaTravel.serverBaseUrl and then rebuilds it. Comments appear as a count and a shortened
 * first entry, and the full lists are handed unchanged to CommentsActivity. Writing a comment
 * requires a normal member login, and two controls return to the caller with RESULT_OK.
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

public class ScenicPopActivity extends Activity {
    private ViewPager mViewPager;
    private List<ImageView> imageViews;
    /**
     * Relative image paths from the photolist extra. Each entry is appended to
     * YaTravel.localAppPath for the cached file and to YaTravel.serverBaseUrl for the download
     * URL, so fillImages and the download task both depend on this one list.
     */
    private ArrayList<String> photolist = null;
    private TextView textViewLoading = null;
    private String phone;
    private String cityphone;
    private int nodeId;
    private TextView textViewCommentCount = null;
    private TextView textViewComment = null;
    private Button button_more = null;
    /**
     * Comment lists copied from the extras and forwarded as they are to CommentsActivity; only
     * commentBodylist is read in this class.
     */
    private ArrayList<String> commentBodylist;
    private ArrayList<String> commentUserlist;
    private ArrayList<String> commentTimelist;
    private ArrayList<String> commentAnswerlist;
    private String title = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenicpop);

        TextView tvTitle = (TextView) findViewById(R.id.textView_title);

        // getExtras() is used without a null check, so the launching intent must carry extras.
        // nodeId is later passed to CommentActivity under the key id.
        Bundle bundle = getIntent().getExtras();
        nodeId = bundle.getInt("id");
        tvTitle.setText(bundle.getString("title"));

        ImageView imageHome = (ImageView) findViewById(R.id.imageView_return);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        imageHome.setOnClickListener(clickListener);

        ImageView imageGo = (ImageView) findViewById(R.id.imageView_go);
        View.OnClickListener clickListenerGo = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Go-Back To Main Page
                Intent intent = new Intent(ScenicPopActivity.this, MainActivity.class);
                intent.putExtra("FromNode","go");
                // Gives the caller RESULT_OK with FromNode set to go before finishing; a click on
                // the address below does the same.
                setResult(RESULT_OK,intent);
                finish();
            }
        };

        imageGo.setOnClickListener(clickListenerGo);

        // Generation of the ViewPager
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        LinearLayout layoutPagerContainer = (LinearLayout) findViewById(R.id.viewpager_box);
        android.view.ViewGroup.LayoutParams params = layoutPagerContainer.getLayoutParams();
        DisplayMetrics metric = new DisplayMetrics();
        ScenicPopActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metric);

        // Example: on a display 1080 pixels wide, the integer arithmetic gives 1080*380/640 = 641
        // pixels, and the remainder is dropped.
        int width=metric.widthPixels;

        // Keep the pager at a 640:380 aspect ratio
        params.height= width*380/640;

        layoutPagerContainer.setLayoutParams(params);
        imageViews = new ArrayList<ImageView>();

        photolist = bundle.getStringArrayList("photolist");

        TextView textViewCount = (TextView) findViewById(R.id.textView_imagecount);
        // photolist must be non-null here. An empty list shows a count of 0 and leaves the pager
        // with no pages.
        String countstr = "共有 " + photolist.size() + " 图片";
        textViewCount.setText(countstr);

        textViewLoading = (TextView) findViewById(R.id.textView_imageloading);
        // The loading label stays visible until DownloadImageTask.onPostExecute hides it.
        textViewLoading.setVisibility(View.VISIBLE);

        //Recommend information
        TextView textViewRecommend = (TextView) findViewById(R.id.textView_recommend);
        textViewRecommend.setText(bundle.getString("recommend"));

        //Address information
        TextView textViewAddress = (TextView) findViewById(R.id.textView_detailAddress);
        textViewAddress.setText(bundle.getString("address"));
        textViewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Go-Back To Main Page
                Intent intent = new Intent(ScenicPopActivity.this, MainActivity.class);
                intent.putExtra("FromNode","go");
                setResult(RESULT_OK,intent);
                finish();
            }
        });

        TextView textViewUser = (TextView) findViewById(R.id.textView_user);
        textViewUser.setText(bundle.getString("user"));

        //Phone information
        TextView tvPhone = (TextView) findViewById(R.id.textView_phone);
        tvPhone.setText(bundle.getString("phone"));
        phone = bundle.getString("phone");
        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in. The number must
                // pass Util.isPhoneNumberValid; otherwise a toast is shown instead.
                if (Util.isPhoneNumberValid(phone)) {
                    Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                    startActivity(intent);
                } else {
                    Toast toastFail = Toast.makeText(ScenicPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT);
                    toastFail.show();
                }
            }
        });

        TextView tvCityPhone = (TextView) findViewById(R.id.textView_toushu);
        cityphone = bundle.getString("userservicephone");
        tvCityPhone.setText(cityphone);
        tvCityPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The complaint number gets only a null-or-empty check, not the Util validation
                // used for the phone number above.
                if (cityphone != null && cityphone.length()>0) {
                    Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cityphone));
                    startActivity(intent);
                } else {
                    Toast toastFail = Toast.makeText(ScenicPopActivity.this, "电话号码不正确", Toast.LENGTH_SHORT);
                    toastFail.show();
                }
            }
        });

        //Info information
        TextView tvInfo = (TextView) findViewById(R.id.textView_info);
        tvInfo.setText(bundle.getString("info"));

        //Business Hours information
        TextView tvBusinessHours = (TextView) findViewById(R.id.textView_hours);
        tvBusinessHours.setText(bundle.getString("businesshours"));
        //Per Consumption information
        TextView tvPerConsumption = (TextView) findViewById(R.id.textView_price);
        tvPerConsumption.setText(bundle.getString("perconsumption"));
        //Rating Stars information
        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        ratingBar.setIsIndicator(true);
        // Bundle.getInt returns 0 when stars is absent, which gives an empty bar that the user
        // cannot change.
        ratingBar.setRating(bundle.getInt("stars"));

        //Get The Image Resources
        DownloadImageTask downloadImageTask = new DownloadImageTask();
        // The downloads run off the UI thread. Until they finish, onStart's fillImages can only
        // show files that are already cached, so onPostExecute rebuilds the pager afterwards.
        downloadImageTask.execute();

        //Get the Comments Information
        title = bundle.getString("title");
        textViewCommentCount = (TextView) findViewById(R.id.textView_commentcounts);
        textViewComment = (TextView) findViewById(R.id.textView_comment);
        button_more = (Button) findViewById(R.id.button_morecomment);
        // The listener reads the comment fields at click time, so it still works even though they
        // are assigned below, after it is registered.
        button_more.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("title",title);
                bundle.putStringArrayList("commentBodylist",commentBodylist);
                bundle.putStringArrayList("commentUserlist",commentUserlist);
                bundle.putStringArrayList("commentTimelist",commentTimelist);
                bundle.putStringArrayList("commentAnswerlist",commentAnswerlist);
                Intent intent = new Intent(ScenicPopActivity.this, CommentsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        commentBodylist = bundle.getStringArrayList("commentBodylist");
        commentUserlist = bundle.getStringArrayList("commentUserlist");
        commentTimelist = bundle.getStringArrayList("commentTimelist");
        commentAnswerlist = bundle.getStringArrayList("commentAnswerlist");
        // commentBodylist must be non-null. Its size drives both the count label and whether the
        // more-comments button is visible.
        textViewCommentCount.setText("共有 " + commentBodylist.size() + " 条评论");
        if(commentBodylist.size()>0) {
            String firstcomment = commentBodylist.get(0);
            // Example: a 120-character first comment shows its first 50 characters plus "...", 53
            // characters in all. substring counts UTF-16 units.
            if (firstcomment.length() > 50)
                firstcomment = firstcomment.substring(0,50) + "...";
            textViewComment.setText(firstcomment);
            button_more.setVisibility(View.VISIBLE);
        } else {
            textViewComment.setText("暂无评论");
            button_more.setVisibility(View.INVISIBLE);
        }

        //Add more comment
        Button buttonNewComment = (Button) findViewById(R.id.button_newcomment);
        buttonNewComment.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a member whose type equals normal, ignoring case, and whose id is above 0
                // may comment. Anyone else is sent to LoginActivity with logintype set to normal.
                if(YaTravel.loginMemberType.equalsIgnoreCase("normal")&&YaTravel.loginMemberId>0) {
                    //Create The Comment Activity
                    Intent intent = new Intent(ScenicPopActivity.this, CommentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id",nodeId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ScenicPopActivity.this, LoginActivity.class);
                    Bundle bundlelogin = new Bundle();
                    bundlelogin.putString("logintype","normal");
                    intent.putExtras(bundlelogin);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible and rebuilds the views from the cache, so
        // files downloaded since the last build appear.
        fillImages();
    }

    public void showDownloadTip() {
        textViewLoading.setVisibility(View.VISIBLE);
    }

    public void fillImages() {
        // Each call starts from an empty list and installs a new adapter, so old and new
        // ImageViews are never mixed.
        imageViews.clear();
        if(photolist.size()>0) {
            for (String photo : photolist) {
                // decodeFile returns null for a missing or undecodable file, which gives a blank
                // ImageView. One view is still created per entry, so page positions match
                // photolist indexes.
                Bitmap bmp = BitmapFactory.decodeFile(YaTravel.localAppPath + photo);
                ImageView imageView = new ImageView(ScenicPopActivity.this);
                imageView.setImageBitmap(bmp);
                imageViews.add(imageView);
            }
        }

        PagerAdapter mPagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The pages are the ImageViews themselves, so the key returned by instantiateItem
                // is compared by identity.
                return view == object;
            }

            @Override
            public int getCount() {
                return imageViews.size();
            }

            // The View-typed overloads do the real work; the support library's ViewGroup versions
            // of instantiateItem and destroyItem forward to them.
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
                // Delegates to the base class, which in turn calls the View-typed instantiateItem
                // above.
                return super.instantiateItem(container, position);
            }
        };

        // Setting a new adapter makes the pager drop its current pages and build them again from
        // the new list.
        mViewPager.setAdapter(mPagerAdapter);
    }

    /**
     * Takes no input. The Integer progress type is declared, and the String result is null on
     * every path.
     */
    private class DownloadImageTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            Log.i("DownloadImageTask", "onPreExecute() called");
            // onPreExecute runs on the UI thread, so it can touch the loading label directly.
            showDownloadTip();
        }

        public void showMessage(String msgbody)
        {
            Message msg = new Message();
            msg.what = 0;
            Bundle data = new Bundle();
            data.putString("body",msgbody);
            msg.setData(data);
        }

        @Override
        protected String doInBackground(String... params) {
            Log.i("DownloadImageTask", "doInBackground(Params... params) called");
            // Only entries with no local file are fetched. A cached file is never downloaded again
            // or checked for changes.
            if(!photolist.isEmpty()) {
                for (String imageurl : photolist) {
                    String localimageurl = YaTravel.localAppPath + imageurl;
                    String serverimageurl = YaTravel.serverBaseUrl + imageurl;
                    File f = new File(localimageurl);
                    if(!f.exists() && imageurl!=null) {
                        try {
                            URL url = new URL(serverimageurl);
                            HttpURLConnection conn = (HttpURLConnection) url
                                    .openConnection();
                            // Gives up on connecting, or on waiting for data, after 5 seconds.
                            conn.setConnectTimeout(5000);
                            conn.setReadTimeout(5000);
                            conn.setRequestMethod("GET");

                            // getInputStream throws on a connection failure, a timeout or an HTTP
                            // error status, which sends control to the catch below.
                            InputStream is = conn.getInputStream();

                            File file = new File(localimageurl);
                            FileOutputStream fos = new FileOutputStream(file);
                            // Copies the body in 1 KB chunks. The finally block closes both
                            // streams and disconnects even when a read or write fails.
                            byte[] buffer = new byte[1024];
                            int len = 0;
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
            // The returned value is not used by onPostExecute.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
            Log.i("DownloadImageTask", "onProgressUpdate(Progress... progresses) called");
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread once every entry has been tried, whether or not each download
            // succeeded.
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
