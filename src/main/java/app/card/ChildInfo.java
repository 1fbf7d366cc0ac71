package app.card;

import android.view.View;

/**
 * 可扩展卡片底部描述项目的封装
 *
 */
public class ChildInfo {
    private int imageRes;

    private String directory;

    private String fileName;

    private View contentView;
    private boolean isExpanded;
    private String description;
    /**
     * Stays -1 unless the full constructor sets an index.
     */
    private int index = -1;

    public String getFileName() {
        return fileName;
    }

    public String getDirectory() {
        return directory;
    }

    public View getContentView() {
        return contentView;
    }

    public int getImageRes() {
        return imageRes;
    }


    /**
     * With null directory and file name the adapter skips the animation and shows image resource
     * 0.
     */
    public ChildInfo() {
    }

    /**
     * 构造函数
     *
     * @param imageRes 图片或者视频位置资源
     * @param directory 打开路径
     * @param fileName 视频与图片文件名
     * @param content 视图
     * @param rotation  展开折叠
     * @param description 视图说明
     * @param index 索引
     */
    public ChildInfo(int imageRes, String directory, String fileName, View content, boolean rotation,
        String description, int index) {
        this.imageRes = imageRes;
        this.directory = directory;
        this.fileName = fileName;
        this.contentView = content;
        this.isExpanded = rotation;
        this.description = description;
        this.index = index;
    }
}
