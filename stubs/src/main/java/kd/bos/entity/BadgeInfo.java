// Stand-in for the platform's forms: the badge shown on a control.
package kd.bos.entity;

public class BadgeInfo {

    private int count;
    private int overflowCount;
    private String[] offset;
    private boolean dot;
    private boolean showZero;
    private String badgeText;

    public void setCount(int count) {
        this.count = count;
    }

    public void setOverflowCount(int overflowCount) {
        this.overflowCount = overflowCount;
    }

    public void setOffset(String[] offset) {
        this.offset = offset;
    }

    public void setDot(boolean dot) {
        this.dot = dot;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }
}
