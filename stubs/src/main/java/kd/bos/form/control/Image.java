// Stand-in for the platform's forms: an image control that can carry a badge.
package kd.bos.form.control;

import kd.bos.entity.BadgeInfo;

public class Image extends Control {

    public Image(String key) {
        super(key);
    }

    public void setBadgeInfo(BadgeInfo badgeInfo) {
        record("badge", badgeInfo);
    }
}
