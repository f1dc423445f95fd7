package com.zalvidor.shentu.model;

// 资源列表中的一行: /<路径>|<md5>|<大小>
public class FileDetailInfo {
    private String path;
    private String md5;
    private long size;

    public FileDetailInfo(String path, String md5, long size) {
        this.path = path;
        this.md5 = md5;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public String getMd5() {
        return md5;
    }

    public long getSize() {
        return size;
    }
}
