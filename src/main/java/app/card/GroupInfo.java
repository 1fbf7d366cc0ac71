/*
 * Holds the icon resource id and title that ExpandableCardAdapter shows in each group header; the
 * no-argument constructor leaves the icon 0 and the title null.
 */
package app.card;

/**
 * 可扩展卡片标题与打开项目的封装
 *
 */
public class GroupInfo {
    private int iconRes;
    private String title;

    public GroupInfo() {
    }

    public int getIconRes() {
        return iconRes;
    }


    public String getTitle() {
        return title;
    }


    /**
     * 构造函数
     *
     * @param iconRes 图标资源id
     * @param title 标题
     */
    public GroupInfo(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }
}
