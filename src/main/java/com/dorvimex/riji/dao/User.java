/*
 * Carries a user's account data in three groups: login details (name, encrypted password,
 * auto-login flag, login time), profile text (alias, mobile, email, self comment, gender) and
 * quota data (user type, head image url, riji limit and current count, ad expiry time, space
 * used). Each constructor fills only some of these fields and leaves the rest at Java defaults, so
 * which getters return meaningful values depends on the constructor used. Some getters substitute
 * "" or 0 for unset values, while others return null.
 */
package com.dorvimex.riji.dao;

import android.text.TextUtils;

import com.dorvimex.riji.Util.MyLog;

public class User {
	private static final String TAG = "User";
	private String username;		// user name.
	private String userType;
	private String headimgurl;		// head image url.
	private int rijiTotalLimit;		// total rijis can be created.
	private int rijiTotalCurrent;	// total rijis current created.
	/**
	 * Boxed, so it stays null after the second constructor; the first sets it to 0, and the third
	 * and setAdExpireTime assign it.
	 */
	private Long adExpireTime;		// absolute time of ad expired.
	private String passwordE;  // password encrypted.
	private int autologin;
	/**
	 * Set only by the second constructor and setLogintime; otherwise null.
	 */
	private Long logintime;
	
	
	private String alias;
	private String mobile;
	private String email;
	private String selfcomment;
	private String gender;
	
	private Long spaceUsedByte;
	
	/**
	 * Starts with the login fields as "", autologin 1 and adExpireTime 0; userType, headimgurl,
	 * selfcomment, gender, logintime and spaceUsedByte stay null, and the riji counts stay 0.
	 */
	public User(){
		this.username = "";
		this.passwordE = "";
		this.alias = "";
		this.mobile = "";
		this.email = ""; 
		this.autologin = 1;
		this.adExpireTime = (long) 0;
	}
	
	public User(String username, String passwordE, String alias, String mobile, String email,
			int autologin, Long logintime){
		this.username = username;
		this.passwordE = passwordE;
		this.alias = alias;
		this.mobile = mobile;
		this.email = email; 
		this.autologin = autologin;
		this.logintime = logintime;
	}

	/**
	 * Leaves username, passwordE, alias, mobile and email null and autologin 0, unlike the
	 * no-argument constructor, which sets them to "" and 1. The long arguments are boxed into
	 * adExpireTime and spaceUsedByte.
	 */
	public User(String userType, String headimgurl, int rijiTotalLimit, int rijiTotalCurrent, long adExpireTime, long spaceUsedByte){
		this.headimgurl = headimgurl;
		this.userType = userType; 
		this.rijiTotalLimit = rijiTotalLimit;
		this.rijiTotalCurrent = rijiTotalCurrent;
		this.adExpireTime = adExpireTime;
		this.spaceUsedByte = spaceUsedByte;
	}
	
	
	public void setUsername(String name){
		MyLog.i(TAG, "setUsername "+name);	
		this.username = name;
	}
	
	public String getUsername(){
		return this.username;
	}
	
	public void setUserType(String userType){
		MyLog.i(TAG, "setUserType "+userType);	
		this.userType = userType;
	}
	
	/**
	 * Returns "" for both null and empty, so callers never receive null from this getter.
	 */
	public String getUserType(){
		if (TextUtils.isEmpty(this.userType))
		return "";
		else
		return this.userType;
	}
	
	public void setHeadimgurl(String url){
		MyLog.i(TAG, "setheadimgurl "+url);	
		this.headimgurl = url;
	}
	
	public String getHeadimgurl(){
		if (TextUtils.isEmpty(this.headimgurl))
			return "";
		else
			return this.headimgurl;
	}
	
	/**
	 * Accepts null, after which getAdExpireTime returns null as well.
	 */
	public void setAdExpireTime(Long time){
		MyLog.i(TAG, "setAdExpireTime "+time);	
		this.adExpireTime = time;
	}
	
	public Long getAdExpireTime(){
		return this.adExpireTime;
	}
	
	public void setRijiTotalLimit(int limit){
		this.rijiTotalLimit = limit;
	}
	
	public void setRijiTotalCurrent(int current){
		this.rijiTotalCurrent = current;
	}
	
	public int getRijiTotalLimit(){
		return this.rijiTotalLimit;
	}
	
	public int getRijiTotalCurrent(){
		return this.rijiTotalCurrent;
	}
	
	
	public String getPasswordE() {
		return passwordE;
	}
	public void setPasswordE(String passwordE) {
		this.passwordE = passwordE;
	}
	/**
	 * There is no setter, so autologin keeps the value its constructor gave it: 1, 0, or the
	 * passed argument.
	 */
	public int getAutologin() {
		return autologin;
	}
	
	public Long getLogintime() {
		return logintime;
	}
	public void setLogintime(Long logintime) {
		this.logintime = logintime;
	}
	
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getEMail() {
		return email;
	}
	public void setEMail(String email) {
		this.email = email;
	}
	
	/**
	 * 0 while spaceUsedByte is unset (the first two constructors), as the column's default.
	 */
	public long getSpaceUsedByte() {
		return spaceUsedByte == null ? 0 : spaceUsedByte;
	}
	public void setSpaceUsedByte(long spaceUsedByte) {
		this.spaceUsedByte = spaceUsedByte;
	}
	public String getSelfcomment() {
		return selfcomment;
	}
	public void setSelfcomment(String selfcomment) {
		this.selfcomment = selfcomment;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	
	
}
