/*
 * Holds one banner's fields and converts them to and from an Android Bundle using snake_case keys.
 * The Bundle form carries everything except the real dates: toBundle writes empty start and end
 * date strings, and the Bundle constructor ignores them.
 */
package com.welbelor.mocaa.result;

import android.os.Bundle;

import java.util.Date;

/**
 * Fields are set only in the constructors; there are no setters.
 */
public class MocaaBannerInfo {
    private int mBannerId;
    private String mBannerCode;
    private String mContent;
    private String mBannerType;
    private String mBannerName;
    private String mLink;
    private Date mStartDate;
    private Date mEndDate;
    private boolean mIsCloseCheckbox;
    private int mPriority;

    public String getBannerType() {
        return mBannerType;
    }

    public String getBannerName() {
        return mBannerName;
    }

    public String getContent() {
        return mContent;
    }

    public String getLink() {
        return mLink;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public boolean getIsCloseCheckbox() {
        return mIsCloseCheckbox;
    }

    public int getPriority() {
        return mPriority;
    }

    public int getBannerId() {
        return mBannerId;
    }

    public String getBannerCode() {
        return mBannerCode;
    }

    public MocaaBannerInfo(int banner_id,
                    String banner_code,
                    String banner_type,
                    String banner_name,
                    String content,
                    String link,
                    Date start_date,
                    Date end_date,
                    boolean is_close_checkbox,
                    int priority) {
        mBannerId = banner_id;
        mBannerCode = banner_code;
        mContent = content;
        mBannerType = banner_type;
        mBannerName = banner_name;
        mLink = link;
        mStartDate = start_date;
        mEndDate = end_date;
        mIsCloseCheckbox = is_close_checkbox;
        mPriority = priority;
    }

    /**
     * Missing keys take Bundle defaults: 0 for the ints, false for the checkbox flag and null for
     * the strings. A null bundle throws NullPointerException on the first read.
     */
    public MocaaBannerInfo(Bundle bundle) {
        mBannerId = bundle.getInt("banner_id");
        mBannerCode = bundle.getString("banner_code");
        mContent = bundle.getString("content");
        mBannerType = bundle.getString("banner_type");
        mBannerName = bundle.getString("banner_name");
        mLink = bundle.getString("link");
        mIsCloseCheckbox = bundle.getBoolean("is_close_checkbox");
        mPriority = bundle.getInt("priority");

        // dates are not carried in the bundle
        mStartDate = new Date();
        // Together with the start date, both dates become the moment of construction, so a banner
        // passed through toBundle and back loses its original date range.
        mEndDate = new Date();
    }

    /**
     * Writes the same keys the Bundle constructor reads, plus start_date and end_date as empty
     * strings that the constructor never reads.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("banner_id", mBannerId);
        bundle.putString("banner_code", mBannerCode);
        bundle.putString("content", mContent);
        bundle.putString("banner_type", mBannerType);
        bundle.putString("banner_name", mBannerName);
        bundle.putString("link", mLink);
        bundle.putString("start_date", "");
        bundle.putString("end_date", "");
        bundle.putBoolean("is_close_checkbox", mIsCloseCheckbox);
        bundle.putInt("priority", mPriority);
        return bundle;
    }
}
