/*
 * Plain data holder for one native ad's display fields, which are strings plus three background
 * colour ints. It is a Parcelable so Android can pass it through a Parcel, and clone gives a
 * field-by-field copy. writeToParcel and the Parcel constructor must keep the same field order,
 * because a Parcel is read back by position.
 */
package com.valretix.adutil.parser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 原生广告实体类
 */
public class NativeAdBean implements Parcelable, Cloneable {
  // 平台名称
  public String platformName;
  // 广告位id
  public String ourBlockId;
  // 广告标题
  public String title;
  // 广告描述
  public String desc;
  // 广告图标地址
  public String iconUrl;
  // 广告主图地址
  public String imageUrl;
  // 点击地址
  public String clickUrl;
  // 唯一id
  public String adId;

  // 图标
  public String icon;
  // app的名字
  public String appName;
  // 应用描述
  public String appDesc;
  // 背景颜色
  public int red;
  public int green;
  public int blue;


  @Override
  public NativeAdBean clone() {
    try {
      // Every field is a String or an int, and Strings are immutable, so the copy shares no
      // mutable state with the original.
      return (NativeAdBean) super.clone();
    } catch (CloneNotSupportedException e) {
      // 不声明受检异常，原样抛出
      throw NativeAdBean.<RuntimeException>sneakyThrow(e);
    }
  }

  public NativeAdBean() {
  }

  //-----------------------实现序列化接口------------------------------
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Fields are written in the exact order the Parcel constructor reads them; a new field must go
    // at the same position in both.
    dest.writeString(this.platformName);
    dest.writeString(this.ourBlockId);
    dest.writeString(this.title);
    dest.writeString(this.desc);
    dest.writeString(this.iconUrl);
    dest.writeString(this.imageUrl);
    dest.writeString(this.clickUrl);
    dest.writeString(this.adId);
    dest.writeString(this.icon);
    dest.writeString(this.appName);
    dest.writeString(this.appDesc);
    dest.writeInt(this.red);
    dest.writeInt(this.green);
    dest.writeInt(this.blue);
  }

  /**
   * Reads back in writeToParcel's order: eleven strings, then red, green and blue.
   */
  protected NativeAdBean(Parcel in) {
    this.platformName = in.readString();
    this.ourBlockId = in.readString();
    this.title = in.readString();
    this.desc = in.readString();
    this.iconUrl = in.readString();
    this.imageUrl = in.readString();
    this.clickUrl = in.readString();
    this.adId = in.readString();
    this.icon = in.readString();
    this.appName = in.readString();
    this.appDesc = in.readString();
    this.red = in.readInt();
    this.green = in.readInt();
    this.blue = in.readInt();
  }

  /**
   * Android rebuilds instances from a Parcel through this public static CREATOR field.
   */
  public static final Creator<NativeAdBean> CREATOR = new Creator<NativeAdBean>() {
    @Override
    public NativeAdBean createFromParcel(Parcel source) {
      return new NativeAdBean(source);
    }

    @Override
    public NativeAdBean[] newArray(int size) {
      return new NativeAdBean[size];
    }
  };

  /**
   * Throws the given throwable unchecked by casting through an erased type parameter; the
   * RuntimeException return type only lets callers write throw, and the method never returns
   * normally.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
