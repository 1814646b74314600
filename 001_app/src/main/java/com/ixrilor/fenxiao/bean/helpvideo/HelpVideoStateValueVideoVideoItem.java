/*
 * One help-video entry from a group's videolist: identifiers, titles, path and URL, a mark string,
 * and duration and view counters. Gson maps each field from the same-named JSON key. Absent keys
 * leave the int fields at 0 and the strings at null. All values are stored as received; no field
 * is checked, trimmed or computed from another.
 */
package com.ixrilor.fenxiao.bean.helpvideo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HelpVideoStateValueVideoVideoItem implements Serializable {

    @SerializedName("moduleid")
    public String moduleid;
    @SerializedName("versiontitle")
    public String versiontitle;
    /**
     * videopath and videourl are separate strings; nothing here combines them or chooses between
     * them.
     */
    @SerializedName("videopath")
    public String videopath;
    @SerializedName("id")
    public String id;
    /**
     * videotime is unrelated in code to playtime or playtimestr; each comes only from its own JSON
     * key.
     */
    @SerializedName("videotime")
    public int videotime;
    @SerializedName("sort")
    public int sort;
    @SerializedName("videotitle")
    public String videotitle;
    @SerializedName("videourl")
    public String videourl;
    @SerializedName("videomark")
    public String videomark;
    /**
     * This per-video count is not summed into the group's viewcount; the two values are
     * independent.
     */
    @SerializedName("viewcount")
    public int viewcount;
    @SerializedName("playtimestr")
    public String playtimestr;
    @SerializedName("playtime")
    public int playtime;

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getVersiontitle() {
        return versiontitle;
    }

    public void setVersiontitle(String versiontitle) {
        this.versiontitle = versiontitle;
    }

    public String getVideopath() {
        return videopath;
    }

    public void setVideopath(String videopath) {
        this.videopath = videopath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getVideotime() {
        return videotime;
    }

    public void setVideotime(int videotime) {
        this.videotime = videotime;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getVideotitle() {
        return videotitle;
    }

    public void setVideotitle(String videotitle) {
        this.videotitle = videotitle;
    }

    public String getVideourl() {
        return videourl;
    }

    public void setVideourl(String videourl) {
        this.videourl = videourl;
    }

    public String getVideomark() {
        return videomark;
    }

    public void setVideomark(String videomark) {
        this.videomark = videomark;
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

    /**
     * Changing this value breaks deserialization of instances serialized with the current one.
     */
    public static final long serialVersionUID = 1932445269038474183L;

}
