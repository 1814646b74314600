/*
 * One video-type group: its id, name, counters and ordering values, plus the nested "videolist" of
 * individual videos. Gson fills each field from the JSON key named in its annotation. A missing
 * key leaves the primitive int fields at 0, and the strings and the list at null. Nothing here
 * sorts, filters or aggregates; sort and istop are carried as received.
 */
package com.ixrilor.fenxiao.bean.helpvideo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class HelpVideoStateValueVideoType implements Serializable {

    @SerializedName("sort")
    public int sort;
    @SerializedName("videotypeid")
    public String videotypeid;
    @SerializedName("videotypename")
    public String videotypename;
    @SerializedName("viewcount")
    public int viewcount;
    @SerializedName("playtimestr")
    public String playtimestr;
    /**
     * playtime and playtimestr are independent fields; neither is derived from the other here, so
     * both must be set for them to agree.
     */
    @SerializedName("playtime")
    public int playtime;
    /**
     * Null when the group has no "videolist" key, so iterate it only after a null check.
     */
    @SerializedName("videolist")
    public List<HelpVideoStateValueVideoVideoItem> videolist;
    /**
     * An int flag read straight from JSON; absent means 0.
     */
    @SerializedName("istop")
    public int istop;

    public int getIstop() {
        return istop;
    }

    public void setIstop(int istop) {
        this.istop = istop;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getVideotypeid() {
        return videotypeid;
    }

    public void setVideotypeid(String videotypeid) {
        this.videotypeid = videotypeid;
    }

    public String getVideotypename() {
        return videotypename;
    }

    public void setVideotypename(String videotypename) {
        this.videotypename = videotypename;
    }

    public int getViewcount() {
        return viewcount;
    }

    public void setViewcount(int viewcount) {
        this.viewcount = viewcount;
    }

    public String getPlaytimestr() {
        return playtimestr;
    }

    public void setPlaytimestr(String playtimestr) {
        this.playtimestr = playtimestr;
    }

    public int getPlaytime() {
        return playtime;
    }

    public void setPlaytime(int playtime) {
        this.playtime = playtime;
    }

    public List<HelpVideoStateValueVideoVideoItem> getVideolist() {
        return videolist;
    }

    public void setVideolist(List<HelpVideoStateValueVideoVideoItem> videolist) {
        this.videolist = videolist;
    }

    public static final long serialVersionUID = 5576028774796818579L;

}
