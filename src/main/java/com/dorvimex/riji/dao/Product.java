/*
 * Carries one product record whose fields match the t_product columns except id. The fields are
 * public and also have get_/set_ pairs, so both routes read and write the same values.
 */
package com.dorvimex.riji.dao;

public class Product {

    public  String productName;
    public String type;
    public int value1;
    public String  value2;
    /**
     * A double here and in t_product, while zhekou is an int in both.
     */
    public double yuanjia;
    public int zhekou;
    public String displayName;
    public String plus1ProductName;
    public String plus2ProductName;
    public String plus3ProductName;
    public String comments;


    /**
     * Leaves every field at its Java default: null for strings and zero for numbers.
     */
    public Product() {
    }

    /**
     * Sets only productName and type; the other fields stay null or zero.
     */
    public Product(String productName, String type) {
        this.productName = productName;
        this.type = type;
    }

    public String get_productName() { return this.productName; }
    public void set_productName(String s) {this.productName = s;}

    public String get_type() { return this.type;}
    public void set_type(String s) {this.type = s;}

    public int get_value1(){return this.value1;}
    public void set_value1(int i) { this.value1 = i;}

    public String get_value2() { return this.value2; }
    public void set_value2(String s) { this.value2 = s; }

    public double get_yuanjia() {return this.yuanjia; }
    public void set_yuanjia(double i) {this.yuanjia = i;}

    public int get_zhekou() {return this.zhekou; }
    public void set_zhekou(int i) {this.zhekou = i;}

    public String get_displayName() {return this.displayName; }
    public void set_displayName(String s) {this.displayName = s;}

    public String get_plus1ProductName() {return this.plus1ProductName; }
    public void set_plus1ProductName(String s) {this.plus1ProductName = s;}

    public String get_plus2ProductName() {return this.plus2ProductName; }
    public void set_plus2ProductName(String s) {this.plus2ProductName = s;}

    public String get_plus3ProductName() {return this.plus3ProductName; }
    public void set_plus3ProductName(String s) {this.plus3ProductName = s;}

    public String get_comments() {return this.comments; }
    public void set_comments(String s) {this.comments = s;}
}
