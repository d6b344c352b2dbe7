/*
 * Carries a tag's name and type with no checks or conversions: any value, null included, is stored
 * as given.
 */
package com.dorvimex.riji.dao;

/**
 * Mirrors the t_tag columns name and type. The fields are public and also exposed through
 * get_/set_ pairs. The no-argument constructor leaves both null.
 */
public class Tag {

    public String name;
    public String type;

    public Tag() {
    }

    public String get_name() { return this.name; }
    public void set_name(String name) { this.name = name; }

    public String get_type() { return this.type; }
    public void set_type(String type) { this.type = type; }
}
