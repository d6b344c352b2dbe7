/*
 * Holds one row of db_media, with each field matching a column of that table. It links a media
 * item, described by type, size, two local paths and a url, to a diary through riji_local_id and
 * riji_global_id, and it carries a synced flag.
 */
package com.dorvimex.riji.dao;

import java.io.Serializable;

public class Media implements Serializable {
    private static final String TAG = "Media";

    private int local_id = -1;
    /**
     * Starts at -1 here, while the db_media column defaults to 0, so a new object and a fresh row
     * differ until the value is set.
     */
    private int media_global_id = -1;
    private int riji_local_id;
    private int riji_global_id;
    private String type;
    private long sizebyte;
    private String localpath_app;
    private String localpath_cloud;
    /**
     * Starts as "", but set_url accepts null and get_url returns it unchanged.
     */
    private String url = "";
    private boolean synced=false;

    public int get_media_global_id() { return this.media_global_id;}
    public void set_media_global_id(int media_global_id) { this.media_global_id = media_global_id;}

    public int get_local_id() { return this.local_id;}
    public void set_local_id(int local_id) { this.local_id = local_id;}

    public int get_riji_local_id() { return this.riji_local_id; }
    public void set_riji_local_id(int riji_local_id) {this.riji_local_id = riji_local_id; }

    public boolean get_synced(){ return this.synced; }
    public void set_synced(boolean synced) { this.synced=synced; }

    public int get_riji_global_id() { return this.riji_global_id;}
    public void set_riji_global_id(int riji_global_id) { this.riji_global_id = riji_global_id;}

    public String get_localpath_app() { return this.localpath_app; }
    public void set_localpath_app(String localpath_app) { this.localpath_app = localpath_app; }

    /**
     * Returns "" for a null path; get_localpath_app has no such fallback and may return null.
     */
    public String get_localpath_cloud() { return this.localpath_cloud==null?"":this.localpath_cloud; }
    public void set_localpath_cloud(String localpath_cloud) { this.localpath_cloud = localpath_cloud; }

    public String get_url() { return this.url; }
    public void set_url(String url) { this.url = url; }

    public String get_type() { return this.type; }
    public void set_type(String type) { this.type = type; }

    public long get_sizebyte() { return this.sizebyte; }
    public void set_sizebyte(long sizebyte) { this.sizebyte = sizebyte; }



}
