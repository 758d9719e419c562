/*
 * Shows a node's title and its comments, which arrive as parallel string lists in the Intent
 * extras: entry i of the body, user, time and answer lists together make row i. A label list is
 * derived from the answers, then the five values of each row go into a SimpleAdapter keyed by
 * name.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		
		TextView tvTitle = (TextView) findViewById(R.id.textView_title);
		
		Bundle bundle = this.getIntent().getExtras();    
		tvTitle.setText(bundle.getString("title"));
 
		// Each list must have at least as many entries as commentBodylist, since the row loop
		// reads index i from all of them.
		ArrayList<String> commentBodylist = bundle.getStringArrayList("commentBodylist");
		ArrayList<String> commentUserlist = bundle.getStringArrayList("commentUserlist");
		ArrayList<String> commentTimelist = bundle.getStringArrayList("commentTimelist");
		
		ArrayList<String> commentAnswerTitlelist = new ArrayList<String>();
		ArrayList<String> commentAnswerlist = bundle.getStringArrayList("commentAnswerlist");
		int i;
		for(i=0;i<commentAnswerlist.size();i++)
		{
	        // A null answer throws inside isEmpty and is caught, so it gets an empty label like an
	        // empty string does: answers ["", "ok", null] give labels ["", "官方回复：", ""].
	        try{
	        	if(!commentAnswerlist.get(i).isEmpty())
	        		commentAnswerTitlelist.add("官方回复：");
	        	else
	        		commentAnswerTitlelist.add("");
	        } catch (Exception e) {
	        	commentAnswerTitlelist.add("");
	        }
		}
		
		ListView list = (ListView) findViewById(R.id.listView_comments); 
		
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		for(i=0;i<commentBodylist.size();i++)
		{
		    HashMap<String, Object> map = new HashMap<String, Object>();// 存放一行
		    map.put("ItemBody", commentBodylist.get(i));
		    map.put("ItemUser", commentUserlist.get(i));
		    map.put("ItemTime", commentTimelist.get(i));
		    map.put("ItemAnswerTitle", commentAnswerTitlelist.get(i));
		    map.put("ItemAnswer", commentAnswerlist.get(i));     
		    listItem.add(map);
		}
		// 生成适配器，数组===》ListItem
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem,// 数据源
		        R.layout.comment_listview_item,
		        new String[] { "ItemBody", "ItemUser", "ItemTime","ItemAnswerTitle","ItemAnswer" },
		        new int[] { R.id.ItemBody, R.id.ItemUser, R.id.ItemTime, R.id.ItemAnswerTitle, R.id.ItemAnswer }); 
		// SimpleAdapter binds keys to view ids by position, so ItemAnswerTitle fills
		// R.id.ItemAnswerTitle; a comment with no answer shows blank label and answer views.
		list.setAdapter(listItemAdapter);
		
		ImageView imageHome = (ImageView) findViewById(R.id.imageView_return);
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				CommentsActivity.this.finish();
			}
		};
		imageHome.setOnClickListener(clickListener);
	}
	
}
