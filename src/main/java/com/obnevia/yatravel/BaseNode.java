/*
 * A Baidu map overlay item that also carries a place's details: the constructors pass the point,
 * title and snippet to OverlayItem, and the other details live in plain fields with getters and
 * setters. Photos sit in mPhotoList as Photo objects, each holding relative image and thumbnail
 * urls inside a Photo_File. The main-image methods read only the first photo and prefix either
 * YaTravel.serverBaseUrl or YaTravel.localAppPath. Province, City and User hold name strings, with
 * phone numbers for City and User, and mCommentList holds the node's comments.
 */
package com.obnevia.yatravel;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class BaseNode extends OverlayItem{

	
    /**
     * Photo_File and Thumb are inner classes, so each instance belongs to a BaseNode; Photo_File
     * pairs the full image's relative url with a Thumb holding the thumbnail's relative url.
     */
    public class Photo_File
    {
    	public Thumb thumb;
    	public String url;
    }
    public class Thumb
    {
    	public String url;
    }
    public class Photo
    {
    	public Photo_File photo_file;
    	private String remoteImageUrl;
    	private String localImagePath;
    	
    	/**
    	 * Returns the url as stored; a null photo_file or url throws NullPointerException here,
    	 * and the main-image methods below inherit that.
    	 */
    	public String getRemoteImageUrl()
    	{
    		return photo_file.url.toString();
    	}
    	
    	public String getRemoteThumbImageUrl()
    	{
    		return photo_file.thumb.url.toString();
    	}
    	
    	/**
    	 * Plain concatenation with no separator added: a base of B and a url of /p/a.jpg give
    	 * B/p/a.jpg, so the slash between them must come from one side.
    	 */
    	public String getRemoteImageFullUrl()
    	{
    		return YaTravel.serverBaseUrl + photo_file.url.toString();
    	}
    	
    	public String getLocalImageFullUrl()
    	{
    		return YaTravel.localAppPath + photo_file.url.toString();
    	}
    }
	
	/**
	 * id and category are set only here or through their setters; the three-argument constructor
	 * leaves id at 0 and category null.
	 */
	public BaseNode(int id,String category,String title, String snippet, GeoPoint geoPoint){
	    super(geoPoint, title, snippet);
	    this.id = id;
	    this.category = category;
	}
	
		public BaseNode(GeoPoint geoPoint, String title, String snippet) {
			super(geoPoint, title, snippet);
		}

		public int getStars() {
			return stars;
		}
		public void setStars(int stars) {
			this.stars = stars;
		}
		
		public String getBusinesshours() {
			return businesshours;
		}
		public void setBusinesshours(String businesshours) {
			this.businesshours = businesshours;
		}
		
		public String getInfo() {
			return info;
		}
		public void setInfo(String info) {
			this.info = info;
		}
		
		public String getPerconsumption() {
			return perconsumption;
		}
		public void setPerconsumption(String perconsumption) {
			this.perconsumption = perconsumption;
		}
		
		public String getPhone() {
			return phone;
		}
		public void setPhone(String phone) {
			this.phone = phone;
		}
		
		public String getRecommend() {
			return recommend;
		}
		public void setRecommend(String recommend) {
			this.recommend = recommend;
		}
		
		public String getTips() {
			return tips;
		}
		public void setTips(String tips) {
			this.tips = tips;
		}
		
		public String getTrafficinfo() {
			return trafficinfo;
		}
		public void setTrafficinfo(String trafficinfo) {
			this.trafficinfo = trafficinfo;
		}
		
		public String getWebsite() {
			return website;
		}
		public void setWebsite(String website) {
			this.website = website;
		}
		
		public Timestamp getCreated_at() {
			return created_at;
		}
		public void setCreated_at(Timestamp created_at) {
			this.created_at = created_at;
		}
		
		public Timestamp getUpdated_at() {
			return updated_at;
		}
		public void setUpdated_at(Timestamp updated_at) {
			this.updated_at = updated_at;
		}
		
		public String getAddress() {
			return address;
		}
		public void setAddress(String address) {
			this.address = address;
		}
		
		/**
		 * Gives the first photo's relative url with no base prefix, or null when mPhotoList is
		 * empty; index 0 is the main image for every method below.
		 */
		public String getMainImageName()
		{
			String imageUrl = null;
			if(!mPhotoList.isEmpty())
			{
				Photo p= mPhotoList.get(0);
				imageUrl=p.getRemoteImageUrl();
				
			}
			return imageUrl;
		}
		
		/***************对外获取远程结点图片方法***************/
		public String getRemoteMainImageFullUrl()
		{
			String imageUrl = null;
			if(!mPhotoList.isEmpty())
			{
				Photo p= mPhotoList.get(0);
				imageUrl=YaTravel.serverBaseUrl + p.getRemoteImageUrl();
				
			}
			return imageUrl;
		}
		/***************对外获取本地结点图片方法******************/
		public String getLocalMainImageFullUrl()
		{
			// Reuses the server-relative url under localAppPath, so a local copy is only found if
			// it was saved at that same relative path.
			String imageUrl = null;
			if(!mPhotoList.isEmpty())
			{
				Photo p= mPhotoList.get(0);
				imageUrl=YaTravel.localAppPath + p.getRemoteImageUrl();
			}
			return imageUrl;
		}
		/**
		 * Same first-photo rule, but reads photo_file.thumb, so a photo without a Thumb throws
		 * NullPointerException.
		 */
		public String getRemoteMainThumbImageFullUrl()
		{
			String imageUrl = null;
			if(!mPhotoList.isEmpty())
			{
				Photo p= mPhotoList.get(0);
				imageUrl=YaTravel.serverBaseUrl + p.getRemoteThumbImageUrl();
				
			}
			return imageUrl;
		}
		/***************对外获取本地缩略图地址******************/
		public String getLocalMainThumbImageFullUrl()
		{
			String imageUrl = null;
			if(!mPhotoList.isEmpty())
			{
				Photo p= mPhotoList.get(0);
				imageUrl=YaTravel.localAppPath + p.getRemoteThumbImageUrl();
				
			}
			return imageUrl;
		}
		
		public String getCategory() {
			return category;
		}
		public void setCategory(String category) {
			this.category = category;
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		
    	public Province province;

    	public class Province
    	{
    		public  String name ;
    	}
    	
		public City city;
    	public class City
    	{
    		public String name ;
    		public String phone ;
    	}
    	
    	public User user;
    	public class User
    	{
    		public String name ;
    		public String service_phone ;	
    	}
    	
    	/**
    	 * Both lists start empty and are public, so callers add to them directly; the order of
    	 * mPhotoList decides which photo is the main image.
    	 */
    	public List<Comment> mCommentList = new ArrayList<Comment>();
		public List<Photo> mPhotoList = new ArrayList<Photo>();
		
		private int id;
		private  String category;
		private int stars;
		private String businesshours;
		private String info;
		private String perconsumption;
		private String phone;
		private String recommend;
		private String tips;
		private String trafficinfo;
		private String website;
		private Timestamp created_at;
		private Timestamp updated_at;
		private String address;
		private String localImagePath;
		public void setLocalImagePath(String localImagePath) {
			this.localImagePath = localImagePath;
		}
	
}
