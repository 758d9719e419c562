/*
 * Shows one city's name and description, passed in as the Intent extras "centercity" and "info",
 * then loads that city's districts from the server and lists them. onCreate fills the two text
 * views and starts LoaderRemoteJsonTask. The task shows a cancelable progress dialog, fetches JSON
 * on a background thread, parses it through Util.parseDistrictJsonMulti into mDistrictList, and
 * reports the outcome as a string. On success fillDistrictListView turns each District's name and
 * info into a row; otherwise a toast says no live information is published. mDistrictList is the
 * state shared between the task and the list builder.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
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

public class CityInfoActivity extends Activity {

	MyListNodeAdapter mSimpleAdapter;
	public boolean isStopThread = false;
	
	public List<District> mDistrictList = new ArrayList<District>();
	public List<Map<String, String>> mDistrictMaplist;
	
	/**
	 * Any message sent here, whatever its contents, makes mSimpleAdapter redraw; the Handler is
	 * created with the activity on the UI thread, so handleMessage runs there.
	 */
	Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	CityInfoActivity.this.mSimpleAdapter.notifyDataSetChanged();
        }
    };
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cityinfos);        

        ImageView imageHome = (ImageView)findViewById(R.id.imageView_return);        
        View.OnClickListener clickListener = new View.OnClickListener() {
     	   public void onClick(View v) {
     		  CityInfoActivity.this.finish();

           }
        };
        imageHome.setOnClickListener(clickListener);
        
      //获取主Activity传递过来的城市名
        Intent intent = getIntent();
        String centercity = intent.getStringExtra("centercity");
        String centerCityInfo = intent.getStringExtra("info");
        
        
        TextView textViewName = (TextView)findViewById(R.id.textView_cityname);
		textViewName.setText(centercity);
		
		TextView textViewInfo = (TextView)findViewById(R.id.textView_cityinfo);
		textViewInfo.setText(centerCityInfo);

		
		mDistrictMaplist = Collections.synchronizedList(new ArrayList<Map<String,String>>());
		
		//获取该城市中分城列表
		String strUrl =YaTravel.serverBaseUrl + "/appnodes/get_city_sonwelcome?name=" + Uri.encode(centercity);
		// Uri.encode percent-escapes the city name so names with spaces or non-ASCII characters
		// form a valid query value.
		LoaderRemoteJsonTask asyncTask = new LoaderRemoteJsonTask(CityInfoActivity.this);
		asyncTask.execute(strUrl);
    }
    
	//重载返回按钮事件
	public boolean onKeyDown(int keyCode,KeyEvent event){ 
		// Only Back closes the screen; other keys, such as volume, keep their usual handling.
		if(keyCode!=KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		// isStopThread is raised only on the first key-down, not on auto-repeats while Back is
		// held; finish() runs either way, and returning true keeps the default Back handling from
		// also running.
		if(event.getRepeatCount()==0){ 
			isStopThread = true;
		}
		finish(); 
		return true; 
	} 
   
    /**
     * Runs one GET for the url given to execute and hands "true", "false" or "" to onPostExecute;
     * mProgressDialog lives from construction until onPostExecute or onCancelled dismisses it.
     */
    private class LoaderRemoteJsonTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog mProgressDialog = null;
		private String serverurl = null;
		private Activity mActivity = null;

		public LoaderRemoteJsonTask(Activity parentActivity) {
			this.mActivity = parentActivity;			
			this.mProgressDialog = new ProgressDialog(this.mActivity);
			this.mProgressDialog.setMessage("正在搜索城市实况信息...");
			this.mProgressDialog.setCancelable(true);
			// Dismissing the dialog with Back cancels the task with interruption, so AsyncTask
			// calls onCancelled instead of onPostExecute and the list is left unfilled.
			this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
					LoaderRemoteJsonTask.this.cancel(true);
				}
			});
		}
		
		@Override
		protected void onPreExecute() {
			Log.i("LoaderRemoteJsonTask", "onPreExecute() called");
			this.mProgressDialog.show();
			mDistrictList.clear();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String jsonResult = "";			
			serverurl = params[0];
			Log.i("LoaderRemoteJsonTask", "doInBackground(Params... params) called." + serverurl);
			
			// A task cancelled before this point skips the request; AsyncTask then calls
			// onCancelled rather than onPostExecute.
			if (isCancelled()) {
				return "";
			}
			
	        // Connecting may take up to 5 seconds and each wait for data up to 35 seconds;
	        // exceeding either throws, which the catch below turns into "false".
	        HttpParams httpParameters = new BasicHttpParams();
	        // Set the timeout in milliseconds until a connection is established.
	        int timeoutConnection = 5000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Set the default socket timeout (SO_TIMEOUT) 
	        // in milliseconds which is the timeout for waiting for data.
	        int timeoutSocket = 35000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(serverurl);
			httpget.addHeader("accept", "application/json");
			httpget.addHeader("Content-Type", "text/plain; charset=utf-8");		
		    try{
		    	//向某处发送一个Http get请求
		        HttpResponse response = httpClient.execute(httpget);
		        // Any status other than 200 skips the body and reaches the final return "false".
		        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){ 
		        	HttpEntity entity = response.getEntity(); 			        	  
		        	if(entity != null){  
		        		InputStream instream = entity.getContent();  
		        		jsonResult = Util.convertStreamToString(instream);   
		        		instream.close();  
		        		Log.d("com.obnevia.yatravel", "jsonResult="+jsonResult);		        	   
		        	}
		        	// An empty body counts as failure, while a literal [] counts as success with
		        	// no districts: onPostExecute then calls fillDistrictListView on the list
		        	// cleared in onPreExecute, showing zero rows instead of the toast.
		        	if(jsonResult.length()<1)
		        		return "false";
		        	if(jsonResult.equalsIgnoreCase("[]"))
		        		return "true";
		        	Log.d("com.obnevia.yatravel", "begin parseDistrictJsonMulti");
		        	mDistrictList.clear();
		        	mDistrictList = Util.parseDistrictJsonMulti(jsonResult,getResources());
		        	Log.d("com.obnevia.yatravel", "begin districtItems.addItem().mDistrictList.size()="+mDistrictList.size());
		            
		        	// A non-empty body that parses to zero districts is reported as "false" and so
		        	// shows the toast, unlike the [] case above.
		        	if(!mDistrictList.isEmpty())
		        		return "true";
		        	else
		        		return "false";
		        } 
		    }catch(Exception e){
		    	// String.valueOf keeps a null exception message from breaking the log call; the
		    	// error then ends in the return "false" below.
		    	Log.d("com.obnevia.yatravel", String.valueOf(e.getMessage()));
		    }finally{
		    	// The finally block shuts the client down on every path, including the early
		    	// returns inside the try.
		    	httpClient.getConnectionManager().shutdown();
		    }
			return "false";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Log.i("LoaderRemoteJsonTask", "onProgressUpdate(Progress... progresses) called");
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.d("com.obnevia.yatravel", "onPostExecute." + result);
			// Nulling the field after dismissing keeps onCancelled and onPostExecute from
			// dismissing the same dialog twice.
			if (this.mProgressDialog != null) {
				this.mProgressDialog.dismiss();
				this.mProgressDialog = null;
			}
			// "" and "false" show the same toast; any other value fills the list from
			// mDistrictList.
			if(result.equalsIgnoreCase("")||result.equalsIgnoreCase("false"))
			{
				Toast.makeText(CityInfoActivity.this, "后台未发布实况信息", Toast.LENGTH_SHORT).show();
			}
			else
			{
				fillDistrictListView();
				Log.d("com.obnevia.yatravel", "map load nodes complated.");
			}
		}
		
		@Override
		protected void onCancelled() {
			Log.i("LoaderRemoteJsonTask", "onCancelled() called");
			if (this.mProgressDialog != null) {
				this.mProgressDialog.dismiss();
				this.mProgressDialog = null;
			}
		}

	}
    
    private void fillDistrictListView()
    {
    	ListView mListView = (ListView)findViewById(R.id.listview_citys);
    	
		//准备要添加的数据     
	    String[] mFrom = new String[]{"title","info"};     
		int[] mTo = new int[]{R.id.cityinfo_title,R.id.cityinfo_info}; 
		
		List<Map<String,Object>> mList = new ArrayList<Map<String,Object>>();
		for(int i=0;i<mDistrictList.size();i++) {
			District tmpdistrict =mDistrictList.get(i);			
			Map<String,Object> mMap = new HashMap<String,Object>();     
			mMap.put("title", tmpdistrict.getName());     
			mMap.put("info", tmpdistrict.getInfo());
			mList.add(mMap);     
		} 
		SimpleAdapter mAdapter = new SimpleAdapter(this, mList,R.layout.listview_cityinfo, mFrom,mTo);
		mListView.setAdapter(mAdapter);  	
    }
    

    
    
    /**
     * SimpleAdapter whose getView reuses recycled row views through a ViewHolder and fills them
     * from the title and info keys of the list passed in.
     */
    public class MyListNodeAdapter extends SimpleAdapter{
    	Map<Integer,Boolean> map = new HashMap<Integer,Boolean>();
    	private  List<? extends Map<String, ?>> mList;
		 LayoutInflater mInflater;
		public MyListNodeAdapter(Context context,
				List<Map<String, String>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
			// Keeps the caller's list object itself, so getCount and getView see later changes to
			// it once notifyDataSetChanged is called.
			mList = data;
			for (int i = 0; i < data.size(); i++) { 
	            map.put(i, false); 
	        } 
		}
		@Override
		public int getCount() {
			return mList.size();
		}
		

		@Override
	    public long getItemId(int position) {

			return position;
			}
		
		@Override
		public Object getItem(int position) {
	        return position;
	    }
		private class ViewHolder { 
	            public TextView titleTextView;
	            public TextView infoText;
	           
	        } 
		
		@Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	Log.d("com.obnevia.yatravel", " getView"+position);
	    	System.out.println(" getView"+position);
	        ViewHolder holder = null; 
	      //将xml定义的view转换为view对象以获取view对象中的控件
	        if (convertView == null) {
	        	convertView = mInflater.inflate(R.layout.listview_cityinfo, null);
	            holder = new ViewHolder();
	            TextView textViewTitle = (TextView) convertView.findViewById(R.id.multiple_title);
				TextView textViewInfo = (TextView) convertView.findViewById(R.id.multiple_summary);
       		 	holder.titleTextView = textViewTitle;
       		 	holder.infoText = textViewInfo;
	        	
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

	        //将list中的值取出并放到相应的控件中
	        String title=(String)mList.get(position).get("title");  
	        // A missing value clears the text, so a recycled row never keeps the previous row's
	        // title or info.
	        if(title!=null)
	        	holder.titleTextView.setText(title);
	        else
	        	holder.titleTextView.setText("");
	        
	        //将list中的值取出并放到相应的控件中
	        String info=(String)mList.get(position).get("info");  
	        if(info!=null)
	        	holder.infoText.setText(info);
	        else
	        	holder.infoText.setText("");

	        return convertView;
	    }

	}

}
