/*
 * Holds the limits for one account tier. The no-argument constructor keeps the field defaults so a
 * caller can fill the fields through setters, as UserTypeDAO does from database rows. The String
 * constructor instead applies fixed values for the three known tiers.
 */
package com.dorvimex.riji.dao;

public class UserType {
	// common, vip, svip
	public String userType;
	
	public String displayName;
	
	/**
	 * These initial values remain after the no-argument constructor and for any unrecognised type
	 * string.
	 */
	public int rijiDailyLimit = 1;
	
	public long picSizeByteLimit = 500000;
	
	public int picDiaryLimit = 1;
	
	public int audDiaryLimit = 1;
	
	public int audDurationLimit = 60;
	
	public int exportLimit = 1;

	public UserType() {
		
	}
	/**
	 * Matching is exact and case-sensitive. An unknown string such as "VIP" keeps the defaults,
	 * which differ from common in picDiaryLimit (1 vs 2) and exportLimit (1 vs 5). A null type
	 * throws NullPointerException.
	 */
	public UserType(String type) {
		userType = type;
		if (type.equals("common")) {
			rijiDailyLimit = 1;
			picSizeByteLimit = 500000;
			picDiaryLimit = 2;
			audDiaryLimit = 1;
			audDurationLimit = 60;
			exportLimit = 5;
		} else if (type.equals("vip")) {
			rijiDailyLimit = 2;
			picSizeByteLimit = 1000000;
			picDiaryLimit = 3;
			audDiaryLimit = 1;
			audDurationLimit = 180;
			exportLimit = 100;
		} else if (type.equals("svip")) {
			rijiDailyLimit = 3;
			picSizeByteLimit = 5000000;
			picDiaryLimit = 5;
			audDiaryLimit = 3;
			audDurationLimit = 600;
			exportLimit = 5000;
		}
	}
	public String get_userType() {
		return userType;
	}
	public void set_userType(String userType) {
		this.userType = userType;
	}
	public int get_rijiDailyLimit() {
		return rijiDailyLimit;
	}
	public void set_rijiDailyLimit(int rijiDailyLimit) {
		this.rijiDailyLimit = rijiDailyLimit;
	}
	public long get_picSizeByteLimit() {
		return picSizeByteLimit;
	}
	public void set_picSizeByteLimit(long picSizeByteLimit) {
		this.picSizeByteLimit = picSizeByteLimit;
	}
	public int get_picDiaryLimit() {
		return picDiaryLimit;
	}
	public void set_picDiaryLimit(int picDiaryLimit) {
		this.picDiaryLimit = picDiaryLimit;
	}
	public int get_audDiaryLimit() {
		return audDiaryLimit;
	}
	public void set_audDiaryLimit(int audDiaryLimit) {
		this.audDiaryLimit = audDiaryLimit;
	}
	public int get_audDurationLimit() {
		return audDurationLimit;
	}
	public void set_audDurationLimit(int audDurationLimit) {
		this.audDurationLimit = audDurationLimit;
	}
	public int get_exportLimit() {
		return exportLimit;
	}
	public void set_exportLimit(int exportLimit) {
		this.exportLimit = exportLimit;
	}
	public String get_displayName() {
		return displayName;
	}
	public void set_displayName(String displayName) {
		this.displayName = displayName;
	}
	
	
}
