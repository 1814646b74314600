/*
 * Carries one software-update record (a description text, a checksum, a forced-update flag, a full
 * package URL and a patch URL), set and read through plain accessors and rendered as text by
 * toString.
 */
package com.ixrilor.fenxiao.bean;

/**
 * 软件更新公共类
 */
public class OutputSoft {

    /**
     * versionInfo : 软件更新信息
     * md5 : 软件更新校验码
     * isEnforaceUpdate : 是否强制更新
     * apkUrl : 升级包路径
     */

    private String versionInfo;
    private String md5;
    /**
     * A primitive, so it reads false until set, while the four String fields read null until set.
     */
    private boolean isEnforaceUpdate;
    private String apkUrl;

    /**
     * 补丁路径
     */
    private String patchUrl;


    /**
     * Strings go in single quotes with no escaping, so the result only resembles JSON; a null
     * field prints inside the quotes, e.g. md5 null gives md5:'null'.
     */
    @Override
    public String toString() {
        return "{" +
                "versionInfo:'" + versionInfo + '\'' +
                ", md5:'" + md5 + '\'' +
                ", isEnforaceUpdate:" + isEnforaceUpdate +
                ", apkUrl:'" + apkUrl + '\'' +
                ", patchUrl:'" + patchUrl + '\'' +
                '}';
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getMd5() {
        return md5;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public boolean isIsEnforaceUpdate() {
        return isEnforaceUpdate;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public void setIsEnforaceUpdate(boolean isEnforaceUpdate) {
        this.isEnforaceUpdate = isEnforaceUpdate;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPatchUrl(String patchUrl) {
        this.patchUrl = patchUrl;
    }

    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }
}
