/*
 * Splits a platform group string into a leading name made of letters, underscores and hyphens,
 * plus an optional trailing number used as the level; the level defaults to 0.
 */
package com.valretix.factory;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformGroupName {

    /**
     * 将index_video1划分为platformName : index_video ,level : 1
     *
     * 1将类似VideoAdControl:0xx传进来会得到错误的结果
     *
     * ^([_\-a-zA-Z]+)([\d]*)$ 匹配从起始开始遇到的第一个数字,
     * regex 字符串组合的正则表达式
     *
     */

    private static final String regex = "^([_\\-a-zA-Z]+)([\\d]*)$";

    //平台名字
    private String platformName;
    //该平台属于第几梯队
    private int level;

    public PlatformGroupName(String platformName, int level) {
        this.platformName = platformName;
        this.level = level;
    }


    public PlatformGroupName(String platformGroupName){
        // Empty or null input leaves platformName null and level 0.
        if (!TextUtils.isEmpty(platformGroupName)){
            //默认级别为0
            int level=0;
            String name = platformGroupName;

            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(platformGroupName);

            // Without a match, for example when a digit comes before a letter, the whole input
            // stays the name at level 0; "GDT_YS3" gives "GDT_YS" and 3.
            if (matcher.find()){
                name = matcher.group(1);
                String levelStr = matcher.group(2);
                if (!levelStr.isEmpty()){
                    // A digit run beyond int range makes Integer.valueOf throw
                    // NumberFormatException.
                    level = Integer.valueOf(levelStr);
                }
            }

            this.platformName = name;
            this.level = level;
        }
    }

    public String getPlatformName() {
        return platformName;
    }

    public int getLevel() {
        return level;
    }
}
