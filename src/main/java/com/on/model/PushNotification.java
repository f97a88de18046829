/*
 * Carries one push notification's fields. getHash joins type, reference_id, url, icon, title and
 * desc with colons; user_id, mini_icon and the multi_ fields do not affect it.
 */
package com.on.model;

public class PushNotification {

    public int user_id;
    public int reference_id;
    public String type;
    public String url;
    public String icon;
    public String title;
    public String desc;
    public String mini_icon;

    public String multi_title;
    public String multi_desc;
    public String multi_icon;
    public String multi_url;

    public String getHash() {
        return type + ":" + reference_id + ":" + url + ":" + icon + ":" + title + ":" + desc;
    }
}
