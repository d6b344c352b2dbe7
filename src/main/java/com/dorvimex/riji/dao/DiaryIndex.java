/*
 * Pairs a diary's riji_global_id with its allupdate_ts, the same two values Diary carries, both
 * starting at 0.
 */
package com.dorvimex.riji.dao;

public class DiaryIndex {
    private static final String TAG = "DiaryIndex";

    private int riji_global_id = 0;

    private long allupdate_ts = 0;

    public int get_riji_global_id() {
        return this.riji_global_id;
    }
    public void set_riji_global_id(int riji_global_id) {this.riji_global_id = riji_global_id;}

    public long get_allupdate_ts() { return this.allupdate_ts; }
    public void set_allupdate_ts(long allupdate_ts) { this.allupdate_ts = allupdate_ts; }

}
