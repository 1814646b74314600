/*
 * Carries the "videotypelist" array of the response's value object as a list of video-type groups;
 * Gson leaves it null, not empty, when the key is missing.
 */
package com.ixrilor.fenxiao.bean.helpvideo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class HelpVideoStateValue implements Serializable {

    @SerializedName("videotypelist")
    public List<HelpVideoStateValueVideoType> videotypelist;

    public List<HelpVideoStateValueVideoType> getVideotypelist() {
        return videotypelist;
    }

    public void setVideotypelist(List<HelpVideoStateValueVideoType> videotypelist) {
        this.videotypelist = videotypelist;
    }

    public static final long serialVersionUID = 7273398619365011450L;

}
