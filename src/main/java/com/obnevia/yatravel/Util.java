/*
 * Static helpers for an Android travel app: they check, scale, crop and Base64-encode bitmaps,
 * read local JSON text, turn JSON arrays into lists of BaseNode, District and Comment objects, map
 * category labels to codes, and send HTTP GET and POST requests. Both network helpers read the
 * response body through convertStreamToString, unwrap its "appresult" field and report each
 * failure as the string "false". parseJsonMulti lowers each entry's category to a CategoryEnum
 * constant to pick its map marker drawable. No method keeps state between calls: the clients, Gson
 * instances and buffers are built fresh inside each call.
 */
package com.obnevia.yatravel;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	/**
	 * The constant names must equal the lower-cased category strings in the JSON and the codes
	 * that convertCategoryCode returns. A constant added here without a matching switch case in
	 * parseJsonMulti falls to default, and its nodes get no marker.
	 */
	public enum CategoryEnum {
		traffic, food, fun, scenic, shop, hotel, sights, information, rescue, park, stations, bank, police, wc
	};

	/**
	 * Returns true only when the path exists and BitmapFactory can decode it. The decoded bitmap
	 * is recycled at once because the method needs only the yes or no.
	 */
	public static boolean isImageFile(String imagefile) {
		try {
			File f = new File(imagefile);
			if (!f.exists())
				return false;
		} catch (Exception e) {
			return false;
		}

		// decodeFile returns null when the bytes are not a decodable image, and that null gives
		// the false result.
		Bitmap bitmap = BitmapFactory.decodeFile(imagefile);

		if (null != bitmap) {
			bitmap.recycle();
			return true;
		}
		return false;
	}

	/**
	 * The calls must come in this order: layout uses the measured size, and the drawing cache uses
	 * the bounds that layout set. The returned bitmap is the view's own drawing cache, not a
	 * separate copy.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		// UNSPECIFIED lets the view measure at the size it wants.
		view.measure(View.MeasureSpec.makeMeasureSpec(0 ,
				View.MeasureSpec.UNSPECIFIED ),
				View.MeasureSpec.makeMeasureSpec(0 ,
						View.MeasureSpec.UNSPECIFIED ));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/**
	 * Decodes filename through ScalingUtilities with CROP, scales the result to exactly width by
	 * height, and writes it to newfilename as PNG. It returns false only when writing throws. PNG
	 * is lossless, so the quality value of 50 has no effect.
	 */
	public static boolean cropSelfBitmapFromFile(String filename, String newfilename, int width, int height) {
		Bitmap bmp = ScalingUtilities.decodeImageFile(filename, width, height,
				ScalingUtilities.ScalingLogic.CROP);
		Bitmap scaledBmp = ScalingUtilities.createScaledBitmap(bmp, width, height,
				ScalingUtilities.ScalingLogic.CROP);

		File file = new File(newfilename);
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			if (scaledBmp.compress(Bitmap.CompressFormat.PNG, 50, stream)) {
				stream.flush();
				stream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Both bitmaps are released once the write is done, whether or not it succeeded.
			if (scaledBmp != null && !scaledBmp.isRecycled()) {
				scaledBmp.recycle();
				bmp.recycle();
			}
		}
		return true;
	}

	/**
	 * Stretches the image to exactly width by height and overwrites the source file, so the aspect
	 * ratio is not kept. For example, an 800x600 file scaled to 400x400 gives scaleWidth 0.5 and
	 * scaleHeight about 0.667.
	 */
	public static boolean scaleSelfBitmapFromFile(String filename, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeFile(filename);

		if (bitmap == null)
			return false;

		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();
		// The float cast avoids integer division: 400/800 would be 0 as an int, and the scaled
		// bitmap would have no size.
		float scaleWidth = (float) width / bmpWidth;
		float scaleHeight = (float) height / bmpHeight;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, false);

		// This is the same path that was decoded, so a successful compress replaces the original
		// file.
		File file = new File(filename);
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			if (resizeBmp.compress(Bitmap.CompressFormat.PNG, 50, stream)) {
				stream.flush();
				stream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (resizeBmp != null && !resizeBmp.isRecycled()) {
				resizeBmp.recycle();
			}
		}
		return true;
	}

	/**
	 * filePath must name a decodable image. The bitmap is compressed to PNG in memory and
	 * Base64-encoded with DEFAULT flags, which put line breaks into the output.
	 */
	public static String bitmapToString(String filePath) {
		Bitmap bm = BitmapFactory.decodeFile(filePath);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] b = baos.toByteArray();
		return Base64.encodeToString(b, Base64.DEFAULT);
	}

	/**
	 * Scales both sides by the same factor so that the width becomes width, and never enlarges.
	 * For example, a 1200x900 image with width 600 gives a factor of 0.5 and a 600x450 result,
	 * while a 300-wide image keeps a factor of 1. An undecodable file gives null.
	 */
	public static Bitmap scaleSampledBitmapFromFile(String filename, int width) {
		Bitmap bitmap = BitmapFactory.decodeFile(filename);

		if (bitmap == null)
			return null;

		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();
		float scaleWidth = (float) width / bmpWidth;
		if(scaleWidth>1)
			scaleWidth=1;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);
		return Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, false);
	}

	/**
	 * Each line is trimmed and appended with no separator, so text that wraps across lines is
	 * joined without a space. If the file is missing or unreadable, whatever was read so far is
	 * returned, possibly "".
	 */
	public static String readLocalJsonFile(String strUrl) {
		StringBuilder strB = new StringBuilder();
		FileReader fr;
		try {
			fr = new FileReader(new File(strUrl));
			BufferedReader reader = new BufferedReader(fr);
			String str;
			while ((str = reader.readLine()) != null) {
				strB.append(str.trim());
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strB.toString().trim();
	}

	/**
	 * Expects a JSON array of objects. Id, title, category, lat, lng, snippet, address,
	 * businesshours, info, perconsumption, phone, recommend, website and stars are read with get
	 * methods and must be present. A missing one throws JSONException, which stops the whole loop
	 * but keeps the entries already added. photos and comments are optional.
	 */
	public static List<BaseNode> parseJsonMulti(String strResult, Resources res) {
		List<BaseNode> tmplist = new ArrayList<BaseNode>();
		try {
			// Inputs shorter than four characters, such as "" or "[]", skip parsing and return an
			// empty list.
			if (strResult.length() >= 4) {
				JSONArray jsonObjs = new JSONArray(strResult);
				for (int i = 0; i < jsonObjs.length(); i++) {
					int id = jsonObjs.getJSONObject(i).getInt("Id");
					String title = jsonObjs.getJSONObject(i).getString("title");
					String category = jsonObjs.getJSONObject(i).getString("category");
					int lat = jsonObjs.getJSONObject(i).getInt("lat");
					int lng = jsonObjs.getJSONObject(i).getInt("lng");
					String snippet = jsonObjs.getJSONObject(i).getString("snippet");

					BaseNode newObj = new BaseNode(id, category, title, snippet, new GeoPoint(lat, lng));

					JSONArray jsonphotos = jsonObjs.getJSONObject(i).optJSONArray("photos");
					if (jsonphotos != null) {
						for (int j = 0; j < jsonphotos.length(); j++) {
							JSONObject jsonobj = jsonphotos.getJSONObject(j);
							Gson gson = new GsonBuilder().create();
							// Gson maps each photo object onto BaseNode.Photo by matching field
							// names.
							BaseNode.Photo photo = gson.fromJson(jsonobj.toString(), BaseNode.Photo.class);
							newObj.mPhotoList.add(photo);
						}
					}
					JSONArray jsoncomments = jsonObjs.getJSONObject(i).optJSONArray("comments");
					if (jsoncomments != null) {
						for (int j = 0; j < jsoncomments.length(); j++) {
							JSONObject jsonobj = jsoncomments.getJSONObject(j);
							// Comment dates must follow this pattern: year-month-day, a literal T,
							// then hours:minutes:seconds, with no zone.
							Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
							Comment comment = gson.fromJson(jsonobj.toString(), Comment.class);
							// Only comments whose isaudit flag is true are attached to the node.
							if (comment.isaudit)
								newObj.mCommentList.add(comment);
						}
					}
					newObj.setAddress(jsonObjs.getJSONObject(i).getString("address"));
					newObj.setBusinesshours(jsonObjs.getJSONObject(i).getString("businesshours"));
					newObj.setInfo(jsonObjs.getJSONObject(i).getString("info"));
					newObj.setPerconsumption(jsonObjs.getJSONObject(i).getString("perconsumption"));
					newObj.setPhone(jsonObjs.getJSONObject(i).getString("phone"));
					newObj.setRecommend(jsonObjs.getJSONObject(i).getString("recommend"));
					newObj.setWebsite(jsonObjs.getJSONObject(i).getString("website"));
					newObj.setStars(jsonObjs.getJSONObject(i).getInt("stars"));
					Gson gson = new GsonBuilder().create();
					// optString returns "" rather than null for a missing key, so these branches
					// always run. Gson yields null for empty input, which leaves the field null.
					String objuser = jsonObjs.getJSONObject(i).optString("user");
					if (objuser != null) {
						newObj.user = gson.fromJson(objuser, BaseNode.User.class);
					}
					String objprovince = jsonObjs.getJSONObject(i).optString("province");
					if (objprovince != null) {
						newObj.province = gson.fromJson(objprovince, BaseNode.Province.class);
					}
					String objcity = jsonObjs.getJSONObject(i).optString("city");
					if (objcity != null) {
						newObj.city = gson.fromJson(objcity, BaseNode.City.class);
					}
					Log.d("parseJsonMulti", newObj.getTitle() + newObj.getSnippet());
					// valueOf throws IllegalArgumentException for a category that is not a
					// CategoryEnum constant; such an entry is skipped and the others are kept.
					// Lower-casing lets "Food" match food.
					CategoryEnum nodeCategory;
					try {
						nodeCategory = CategoryEnum.valueOf(category.toLowerCase());
					} catch (IllegalArgumentException e) {
						continue;
					}
					// Picks the marker drawable for the category. res must belong to a context
					// whose package holds these drawables.
					switch (nodeCategory) {
					case traffic:
						newObj.setMarker(res.getDrawable(R.drawable.icon_traffic));
						break;
					case food:
						newObj.setMarker(res.getDrawable(R.drawable.icon_food));
						break;
					case fun:
						newObj.setMarker(res.getDrawable(R.drawable.icon_fun));
						break;
					case scenic:
						newObj.setMarker(res.getDrawable(R.drawable.icon_scenic));
						break;
					case shop:
						newObj.setMarker(res.getDrawable(R.drawable.icon_shop));
						break;
					case hotel:
						newObj.setMarker(res.getDrawable(R.drawable.icon_hotel));
						break;
					case sights:
						newObj.setMarker(res.getDrawable(R.drawable.icon_sights));
						break;
					case information:
						newObj.setMarker(res.getDrawable(R.drawable.icon_information));
						break;
					case rescue:
						newObj.setMarker(res.getDrawable(R.drawable.icon_rescue));
						break;
					case park:
						newObj.setMarker(res.getDrawable(R.drawable.icon_park));
						break;
					case stations:
						newObj.setMarker(res.getDrawable(R.drawable.icon_stations));
						break;
					case bank:
						newObj.setMarker(res.getDrawable(R.drawable.icon_bank));
						break;
					case police:
						newObj.setMarker(res.getDrawable(R.drawable.icon_police));
						break;
					case wc:
						newObj.setMarker(res.getDrawable(R.drawable.icon_wc));
						break;
					default:
						break;
					}
					// The node is added only after its category parsed, so entries with unknown
					// categories never reach the list.
					tmplist.add(newObj);
				}
			}
		} catch (JSONException ex) {
			System.out.println("Jsons parse error !");
			Toast.makeText(YaTravel.getInstance(), "解析json文件错误" + ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}
		return tmplist;
	}

	/**
	 * Reads name and info from each array element. The length guard and the error handling work as
	 * in parseJsonMulti, so a missing key keeps the districts parsed before it.
	 */
	public static List<District> parseDistrictJsonMulti(String strResult, Resources res) {
		List<District> tmplist = new ArrayList<District>();
		try {
			if (strResult.length() >= 4) {
				JSONArray jsonObjs = new JSONArray(strResult);
				for (int i = 0; i < jsonObjs.length(); i++) {
					String name = jsonObjs.getJSONObject(i).getString("name");
					String info = jsonObjs.getJSONObject(i).getString("info");

					District newObj = new District(name, info);
					Log.d("parseJsonMulti", newObj.getName() + newObj.getInfo());
					tmplist.add(newObj);
				}
			}
		} catch (JSONException ex) {
			System.out.println("Jsons district parse error !");
			Toast.makeText(YaTravel.getInstance(), "解析json文件错误" + ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}
		return tmplist;
	}

	/**
	 * Uses the same date pattern and the same isaudit filter as the comments nested in
	 * parseJsonMulti, so a node's comments and a separately loaded comment list follow the same
	 * rules.
	 */
	public static List<Comment> parseCommentJsonMulti(String strResult, Resources res) {
		List<Comment> tmplist = new ArrayList<Comment>();
		try {
			if (strResult.length() >= 4) {
				JSONArray jsonObjs = new JSONArray(strResult);
				for (int i = 0; i < jsonObjs.length(); i++) {
					JSONObject jsonobj = jsonObjs.getJSONObject(i);
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
					Comment comment = gson.fromJson(jsonobj.toString(), Comment.class);
					if (comment.isaudit)
						tmplist.add(comment);
				}
			}
		} catch (JSONException ex) {
			System.out.println("Jsons comment parse error !");
			Toast.makeText(YaTravel.getInstance(), "解析json文件错误" + ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}
		return tmplist;
	}

	/**
	 * Reads id, name and gender from a top-level singer object without keeping them. Its only
	 * visible effect is printing the parse error when a key or the object is missing.
	 */
	public static void parseJson(String strResult) {
		try {
			JSONObject jsonObj = new JSONObject(strResult).getJSONObject("singer");
			jsonObj.getInt("id");
			jsonObj.getString("name");
			jsonObj.getString("gender");
		} catch (JSONException ex) {
			System.out.println("Json parse error");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Maps a display label to the lower-case code that CategoryEnum uses. The labels are distinct,
	 * so at most one branch matches, and an unknown label returns "".
	 */
	public static String convertCategoryCode(String categoryName){
		String categorycode = "";
		if (categoryName.equalsIgnoreCase("旅游景区"))
			categorycode = "scenic";
		if (categoryName.equalsIgnoreCase("风景分享"))
			categorycode = "sights";
		if (categoryName.equalsIgnoreCase("交通管制"))
			categorycode = "traffic";
		if (categoryName.equalsIgnoreCase("特色餐饮"))
			categorycode = "food";
		if (categoryName.equalsIgnoreCase("宾馆酒店"))
			categorycode = "hotel";
		if (categoryName.equalsIgnoreCase("停车场"))
			categorycode = "park";
		if (categoryName.equalsIgnoreCase("加油站"))
			categorycode = "stations";
		if (categoryName.equalsIgnoreCase("救援救护"))
			categorycode = "rescue";
		if (categoryName.equalsIgnoreCase("旅游咨询"))
			categorycode = "information";
		if (categoryName.equalsIgnoreCase("休闲娱乐"))
			categorycode = "fun";
		if (categoryName.equalsIgnoreCase("银行服务"))            
			categorycode = "bank";
		if (categoryName.equalsIgnoreCase("地方特产"))
			categorycode = "shop";
		if (categoryName.equalsIgnoreCase("派出所"))
			categorycode = "police";
		if (categoryName.equalsIgnoreCase("公共厕所"))
			categorycode = "wc";
		
		return categorycode;
	}
	
	/**
	 * Returns false only for the word null, in any case and with surrounding spaces. Any other
	 * string counts as valid, including "". A null argument throws.
	 */
	public static boolean isPhoneNumberValid(String phoneNumber) {
		boolean isValid = false;

		if (phoneNumber.trim().equalsIgnoreCase("null"))
			isValid = false;
		else
			isValid = true;
		return isValid;
	}

	public static boolean isEmail(String str) {
		// The whole string must match: word characters joined by -, + or ., then @, then a domain
		// that needs at least one dot. For example, "a.b@c-d.com" matches, but "a@b" does not.
		String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	/**
	 * Line breaks are dropped from the text, and bytes are read in the platform's default charset.
	 */
	public static String convertStreamToString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String readline;

			while ((readline = br.readLine()) != null) {
				sb.append(readline);
			}
			br.close();
		} catch (Exception e) {
			// A read that breaks off gives null, which the callers take as a failure.
			Log.d("com.obnevia.yatravel", String.valueOf(e.getMessage()));
			return null;
		}
		return sb.toString();
	}

	/**
	 * Posts the JSON text as a UTF-8 body, with a 5 s connect timeout and a 35 s read timeout. On
	 * status 200 it returns the body's "appresult" value, and on any other outcome it returns
	 * "false". A server appresult of "false" therefore looks the same as a failure.
	 */
	public static String postToServer(String url, String jsonstrPost) {

		HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter("charset", "UTF-8");

		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		int timeoutSocket = 35000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpPost httppost = new HttpPost(url);

		httppost.addHeader("accept", "application/json");
		httppost.addHeader("Content-Type", "application/json");
		httppost.addHeader("User-Agent", "imgfornote");
		httppost.addHeader("charset", "UTF-8");

		try {
			StringEntity entity = new StringEntity(jsonstrPost, "UTF-8");
			httppost.setEntity(entity);
			HttpResponse response = httpClient.execute(httppost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult;
				HttpEntity httpentity = response.getEntity();
				if (httpentity != null) {
					InputStream instream = httpentity.getContent();
					strResult = Util.convertStreamToString(instream);
					instream.close();
					if (strResult == null)
						return "false";
					try {
						// getString turns a non-string value into text, so an array or object
						// under appresult comes back as JSON text that the parse methods can take.
						strResult = new JSONObject(strResult).getString("appresult");
					} catch (JSONException e) {
						e.printStackTrace();
						strResult = "false";
					}
				} else {
					strResult = "false";
				}
				return strResult;
			}
			return "false";
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("com.obnevia.yatravel", String.valueOf(e.getMessage()));
			return "false";
		} finally {
			// Each call has its own client, so shutting down its connection manager here frees the
			// sockets on every path.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * A GET request with the same timeouts, the same unwrapping of "appresult" and the same
	 * "false" convention as postToServer.
	 */
	public static String queryFromServer(String url) {
		HttpParams httpParams = new BasicHttpParams();
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		int timeoutSocket = 35000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpGet httpget = new HttpGet(url);
		httpget.addHeader("accept", "application/json");
		httpget.addHeader("Content-Type", "text/plain; charset=utf-8");


		String strResult;
		try {
			HttpResponse response = httpClient.execute(httpget);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					strResult = Util.convertStreamToString(instream);
					instream.close();
					if (strResult == null)
						return "false";
					try {
						strResult = new JSONObject(strResult).getString("appresult");
					} catch (JSONException e) {
						e.printStackTrace();
						strResult = "false";
					}
				} else {
					strResult = "false";
				}
			} else {
				strResult = "false";
			}
			return strResult;
		} catch (Exception e) {
			e.printStackTrace();
			strResult = "false";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// This return is reached only after an exception, and it returns "false".
		return strResult;
	}
}
