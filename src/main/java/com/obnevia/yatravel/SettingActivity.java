/*
 * Shows the settings screen for the current member: the login name, buttons for register,
 * switching login and logout, and links to the about, share and input screens. When a member of
 * type "normal" with a positive id is logged in, an AsyncTask fetches that member's comments as
 * JSON from the server into mMyCommentList. On success, fillCommentsListView turns that list into
 * four index-aligned string lists. The comments button hands those lists to CommentsActivity. The
 * fetch runs once on create and again whenever the login screen returns RESULT_OK.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SettingActivity extends Activity {
	
	//父activity
	public MainActivity fatherActivity;
	
    /**
     * Filled on the background thread, where the parsed list replaces this reference. It is read
     * on the UI thread in fillCommentsListView.
     */
    public List<Comment> mMyCommentList = new ArrayList<Comment>(); // 我的所有评论和回复
    
	/* 变量声明 */
	private TextView textViewLoginname=null;
	private Button buttonLogout=null;
	
	/**
	 * Index-aligned with commentUserlist, commentTimelist and commentAnswerlist: entry i of each
	 * describes the same comment.
	 */
	private  ArrayList<String> commentBodylist;     //使用List
	private  ArrayList<String> commentUserlist;     //使用List
	private  ArrayList<String> commentTimelist;     //使用List
	private  ArrayList<String> commentAnswerlist;     //使用List
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		//初始化
		commentBodylist  = new ArrayList<String>();     //使用List
		commentUserlist  = new ArrayList<String>();     //使用List
		commentTimelist  = new ArrayList<String>();     //使用List
		commentAnswerlist= new ArrayList<String>();     //使用List
		
		
		setContentView(R.layout.activity_more);
		// 返回mainactivity 点击事件
		ImageView imageHome = (ImageView) super.findViewById(R.id.imageView_return);
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		};
		imageHome.setOnClickListener(clickListener);

		// 绑定文本、按钮查看
		textViewLoginname=(TextView) super.findViewById(R.id.TextView_loginname);

		// 查看项目介绍 按钮
		RelativeLayout layoutGoAbout = (RelativeLayout) super.findViewById(R.id.Layout_goabout);
		layoutGoAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});

		// 查看好友分享地址  按钮
		RelativeLayout layoutGoShare = (RelativeLayout) super.findViewById(R.id.Layout_goshare);
		layoutGoShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(SettingActivity.this, ShareActivity.class);
				SettingActivity.this.startActivity(intent);

			}
		});
		RelativeLayout layoutGoInput = (RelativeLayout) super.findViewById(R.id.Layout_goinput);
		layoutGoInput.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent mainintent = new Intent(SettingActivity.this, MainActivity.class);
				// Sends the caller a RESULT_OK with FromNode set to "goinput" and closes this
				// screen, leaving the caller to act on it.
				mainintent.putExtra("FromNode","goinput");
				setResult(RESULT_OK,mainintent);
				SettingActivity.this.finish();

			}
		});
		// 绑定动态获取我的评论和回复信息
		getMyCommentLists();
		// 我的评论和回复  点击事件
		RelativeLayout layoutGoAnswer = (RelativeLayout) super.findViewById(R.id.Layout_goanswer);
		layoutGoAnswer.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				
				// Same login test as getMyCommentLists, so only a member who can have fetched
				// comments reaches the comment list.
				if ((YaTravel.loginMemberType.equalsIgnoreCase("normal"))&&(YaTravel.loginMemberId>0)) {
					Bundle bundle = new Bundle(); 
					bundle.putString("title", "我的评论和回复");
					// 准备数据
					 bundle.putStringArrayList("commentBodylist", commentBodylist);
					 bundle.putStringArrayList("commentUserlist", commentUserlist);
					 bundle.putStringArrayList("commentTimelist", commentTimelist);
					 bundle.putStringArrayList("commentAnswerlist", commentAnswerlist);
					// 转到列表Activity
					Intent intent = new Intent(SettingActivity.this, CommentsActivity.class);
					// 将数据装载到intent对象中
					intent.putExtras(bundle); 
					SettingActivity.this.startActivity(intent);
				} else {
					Toast toast=Toast.makeText(SettingActivity.this, "请先进行登录", Toast.LENGTH_SHORT);
					toast.show();
					
				}
			
			}
		});
		
		// 注册新用户
		Button buttonRegist = (Button) super.findViewById(R.id.button_goregist);
		buttonRegist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				Intent intent = new Intent(SettingActivity.this, RegisterActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});
		// 切换其他用户登录
		Button buttonLogin = (Button) super.findViewById(R.id.button_gologin);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
				// 覆盖原登录用户信息 admin方式
				Bundle bundlelogin = new Bundle(); 
				bundlelogin.putString("logintype","admin");
				intent.putExtras(bundlelogin); 
				// Request code 0 with logintype "admin". onActivityResult ignores the request code
				// and refetches comments whenever this returns RESULT_OK.
				SettingActivity.this.startActivityForResult(intent, 0);
			}
		});

		// 清空用户信息，退出  按钮
		buttonLogout = (Button) super.findViewById(R.id.button_loginout);
		buttonLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 清空已经保存的用户信息
				SharedPreferences settings = SettingActivity.this.getSharedPreferences("USEINFO", MODE_PRIVATE);
				
				// Clears the "USEINFO" preferences through YaTravel.clearSetting, then closes this
				// screen.
				YaTravel.clearSetting(settings);
				
				SettingActivity.this.finish();
			}
		});

		//判断返回窗口的用户登录信息
		if (YaTravel.loginMemberName.length()<1) {
			textViewLoginname.setText("未登录");
			buttonLogout.setVisibility(View.INVISIBLE);
		} else {
			textViewLoginname.setText(YaTravel.loginMemberName);
			buttonLogout.setVisibility(View.VISIBLE);
		}
	}
	@Override
	//这里用于接收 跳转返回的 绑定用户和查询用户
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    // Only the result code is tested. Any RESULT_OK reloads the member's comments, and other
	    // codes change nothing.
	    switch(resultCode) {
	      case Activity.RESULT_OK:
	    	// 绑定用户和查询用户成功 ,因为用户查询成功不会改变登录用户信息直接返回刷新
	    	  getMyCommentLists();

	    	  break;
	      default:break;
	    }
	}
	
	@Override
	//监听返回事件，在这里重新绘制刷新页面
	protected void onResume() {
		// Runs after each return from a child screen, so a login or logout made there shows up in
		// the label and button.
		super.onResume();
		//判断返回窗口的用户登录信息
		if (YaTravel.loginMemberName.length()<1) {
			textViewLoginname.setText("未登录");
			buttonLogout.setVisibility(View.INVISIBLE);
		} else {
			textViewLoginname.setText(YaTravel.loginMemberName);
			buttonLogout.setVisibility(View.VISIBLE);
		}
	}
	
	private void getMyCommentLists() {
	    

	    // Does nothing unless the member type is "normal" (case-insensitive) and the id is
	    // positive. For id 42, the request URL ends with
	    // "/appnodes/get_member_comments?member_id=42".
	    if ((YaTravel.loginMemberType.equalsIgnoreCase("normal"))&&(YaTravel.loginMemberId>0)) {
			
    			String strUrl=YaTravel.serverBaseUrl+"/appnodes/get_member_comments?member_id="+YaTravel.loginMemberId;
    			LoaderRemoteJsonTask asyncTask = new LoaderRemoteJsonTask(SettingActivity.this);
    			asyncTask.execute(strUrl);

	    } 
	}

	// 从内存中的mMyCommentList 生成并填充 commentBodylist
	//                                          commentUserlist
	//                                          commentTimelist
	//                                          commentAnswerlist
	private void fillCommentsListView() {
		//ListView列表
		ListView listViewComments=(ListView) findViewById(R.id.listview_nodes);


		// Pattern for the time strings: minutes precision, 24-hour clock, no seconds.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		//初始化
		commentBodylist.clear();
		commentUserlist.clear();
		commentTimelist.clear();
		commentAnswerlist.clear();
		for ( int i = 0; i < mMyCommentList.size(); i++ ) {
			Comment tmpcomment=mMyCommentList.get(i);

			//评论 列表 填充
			commentBodylist.add(tmpcomment.getBody());
			// Every entry gets the logged-in member's name, since all fetched comments belong to
			// that member.
			commentUserlist.add(YaTravel.loginMemberName);
			commentTimelist.add(formatter.format(tmpcomment.created_at) );
			commentAnswerlist.add(tmpcomment.answer_content);
		}
	}
	
	//自己定义内部类LoaderRemoteJsonTask，异步查询我的评论和回复。
	private class LoaderRemoteJsonTask extends AsyncTask<String, Integer, String> {
		/**
		 * Created in the constructor and dismissed then nulled in onPostExecute or onCancelled.
		 * The null check there keeps a second dismissal from happening.
		 */
		private ProgressDialog mProgressDialog = null;
		private Activity mActivity;
		private String serverurl=null;

		public LoaderRemoteJsonTask(Activity activity) {
			mActivity = activity;
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage("正在查询我的评论和回复...");
			mProgressDialog.setCancelable(true);
			// Cancelling the dialog cancels the task, so onCancelled runs instead of onPostExecute
			// and the lists are not refilled.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					//cancel可以终止LoaderRemoteJsonTask。
					LoaderRemoteJsonTask.this.cancel(true);
				}
			});
		}

		// 可以在这里显示ProgressDialog。
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request, so the old comments are gone before any
			// new ones arrive.
			Log.i("LoaderRemoteJsonTask", "onPreExecute() called");
			mProgressDialog.show();
			//清空内存中的MyCommentList
			mMyCommentList.clear();
		}

		@Override
		protected String doInBackground(String... params) {
			// The task returns "" when cancelled before the request starts, "true" on success (an
			// empty "[]" array included), and "false" otherwise. onPostExecute treats "" and
			// "false" alike.
			String jsonResult="";
			serverurl=params[0];
			Log.i("LoaderRemoteJsonTask", "doInBackground(Params... params) called."+serverurl);

			// 如果取消的话，就不再继续获取数据，例如在开始执行、获取数据之前用户就取消了操作。
			if (isCancelled()) {
				return "";
			}

	   	 	//设置超时参数
			HttpParams httpParameters = new BasicHttpParams();
			// Gives up after 5000 ms waiting to connect, or 35000 ms waiting for data on the
			// socket.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 35000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(serverurl);
			httpget.addHeader("accept", "application/json");
			httpget.addHeader("Content-Type", "text/plain; charset=utf-8");
			try {
				
				HttpResponse response = httpClient.execute(httpget);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					HttpEntity entity = response.getEntity();
					if (entity != null) {           
						InputStream instream = entity.getContent();           
						// Reads the whole body into one string, then closes the stream.
						jsonResult = Util.convertStreamToString(instream);
						instream.close();
						Log.d("com.obnevia.yatravel", "jsonResult="+ jsonResult );  
					}

					//分解JSON
					if (jsonResult.length()<1){
						return "false";
					}
					//检查jsonResult 是否为空数组 "[]"
					if (jsonResult.equalsIgnoreCase("[]")){
						// An empty array counts as success. mMyCommentList stays empty from
						// onPreExecute, so the four lists are filled with no entries and no
						// failure toast shows.
						return "true";
					}
					Log.d("com.obnevia.yatravel","begin parseJsonMulti mMyCommentList");
					mMyCommentList.clear();
					mMyCommentList = Util.parseCommentJsonMulti(jsonResult,getResources());
					Log.d("com.obnevia.yatravel","begin nodeItems.addItem()."+"mMyCommentList.size()="+mMyCommentList.size());
					
					// Non-empty JSON that parses to no comments is reported as a failure.
					if (mMyCommentList.isEmpty()){
						return "false";
					} else {
					    return "true";
					}

				} 
			} catch (Exception e) {
			    // Any failure in the request or in parsing is logged and reported as "false".
			    Log.d("com.obnevia.yatravel",String.valueOf(e.getMessage()));
			    return "false";
			} finally {
				// The connection manager is shut down on every path, including the early returns
				// inside try.
				httpClient.getConnectionManager().shutdown();
			}
			// Reached only when the status is not 200.
			return "false";
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
			Log.i("LoaderRemoteJsonTask", "onProgressUpdate(Progress... progresses) called");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("com.obnevia.yatravel","onPostExecute."+result);
			// Dismisses the progress dialog before reporting the result.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// 加载失败
			if ((result.equalsIgnoreCase(""))||(result.equalsIgnoreCase("false")) ) {
				Toast.makeText(SettingActivity.this, "未能查询到我的评论和回复", Toast.LENGTH_SHORT).show();
			} else {
				fillCommentsListView();
				Log.d("com.obnevia.yatravel","map load my comments complated.");
			}
		}

		@Override
		protected void onCancelled() {
			// Only hides the dialog, and the list is not refilled.
			Log.i("LoaderRemoteJsonTask", "onCancelled() called");
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} 
	}
	
}
