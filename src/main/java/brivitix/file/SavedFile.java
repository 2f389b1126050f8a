package brivitix.file;

import java.time.LocalDateTime;

import org.springframework.web.multipart.MultipartFile;

/**
 * 已保存的文件及其访问路径.
 */
public class SavedFile {
    private static String webServer;
    private String fileName;
    private LocalDateTime savedTime;
    private String accessPath;

    public SavedFile(MultipartFile file, String accessPath) {
        this.fileName = file.getOriginalFilename();
        this.savedTime = LocalDateTime.now();
        this.accessPath = accessPath;
    }

    public static void setWebServer(String url) {
        SavedFile.webServer = url;
    }

    /**
     * 获得该文件的访问路径.
     */
    public String getAccessUrl() {
        return webServer + "/" + accessPath;
    }

    /**
     * Get the value for fileName.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Set the value for fileName.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Get the value for savedTime.
     */
    public LocalDateTime getSavedTime() {
        return savedTime;
    }

    /**
     * Set the value for savedTime.
     */
    public void setSavedTime(LocalDateTime savedTime) {
        this.savedTime = savedTime;
    }

    /**
     * Get the value for accessPath.
     */
    public String getAccessPath() {
        return accessPath;
    }

    /**
     * Set the value for accessPath.
     */
    public void setAccessPath(String accessPath) {
        this.accessPath = accessPath;
    }

}
