/*
 * Uploads multipart files through the FastDFS storage client. After injection it passes the web
 * server URL to SavedFile. save returns a SavedFile built from the upload and its stored full
 * path.
 */
package brivitix.file.fastdfs;

import brivitix.file.SavedFile;

import com.github.tobato.fastdfs.domain.conn.FdfsWebServer;
import com.github.tobato.fastdfs.domain.fdfs.StorePath;
import com.github.tobato.fastdfs.service.FastFileStorageClient;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 把文件存入 FastDFS.
 */
public class FastDFSClient implements InitializingBean {
    @Autowired
    private FastFileStorageClient storageClient;

    @Autowired
    private FdfsWebServer fdfsWebServer;

    @Override
    public void afterPropertiesSet() {
        // This runs once both fields are injected, so SavedFile has the URL before any save.
        SavedFile.setWebServer(fdfsWebServer.getWebServerUrl());
    }

    /**
     * 保存文件, 返回其访问路径.
     */
    public SavedFile save(MultipartFile file) throws IOException {
        try (InputStream inputStream = file.getInputStream()) {
            StorePath storePath = storageClient.uploadFile(inputStream, file.getSize(),
                    StringUtils.getFilenameExtension(file.getOriginalFilename()), null);
            return new SavedFile(file, storePath.getFullPath());
        }
    }
}
