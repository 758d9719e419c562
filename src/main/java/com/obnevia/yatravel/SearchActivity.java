/*
 * Searches the server for nodes whose name matches the text passed in the launching intent. It
 * lists them with their distance from the user's position, then fills in their thumbnails.
 * onCreate URL-encodes the term and starts LoaderRemoteJsonTask, which shows a cancelable progress
 * dialog, fetches and parses the JSON into mNodeList, and on success calls fillNodeListView on the
 * UI thread. fillNodeListView turns each node into a row map in mNodeMaplist, binds
 * MyListNodeAdapter and starts DownloadImageTask, which saves each missing thumbnail to its local
 * path and posts to mMsgHandler so the adapter redraws. A row tap finds the node by id, and
 * showNodeActivity opens the detail screen for its category with the fields packed by putinBundle.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SearchActivity extends Activity {
	
	/** 用来存放数据的List对象，数据从服务器提取 */
	public List<BaseNode> mNodeList = new ArrayList<BaseNode>();
	/**
	 * One row map per node that built without error, with keys title, info, photo, photoServerUrl,
	 * distance and node_id; onCreate wraps it as a synchronized list because DownloadImageTask
	 * reads it off the UI thread.
	 */
	public List<Map<String,String>>  mNodeMaplist ;
    
	/** 用户位置 */
	private double locallatitude;
	private double locallongitude;
	/**
	 * User position in integer microdegrees, built once in onCreate from the intent extras; every
	 * row's distance is measured from it.
	 */
	private GeoPoint locatePoint;
	
	/**
	 * Assigned only in fillNodeListView; mMsgHandler calls it, and DownloadImageTask is started
	 * only after the assignment, so refresh messages always find an adapter.
	 */
	MyListNodeAdapter mSimpleAdapter; 
	
	/**
	 * Read before each row's download; once the back key sets it, the loop stops before the next
	 * row, while a download already under way still runs to its end.
	 */
	private Boolean isStopThread = false;
	
	
	 /**
	  * Created on the UI thread, so handleMessage runs there; the message content is ignored and
	  * each message only makes the adapter rebind its rows, which decodes each thumbnail again
	  * from its local path.
	  */
	 Handler mMsgHandler = new Handler() {
         public void handleMessage(android.os.Message msg) {
        	 mSimpleAdapter.notifyDataSetChanged();
         };
    };

    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);   
		
		//加载回退按钮
		ImageView imageHome = (ImageView) findViewById(R.id.imageView_return);
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
				
		//set return button's listener...
		imageHome.setOnClickListener(clickListener);
		
		Intent intent =getIntent();
		String findnodename = intent.getStringExtra("nodename");
		
		// A missing extra gives 0, and fillNodeListView treats 0 in either coordinate as an
		// unknown position.
		locallatitude = intent.getDoubleExtra("latitude",0);
		locallongitude =intent.getDoubleExtra("longitude",0);
		// Degrees are scaled by 1e6 and truncated to int, e.g. 39.915 becomes 39915000.
		locatePoint = new GeoPoint((int)(locallatitude*1e6), (int)(locallongitude*1e6));
	
		mNodeMaplist = Collections.synchronizedList(new ArrayList<Map<String,String>>());	
		
      //对搜索词编码
      String encodedName = findnodename;
      // If encoding throws, the raw term is used as is; a missing nodename extra leaves
      // encodedName null, which string concatenation writes as the text null.
      try {
    	  encodedName = URLEncoder.encode(findnodename, "UTF-8");
      } catch (Exception e) {}
      //服务器地址前缀
  	  String strUrl = YaTravel.serverBaseUrl+"/appnodes/searchnode?nodenamelike="+encodedName;
      // The task needs this activity for its progress dialog; the list is built only when the
      // task's result is true.
      LoaderRemoteJsonTask asyncTask = new LoaderRemoteJsonTask(this);
  	  asyncTask.execute(strUrl);
	}

	/**
	 * Back finishes the screen and is consumed by returning true; only a first press also stops
	 * the image loop. Other keys keep their usual handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		if (event.getRepeatCount() == 0) {  
			isStopThread = true;  
         }  
		this.finish();
 	   return true;
    }
	
    /**
     * Must run on the UI thread after LoaderRemoteJsonTask has filled mNodeList, because it
     * touches views and binds the adapter.
     */
    private void fillNodeListView() {
    	ListView listViewNodes = (ListView) findViewById(R.id.listview_nodes); 
    	
    	for (int i=0;i<mNodeList.size();i++){
    		Map<String, String> rowMap = new HashMap<String,String>();
    		BaseNode tmpbasenode = mNodeList.get(i);
    		// Any exception while building a row, such as a node with no province, city or user,
    		// drops only that row; mNodeList still holds the node, which is why taps find nodes by
    		// id rather than by position.
    		try {
    			rowMap.put("title",tmpbasenode.getTitle() );
    			
    			// Province, city and user names are joined with no separator, and 旅游局 is removed
    			// from the user name.
    			String info =tmpbasenode.province.name +tmpbasenode.city.name +tmpbasenode.user.name.replace("旅游局", "");
        		rowMap.put("info",info);
        		//得到图片
        		rowMap.put("photo",tmpbasenode.getLocalMainThumbImageFullUrl());  
        		//得到服务器端图片地址
        		rowMap.put("photoServerUrl", tmpbasenode.getRemoteMainThumbImageFullUrl());
			//经纬度距离
				String distance="未知";
				// Zero in either coordinate means no location was passed in, so the distance stays
				// 未知.
				if (!(locallatitude==0 || locallongitude==0)){
					// Metres are truncated to int, then shown in kilometres with one decimal, e.g.
					// 12345 m gives 12.3 and the row reads 12.3公里.
					int range = (int) DistanceUtil.getDistance(locatePoint, tmpbasenode.getPoint()); 
					double nodedistance = range / 1000.0;
					distance = String.format("%.1f", nodedistance);
				}
				
	        	rowMap.put("distance", distance+"公里");
				
    			// node_id links the row back to its BaseNode for the click handler.
    			rowMap.put("node_id", Integer.toString(tmpbasenode.getId()));
    			
    			mNodeMaplist.add(rowMap);
    		}catch (Exception e1){};
		}
    	
    	// The adapter's getView reads these keys itself; photoServerUrl and node_id stay in the
    	// maps for the download task and the click handler.
    	String[] from = { "title", "info", "photo", "distance"};
	 
        mSimpleAdapter = new MyListNodeAdapter(this, mNodeMaplist,
	    		  R.layout.listview_node, from,
	    		  new int[] {R.id.multiple_title, R.id.multiple_summary,R.id.listview_nodeimage,R.id.listview_node_range }
	    		  );
   		listViewNodes.setAdapter(mSimpleAdapter);
  		Log.d("com.obnevia.yatravel","查询结果启动下载图片进程");
  		
  		// Started only after the adapter is set, because each finished download posts to
  		// mMsgHandler, which calls the adapter.
  		DownloadImageTask downloadImageTask = new DownloadImageTask();
  		downloadImageTask.execute();
  		  
  		listViewNodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	@Override
       		public void onItemClick(AdapterView<?> parent, View view,
       				int index, long id) {
  
       			int realPosition = 0;
	
				if (id >= -1) {
					// MyListNodeAdapter.getItemId returns the position, so id indexes mNodeMaplist
					// directly.
					realPosition = (int) id;
					Map<String, String> rowMap =mNodeMaplist.get(realPosition);
					int nodeid =Integer.parseInt( rowMap.get("node_id"));
					//遍历nodelist取得id相同的节点
					for (int ipos=0;ipos < mNodeList.size(); ipos ++){
	      				 final BaseNode selectnode = mNodeList.get(ipos);
	      				 if (selectnode.getId() ==nodeid){
	      					 showNodeActivity(selectnode);
	      					 break;
	      				 }
	      			 }
	    	    }
        	}
  		});
  		//长按菜单，暂无内容
  		listViewNodes.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				
			}
  		});
    }
  
    
    @SuppressWarnings("incomplete-switch")
	public void showNodeActivity(final BaseNode selectednode){
        // The category is lowercased and must equal a CategoryEnum constant name, otherwise
        // valueOf throws IllegalArgumentException; a constant with no case below opens nothing.
        Util.CategoryEnum  selectnodecategory = Util.CategoryEnum.valueOf(selectednode.getCategory().toLowerCase()); 

        	switch (selectnodecategory){
		    case traffic:
		    	showPopActivity(selectednode,TraficPopActivity.class);
		    	break;	
		    case food:
		    	showPopActivity(selectednode,FoodPopActivity.class);
		    	break;
		    case fun:
		    	showPopActivity(selectednode,FunPopActivity.class);
		    	break;
			case scenic:
				showPopActivity(selectednode,ScenicPopActivity.class);
				break;
			case shop:
				showPopActivity(selectednode,ShopPopActivity.class);
				break;
			case hotel:
				showPopActivity(selectednode,HotalPopActivity.class);
				break;
			case sights:
				showPopActivity(selectednode,SightsPopActivity.class);
				break;
			case rescue:
				showPopActivity(selectednode,RescuePopActivity.class);
				break;
			case information:
				showPopActivity(selectednode,InformationPopActivity.class);
				break;
			case park:
				showPopActivity(selectednode,ParkPopActivity.class);
				break;
			}

    }
    
	/** 
	 * notice,thread can't access UI,only handlemessage
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, String> {
		
		/**
		 * Sends a what 0 message carrying the text under body; the handler uses it only as a
		 * signal to refresh.
		 */
		public void showMessage(String msgbody){
			//通知主线程，图片下载完成，刷新列表
	        Message msg = new Message();
	        msg.what = 0; 
	        Bundle data = new Bundle();  
	        data.putString("body", msgbody);
	        msg.setData(data); 
	        mMsgHandler.sendMessage(msg);
		
		}
		 @Override
         protected void onPreExecute() {
             Log.i("DownloadImageTask", "onPreExecute() called");
         }
		 
         @Override
         protected String doInBackground(String... params) {
        	 Log.i("DownloadImageTask", "doInBackground(Params... params) called");        	
        	 // size() is read again on each pass of the synchronized list.
        	 if (!mNodeMaplist.isEmpty()){
        		 for (int i =0; i < mNodeMaplist.size(); i++) {
        			 if (isStopThread){
        				 break;
        			 }  
        			 try {
        				 //提出node的地址
        				 Map<String, String> rowMap = mNodeMaplist.get(i);
        				 String imageurl = rowMap.get("photo");
        				 //没有图片信息
        				 if (imageurl.length() <1){
        					 continue;
        				 }
        				 // Rows whose local path Util.isImageFile accepts are not downloaded
        				 // again.
        				 if (Util.isImageFile(imageurl)){
        					 continue;
        				 }
        				 String serverimageurl = rowMap.get("photoServerUrl");
        				 Log.d("com.obnevia.yatravel","下载图片线程" + serverimageurl);
        				 //下载该图片
        				//----通过URL取得InputStream，写入本地文件
        				  URL url = new URL(serverimageurl);
        				  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        				  // Connecting and each wait for data may take up to 15 s.
        				  conn.setConnectTimeout(15000);
        				  conn.setReadTimeout(15000);
        				  conn.setRequestMethod("GET");
        				  InputStream is = conn.getInputStream();
        				  // Bytes go straight to the local path that getView decodes, so the next
        				  // refresh shows the new image.
        				  File file= new File(imageurl);
        				  FileOutputStream fos = new FileOutputStream(file); 
        				  byte[] buffer = new byte[1024]; 
        				  int len; 
        				  try {
        				   while ((len = is.read(buffer)) != -1) { 
        				    fos.write(buffer, 0, len); 
        				   } 
        				  } catch (IOException e) {
        				   // A broken download leaves no partial file to be taken for the thumbnail.
        				   file.delete();
        				   throw e;
        				  } finally {
        				   is.close(); 
        				   fos.close();
        				   conn.disconnect();
        				  }
        				   // One refresh per saved image; a failure on any row is printed and the
        				   // loop goes on to the next row without a message.
        				   showMessage(rowMap.get("title")+"图片下载完成" );
        			 }catch (Exception e){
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
             Log.i("DownloadImageTask", "onPostExecute(Result result) called");     
         }
         
         @Override
         protected void onCancelled() {
             Log.i("DownloadImageTask", "onCancelled() called");
         }
     }

	/**
	 * 
	 * 按名称从服务器搜索节点
	 * 
	 */

	private class LoaderRemoteJsonTask extends AsyncTask<String, Integer, String> {
		private Activity mActivity =null;
	    private ProgressDialog mProgressDialog = null;
	    
	    private String serverurl =null;  
	    
	    //构造函数
		public LoaderRemoteJsonTask(Activity activity) {
			mActivity = activity;
			//启用进程对话框
	        mProgressDialog = new ProgressDialog(mActivity);
	        mProgressDialog.setMessage("正在搜索节点...");
	        mProgressDialog.setCancelable(true);
	        // Cancelling the dialog cancels the task with interruption; then onCancelled dismisses
	        // the dialog and onPostExecute is not called.
	        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					  cancel(true);
				}
	        });
		}
		@Override
		protected void onPreExecute() {
	        Log.i("LoaderRemoteJsonTask", "onPreExecute() called");
	        mProgressDialog.show();
       	 	// Cleared on the UI thread before the request, so a failed search shows no nodes from
       	 	// an earlier one.
       	 	mNodeList.clear();
		}
		//返回值  "true" 为有周边节点，"false"为无节点，"" 取消
		@Override
		protected String doInBackground(String... params) {
			// Result codes: true when nodes are to be listed, false for no results or any error,
			// empty only when cancelled before the request.
			String jsonResult = "";
			serverurl = params[0];
			Log.i("LoaderRemoteJsonTask","doInBackground(Params... params) called."+serverurl );
			if (isCancelled()) {
				return "";
			}
			
			// Create a new HttpClient and Get Header
		    HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
	        // The default value is zero, that means the timeout is not used. 
	        int timeoutConnection = 5000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Set the default socket timeout (SO_TIMEOUT) 
	        // in milliseconds which is the timeout for waiting for data.
	        int timeoutSocket = 35000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
	        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			//按名称搜索节点
			HttpGet httpget = new HttpGet(serverurl);
			//生成解析json的头
			httpget.addHeader("accept", "application/json");
			httpget.addHeader("Content-Type", "text/plain; charset=utf-8");
			
		    try {
		    	HttpResponse response = httpClient.execute(httpget);
		    	// Only a 200 response is read; any other status falls through to the final false.
		    	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream instream = entity.getContent();
						jsonResult = Util.convertStreamToString(instream);
						instream.close();
						Log.d("com.obnevia.yatravel", "jsonResult=" + jsonResult);
					}
					if (jsonResult.length() < 1) {
						return "false";//没有搜索结果
					}
					// A literal [] answers true without parsing, so fillNodeListView runs on the
					// list emptied in onPreExecute and shows no rows.
					if (jsonResult.equalsIgnoreCase("[]")) {
						return "true";//空结果
					}
					
					Log.d("com.obnevia.yatravel", "begin parseJsonMulti");
					mNodeList.clear();
					// mNodeList now points to the parsed list, so the clear on the line above
					// affects only the old list object.
					mNodeList = Util.parseJsonMulti(jsonResult,getResources());
					Log.d("com.obnevia.yatravel","begin nodeItems.addItem()"+ "mNodeList.size()="+mNodeList.size());
					if (mNodeList.isEmpty()){
						return "false";
					}
					return "true";
				}
			} catch (Exception e) {
				Log.d("com.obnevia.yatravel", String.valueOf(e.getMessage()));
				return "false";
			} finally {
				// Runs on every path, including the early returns, to release the client's
				// connections.
				httpClient.getConnectionManager().shutdown();
			}
			return "false";
		}
		
        @Override
        protected void onProgressUpdate(Integer... progresses) {
            Log.i("LoaderRemoteJsonTask", "onProgressUpdate(Progress... progresses) called");
        }

        //result "" 为取消，"false" 为无结果或无法从服务器下载
        @Override
        protected void onPostExecute(String result) {

			Log.d("com.obnevia.yatravel","onPostExecute."+result);
        	if (mProgressDialog != null) {
        		mProgressDialog.dismiss();
        		mProgressDialog = null;
        	}
        	// Both an empty result and false show the no-nodes toast; only true builds the list.
        	if ((result.equalsIgnoreCase(""))||(result.equalsIgnoreCase("false"))){
        		Toast.makeText(SearchActivity.this,"未发现周边节点",Toast.LENGTH_SHORT).show();
                return;
        	}
        	fillNodeListView();
        	Log.d("com.obnevia.yatravel","map load nodes complated.");
        }
        
        @Override
        protected void onCancelled() {
            Log.i("LoaderRemoteJsonTask", "onCancelled() called");
    		if (mProgressDialog != null) {
        		mProgressDialog.dismiss();
        		mProgressDialog = null;
        	}
        }
    }
	
	//显示节点信息
	private void showPopActivity(final BaseNode selectednode,final Class nodepop){
			
	    	Intent intent = new Intent();
	    	Bundle newbundle = putinBundle(selectednode);
	        
	    	intent.putExtras(newbundle);//把节点信息带入到窗口
	    	// Every detail screen receives the same bundle layout from putinBundle; only the
	    	// target class differs.
	    	intent.setClass(SearchActivity.this, nodepop);//设置目标窗口类
			startActivity(intent);		
	}
		
	/**
	 * Static, so it needs no activity. It copies the node into flat extras, with photos and
	 * comments as string lists, where index i in each of the four comment lists belongs to the
	 * same comment. It needs node.user and node.city to be set.
	 */
	public static Bundle putinBundle(BaseNode node){
		Bundle newbundle = new Bundle();
		newbundle.putInt("id", node.getId());
		
		newbundle.putString("title", node.getTitle());
     	
    	newbundle.putString("localImagePath", node.getLocalMainImageFullUrl());
      	newbundle.putString("snippet", node.getSnippet());
      	
      	//构造照片列表
    	ArrayList<String> photolist = new ArrayList<String> ();
      	for (BaseNode.Photo photoicon:node.mPhotoList){
      		photolist.add(photoicon.getRemoteImageUrl());
      	}
      	newbundle.putStringArrayList("photolist", photolist);
      	
      	//构造评论列表
      	ArrayList<String> commentBodylist = new ArrayList<String> ();
      	ArrayList<String> commentUserlist = new ArrayList<String> ();
      	ArrayList<String> commentTimelist = new ArrayList<String> ();
      	ArrayList<String> commentAnswerlist = new ArrayList<String> ();
      	// Comment times use the device's default time zone and locale, e.g. 2015-03-04 09:05.
      	SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      	for (Comment mcomment:node.mCommentList ){
      		commentBodylist.add(mcomment.body);
      		commentUserlist.add(mcomment.member.name);
      		commentTimelist.add(sfd.format(mcomment.created_at));
      		commentAnswerlist.add(mcomment.answer_content);
      	}
      	newbundle.putStringArrayList("commentBodylist", commentBodylist);
      	newbundle.putStringArrayList("commentUserlist", commentUserlist);
      	newbundle.putStringArrayList("commentTimelist", commentTimelist);
      	newbundle.putStringArrayList("commentAnswerlist", commentAnswerlist);
      	
      	newbundle.putString("address", node.getAddress());
      	newbundle.putString("businesshours", node.getBusinesshours());
      	newbundle.putString("info", node.getInfo());
      	newbundle.putString("perconsumption", node.getPerconsumption());
      	newbundle.putString("phone", node.getPhone());
      	newbundle.putString("recommend", node.getRecommend());
      	newbundle.putString("website", node.getWebsite());
      	newbundle.putString("user", node.user.name);
		newbundle.putString("userservicephone", node.user.service_phone);
      	newbundle.putInt("stars", node.getStars());
		//插入各个城市旅游局电话
		newbundle.putString("cityphone",node.city.phone);

		return newbundle;
	}
    
	/**
     * 节点列表适配器
     */
    public class MyListNodeAdapter extends SimpleAdapter {
    	Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
    	LayoutInflater mInflater;
    	/**
    	 * The same list object passed to the superclass; getCount reads its current size, so rows
    	 * added later appear after notifyDataSetChanged.
    	 */
    	private List<? extends Map<String, ?>> mList;
    	public MyListNodeAdapter(Context context,
				List<Map<String, String>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
			mList = data;
			for (int i = 0; i < data.size(); i++) {
				map.put(i, false);
			}
		}
    	public int getCount() {
			return mList.size();
		}
		
		//返回位置，作为该列表项的数据
		public Object getItem(int position) {
			// Returns the position, not the row map; callers that need the data index the list
			// themselves.
			return position;
		}

		//返回位置，及参数position
		public long getItemId(int position) {
			// The list's click listener relies on this id being the position.
			return position;
		}
		
		//获取显示的视图
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.d("com.obnevia.yatravel", " getView"+position);	
			System.out.println(" getView"+position);
			ViewHolder holder = null;
	        if (convertView == null) {
	        	convertView = mInflater.inflate(R.layout.listview_node, null);
	        	holder = new ViewHolder();
	        	
	        	TextView textViewTitle = (TextView) convertView.findViewById(R.id.multiple_title);          
		        TextView textViewInfo = (TextView) convertView.findViewById(R.id.multiple_summary); 
		        TextView textViewdistance = (TextView) convertView.findViewById(R.id.listview_node_range);  
	        	holder.titleTextView    =textViewTitle; 
	        	holder.infoText    = textViewInfo; 
	        	holder.distanceText = textViewdistance;
	        	holder.iconView =    (   ImageView   )   convertView.findViewById(R.id. listview_nodeimage );  
	            convertView.setTag(holder);
	        } else {
	           holder = (ViewHolder) convertView.getTag();
	        }
	         
	        String title = (String) mList.get(position).get("title");
	        if (title != null) {
	            holder.titleTextView.setText( title );
	        }else {
	        	holder.titleTextView.setText("");
	        }
	        
	        
	        String info = (String) mList.get(position).get("info");
	        if (info != null) {    
	           holder.infoText.setText( info );  
	        } else {
	        	holder.infoText.setText("");
	        }
	            
	        //设置距离值列
	        String distance = (String) mList.get(position).get("distance");
	        if (distance != null) {    
		           holder.distanceText.setText( distance );  
		    } else {
		    	holder.distanceText.setText("");
		    }
	        
	        String photofile = (String) mList.get(position).get("photo");
	        if (photofile != null) {	  
	        	//try to show nodeimage
				holder.iconView.setTag(photofile);
		        // Decoded on the UI thread on every bind, cropped to 80 by 47, so a refresh after
		        // a download picks up the new file.
		        Bitmap bm = ScalingUtilities.decodeImageFile(photofile, 80, 47 , ScalingUtilities.ScalingLogic.CROP);
		        holder.iconView.setImageBitmap(bm);	
		        Log.d("com.obnevia.yatravel", title+" 图片"+photofile);
				System.out.println(title+" 图片"+photofile);
	        }else {
	        	// The placeholder is used only when the row's photo value is null.
	        	holder.iconView.setImageResource(R.drawable.noimage);
	        	 Log.d("com.obnevia.yatravel", title+" 空图片"+photofile);
	        	 System.out.println(title+" 空图片"+photofile);
	        }

	        return convertView;//返回组件
		}

		private class ViewHolder {
	        public ImageView iconView;
	        public TextView titleTextView;
	        public TextView infoText;
	        public TextView distanceText;
	    }
	}
}
