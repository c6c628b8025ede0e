package com.fenmetro.huesdk.data;

/**
 * One icon of a bridge's description.xml iconList. fileName holds the icon's url text.
 */
public class HueIcon {

    private String mimeType;
    private int height;
    private int width;
    private int depth;
    private String fileName;

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
