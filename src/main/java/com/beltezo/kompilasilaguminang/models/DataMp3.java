package com.beltezo.kompilasilaguminang.models;

/**
 * One track: its title and name for the notification, the path that plays (a URL or a file path)
 * and the download path under which a downloaded copy is stored.
 */
public class DataMp3 {
    private String title;
    private String name;
    private String path;
    private String downloadPath;

    public DataMp3(String title, String name, String path, String downloadPath) {
        this.title = title;
        this.name = name;
        this.path = path;
        this.downloadPath = downloadPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }
}
