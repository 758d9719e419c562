/*
 * Adds a new map node at the coordinates passed in the extras, with a category chosen from a
 * spinner of icons and a name and description typed by the user. On submit, the province and city
 * names from the extras are turned into server codes by two queries, the node is posted as JSON
 * under the key "node", and the server's reply is parsed back into a Node. A MyAlertDialog then
 * offers to open UploadNodePhotoActivity for the new node's id, and either of its buttons closes
 * this screen.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

public class InputNodeActivity extends Activity {
	private Spinner spinner_category;
	private EditText editTextTitle=null;
	private EditText editTextInfo=null;
	
	Bundle bundle;
	/**
	 * Coordinates arrive as ints under "lat" and "lng" and go to the Node constructor unchanged.
	 */
	private int latitude;
	private int longitude;
    /**
     * Node parsed from the server's reply; its id is what the photo-upload screen receives.
     */
    private Node newNode;
	
    //创建数组文字
    private static final String[] category={"旅游景区","风景分享",
    	"交通管制","特色餐饮","宾馆酒店","停车场","加油站",
    	"救援救护","旅游咨询","休闲娱乐","银行服务",
    	"地方特产","派出所","公共厕所"};
    //创建适配器             
    private ArrayAdapter<String> adapter;
    
	private int [] drawableIDs ={	
        	R.drawable.icon_sscenic,
			R.drawable.icon_ssights,
			R.drawable.icon_straffic,
			R.drawable.icon_sfood,
			R.drawable.icon_shotel,
			R.drawable.icon_spark,
			R.drawable.icon_category_stations,
			R.drawable.icon_srescue,
			R.drawable.icon_sinformation,
			R.drawable.icon_sfun,
			R.drawable.icon_sbank,
			R.drawable.icon_sshop,
			R.drawable.icon_spolice,
			R.drawable.icon_swc};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inputnode);
		
		//获取bundle
		bundle = this.getIntent().getExtras();  
		
		//获取经纬度
		latitude = bundle.getInt("lat");
		longitude = bundle.getInt("lng");
		
		ImageView imageHome = (ImageView) this.findViewById(R.id.imageView_return);
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v){
				InputNodeActivity.this.finish();
			}
		};
		imageHome.setOnClickListener(clickListener);
		fillCategorySpinner();
		
		editTextTitle = (EditText) this.findViewById(R.id.editText_nodename);
		editTextInfo = (EditText) this.findViewById(R.id.editText_nodeinfo);	
		
		Button buttonNewNode = (Button) this.findViewById(R.id.button_newnode);
		buttonNewNode.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
		        // An empty name stops the submit with a toast; the description may be left empty.
		        if(editTextTitle.getText().length() < 1)
		        {
		        	Toast.makeText(InputNodeActivity.this, "请输入节点名称", Toast.LENGTH_SHORT).show();
		        }
		        else
		        {
			        //提交信息
		        	String serverurlstr = YaTravel.serverBaseUrl + "/appnodes/addnode";
		        	// Only Node fields marked with Gson's @Expose annotation are serialized.
		        	Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		        	String categoryname = spinner_category.getSelectedItem().toString();
		        	String info = editTextInfo.getText().toString();
					String title = editTextTitle.getText().toString();
		        	// Util.convertCategoryCode turns the selected label text into the node's
		        	// category code, so the mapping depends on the strings in category.
		        	Node node = new Node(latitude,longitude,title,Util.convertCategoryCode(categoryname));
		        	node.setInfo(info);
		        	node.setUser_id(YaTravel.loginMemberId);
		        	//获取省份信息
		        	String provinceCode = getProvinceCode(bundle.getString("province"));
		        	node.setProvince_id(provinceCode);
		        	//获取城市信息
		        	String cityCode = getCityCode(provinceCode,bundle.getString("city"));
		        	node.setCity_id(cityCode);
		        	HashMap<String, Node> nodeList = new HashMap<String, Node>();
		        	// Wrapping the node under "node" gives a request body of the form {"node":
		        	// {...}}.
		        	nodeList.put("node", node);
		        	String result = Util.postToServer(serverurlstr,gson.toJson(nodeList));
		        	// The server reports failure with the text "false" or "addnode fail", compared
		        	// without case; any other reply is taken as the created node's JSON.
		        	if(result.equalsIgnoreCase("false") || result.equalsIgnoreCase("addnode fail"))
		        	{
		        		Toast.makeText(InputNodeActivity.this, "网络不给力，录入节点失败，请重试。", Toast.LENGTH_SHORT).show();
		        	}
		        	else
		        	{        	
						// Dates in the reply are parsed with the pattern yyyy-MM-dd'T'HH:mm:ss,
						// which has no time-zone part.
						Gson gsonresult = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
			        	newNode = gsonresult.fromJson(result,Node.class);
			        	final MyAlertDialog ad=new MyAlertDialog(InputNodeActivity.this);
			    		ad.setTitle("提示");
			    		ad.setMessage("是否要上传节点图片到《智游天下》后台？");
			    		//设置“确认”和“取消”按钮
			    		ad.setPositiveButton( "确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Both buttons dismiss the dialog and finish this activity;
								// confirm first starts photo upload for the new node's id.
								ad.dismiss();
								Intent intent = new Intent(InputNodeActivity.this,UploadNodePhotoActivity.class);
								Bundle bundle = new Bundle(); 
								bundle.putInt("node_id",newNode.getId());
				                intent.putExtras(bundle);
				                InputNodeActivity.this.startActivity(intent);	
				                InputNodeActivity.this.finish();
							}
						});
			    		ad.setNegativeButton( "取消", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ad.dismiss();
								InputNodeActivity.this.finish();
							}
						});		    		
		        	}
		        }					
			}
		});
		
		Button buttonTest = (Button) this.findViewById(R.id.button_test);
		buttonTest.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(InputNodeActivity.this,UploadNodePhotoActivity.class);
				Bundle bundle = new Bundle(); 
				bundle.putInt("node_id",50);
                intent.putExtras(bundle);
                InputNodeActivity.this.startActivity(intent);		
			}
		});	
		
	}

	/**
	 * Returns the server's reply text as the city code within the given province, or "0" when the
	 * reply is "false" in any case.
	 */
	private String getCityCode(String provinceCode, String city) {
		String serverurlstr = YaTravel.serverBaseUrl + "/appnodes/get_city_code?name=" + city +  "&province_id=" + provinceCode;
		String result = Util.queryFromServer(serverurlstr);		
		if (result.equalsIgnoreCase("false"))
			result = "0";
		return result;
	}

	/**
	 * Same lookup for the province by name; "false" from the server becomes "0".
	 */
	private String getProvinceCode(String province) {
		String serverurlstr = YaTravel.serverBaseUrl + "/appnodes/get_province_code?name=" + province;
		String result = Util.queryFromServer(serverurlstr);		
		if (result.equalsIgnoreCase("false"))
			result = "0";
		return result;
	}
	
	private void fillCategorySpinner() {
		//获得控件实例
		spinner_category = (Spinner) findViewById(R.id.spinner_category);
		//设置提示文字
		spinner_category.setPrompt("请选择节点：");
				
		//将可选内容与ArrayAdapter连接起来
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, category){
			@Override  
			public View getDropDownView(int position, View convertView, ViewGroup parent) {  
				// Each dropdown row is inflated fresh from custom_spinner_item, with the label
				// from category and the icon from drawableIDs at the same position; the closed
				// spinner still uses simple_spinner_item.
				View view = getLayoutInflater().inflate(R.layout.custom_spinner_item, parent, false);
				TextView label=(TextView)view.findViewById(R.id.spinner_label);  
				label.setText(getItem(position));  
				ImageView image=(ImageView)view.findViewById(R.id.spinner_icon);  
				image.setImageResource(drawableIDs[position]);  			
		        return view;  
			}	
		};
				
		
		//设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//将adapter添加到spinner中
		spinner_category.setAdapter(adapter);
		//添加事件
		spinner_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				//设置显示当前选择的项
				parent.setVisibility(View.VISIBLE);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}			
		});		
	}	
}
