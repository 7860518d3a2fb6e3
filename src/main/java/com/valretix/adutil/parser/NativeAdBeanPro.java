/*
 * Richer native-ad holder with a list of image URLs, a score and action text alongside the display
 * fields of NativeAdBean. exchange fills it from a NativeAdBean, so a single-image ad can be used
 * where this type is expected. clone is a shallow copy, so a clone shares the original's imageUrl
 * list.
 */
package com.valretix.adutil.parser;

import com.valretix.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生广告实体类
 */
public class NativeAdBeanPro implements Cloneable{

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
  public List<String> imageUrl;
  // 点击地址
  public String clickUrl;
  // 唯一id
  public String adId;
  // 评分
  public int score;

  // 行动按钮文案
  public String actionText;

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

  public NativeAdBeanPro() {

  }

  @Override
  public String toString() {
    // toString leaves out icon, appName, appDesc and the colour fields.
    final StringBuilder sb = new StringBuilder("NativeAdBeanPro{");
    sb.append("platformName='").append(platformName).append('\'');
    sb.append(", ourBlockId='").append(ourBlockId).append('\'');
    sb.append(", title='").append(title).append('\'');
    sb.append(", desc='").append(desc).append('\'');
    sb.append(", iconUrl='").append(iconUrl).append('\'');
    sb.append(", imageUrl=").append(imageUrl);
    sb.append(", clickUrl='").append(clickUrl).append('\'');
    sb.append(", adId='").append(adId).append('\'');
    sb.append(", score=").append(score);
    sb.append(", actionText='").append(actionText).append('\'');
    sb.append('}');
    return sb.toString();
  }

  @Override
  public NativeAdBeanPro clone() throws CloneNotSupportedException {
    // Shallow copy: the clone and the original hold the same imageUrl list, so adding to one list
    // shows in both.
    return (NativeAdBeanPro) super.clone();
  }

  /**
   * 数据兼容
   *
   * @param nativeAdBean
   */
  public void exchange(NativeAdBean nativeAdBean) {
    // 为空，则不拷贝数据
    if (null == nativeAdBean){
      // A null source returns with every field unchanged.
      return ;
    }
    this.platformName = nativeAdBean.platformName;
    this.ourBlockId = nativeAdBean.ourBlockId;
    this.title = nativeAdBean.title;
    this.desc = nativeAdBean.desc;
    this.iconUrl = nativeAdBean.iconUrl;
    // The single image URL becomes a one-element list; a null URL still gives a list of size one
    // holding null.
    this.imageUrl = new ArrayList<>();
    this.imageUrl.add(nativeAdBean.imageUrl);
    this.clickUrl = nativeAdBean.clickUrl;
    // The source's adId is not copied; the id is an MD5 of six concatenated fields, and
    // concatenation writes null fields as "null". Two ads that agree on these six values get the
    // same id.
    this.adId = StringUtil.md5(nativeAdBean.platformName + nativeAdBean.ourBlockId
        + nativeAdBean.title + nativeAdBean.desc + nativeAdBean.iconUrl + nativeAdBean.imageUrl);
    // 设置默认得分
    this.score = 9;
    // 设置默认点击文案
    this.actionText = "";
    this.icon = nativeAdBean.icon;
    this.appName = nativeAdBean.appName;
    this.appDesc = nativeAdBean.appDesc;
    this.red = nativeAdBean.red;
    this.green = nativeAdBean.green;
    this.blue = nativeAdBean.blue;

  }

}
