// Stand-in for ShareSDK's one-click share panel cn.sharesdk.onekeyshare.OnekeyShare: show()
// writes what would be shared to the log (tag "OnekeyShare") instead of opening the panel.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

public class OnekeyShare {
    private String title, titleUrl, text, url, comment, site, siteUrl;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void show(Context context) {
        Log.i("OnekeyShare", "share: title=" + title + " titleUrl=" + titleUrl + " text=" + text
                + " url=" + url + " comment=" + comment + " site=" + site + " siteUrl=" + siteUrl);
    }
}
