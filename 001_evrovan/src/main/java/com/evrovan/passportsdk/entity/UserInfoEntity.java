/*
 * Carries one user's profile as returned after login: the ids, display name, gender, avatar url,
 * account type, owning package name and an info time, each set and read through plain accessors.
 */
package com.evrovan.passportsdk.entity;

/**
 * 保存用户信息
 *
 */
public class UserInfoEntity  {

    private String sgid;
    private String userid;
    private String uniqname;
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int gender;
    private String avataurl;
    private String accouttype;
    private String packageName;
    /**
     * A boxed Long, so getInfotime returns null until set, and unboxing that null into a long
     * throws NullPointerException.
     */
    private Long infotime;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Long getInfotime() {
        return infotime;
    }

    public void setInfotime(Long infotime) {
        this.infotime = infotime;
    }

    public String getSgid() {
        return sgid;
    }

    public void setSgid(String sgid) {
        this.sgid = sgid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUniqname() {
        return uniqname;
    }

    public void setUniqname(String uniqname) {
        this.uniqname = uniqname;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getAvataurl() {
        return avataurl;
    }

    public void setAvataurl(String avataurl) {
        this.avataurl = avataurl;
    }

    public String getAccouttype() {
        return accouttype;
    }

    public void setAccouttype(String accouttype) {
        this.accouttype = accouttype;
    }
}
