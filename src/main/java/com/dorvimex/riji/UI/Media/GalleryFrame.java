/*
 * Supplies a fixed sample list of labelled images for a gallery screen. Each GalleryFrame pairs a
 * display name with an Android drawable resource id, and both can be changed after construction.
 * getList builds a new ArrayList of new frames on every call from two parallel arrays, so a caller
 * can change the returned list or its items without affecting later calls.
 */
package com.dorvimex.riji.UI.Media;

import com.dorvimex.riji.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryFrame {
  String name;
  int    imgId;

  public GalleryFrame(String name, int imgId){
    this.name = name;
    this.imgId = imgId;
  }

  public void setName(String name){
    this.name = name;
  }

  public void setImgId(int imgId){
    this.imgId = imgId;
  }

  public String getName(){
    return name;
  }

  public int getImgId(){
    return imgId;
  }

  /**
   * Entries come out in array order, index by index.
   */
  public static List<GalleryFrame> getList(){
    List<GalleryFrame> list = new ArrayList<>();

    // Seven names repeated seven times, then the first two again, for 51 entries; this length
    // drives the loop.
    String[] names = new String[]{"苹果","香蕉","蓝梅","樱桃","芒果","梨子","草莓", "苹果","香蕉","蓝梅","樱桃","芒果","梨子","草莓", "苹果","香蕉","蓝梅","樱桃","芒果","梨子","草莓", "苹果","香蕉","蓝梅","樱桃","芒果","梨子","草莓", "苹果","香蕉","蓝梅","樱桃","芒果","梨子","草莓", "苹果","香蕉","蓝梅","樱桃","芒果","梨子","草莓", "苹果","香蕉","蓝梅","樱桃","芒果","梨子","草莓", "苹果","香蕉"};
    // Needs at least as many ids as there are names, because the loop indexes it with the names'
    // counter; it holds 51, so the two arrays match one to one.
    int[] imgIds = new int[]{R.mipmap.ic_calendar,R.mipmap.icon_microphone_normal,R.mipmap.ic_launcher,R.mipmap.ic_launcher,R.mipmap.icon_microphone_normal,R.mipmap.ic_calendar,R.mipmap.ic_calendar,
                             R.mipmap.ic_calendar,R.mipmap.icon_microphone_normal,R.mipmap.ic_launcher,R.mipmap.ic_launcher,R.mipmap.icon_microphone_normal,R.mipmap.ic_calendar,R.mipmap.ic_calendar,
                             R.mipmap.ic_calendar,R.mipmap.icon_microphone_normal,R.mipmap.ic_launcher,R.mipmap.ic_launcher,R.mipmap.icon_microphone_normal,R.mipmap.ic_calendar,R.mipmap.ic_calendar,
                             R.mipmap.ic_calendar,R.mipmap.icon_microphone_normal,R.mipmap.ic_launcher,R.mipmap.ic_launcher,R.mipmap.icon_microphone_normal,R.mipmap.ic_calendar,R.mipmap.ic_calendar,
                             R.mipmap.ic_calendar,R.mipmap.icon_microphone_normal,R.mipmap.ic_launcher,R.mipmap.ic_launcher,R.mipmap.icon_microphone_normal,R.mipmap.ic_calendar,R.mipmap.ic_calendar,
                             R.mipmap.ic_calendar,R.mipmap.icon_microphone_normal,R.mipmap.ic_launcher,R.mipmap.ic_launcher,R.mipmap.icon_microphone_normal,R.mipmap.ic_calendar,R.mipmap.ic_calendar,
                             R.mipmap.ic_calendar,R.mipmap.icon_microphone_normal,R.mipmap.ic_launcher,R.mipmap.ic_launcher,R.mipmap.icon_microphone_normal,R.mipmap.ic_calendar,R.mipmap.ic_calendar,
                             R.mipmap.ic_calendar,R.mipmap.icon_microphone_normal};
    GalleryFrame[] frames = new GalleryFrame[names.length];
    // Element i gets names[i] and imgIds[i], so the order of the two arrays decides which image
    // each name shows.
    for (int i=0;i<names.length;i++){
      frames[i] = new GalleryFrame(names[i],imgIds[i]);
      list.add(frames[i]);
    }

    return list;
  }
}
