/*
 * Gets a stored report file ready for download: reads it from the attachment file service by its
 * stored path and puts it into the temporary file cache under "name.ext", returning the download
 * URL; a file that can't be read gives null (and a log line).
 */
package kd.macc.iba.report;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileServiceHelper {

    private static final Log logger = LogFactory.getLog(FileServiceHelper.class);

    /** 下载地址有效期（秒） */
    private static final int TIMEOUT_SECONDS = 7200;

    private FileServiceHelper() {
    }

    /**
     * 按文件服务器路径下载文件
     *
     * @param path 文件在文件服务器上的路径
     * @param fileName 下载的文件名
     * @param ext 扩展名
     * @return 下载地址，失败时为 null
     */
    public static String downloadFileByPath(String path, String fileName, String ext) {
        if (StringUtils.isBlank(path)) {
            logger.error("download report file failed: the path is empty");
            return null;
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String name = (StringUtils.isBlank(fileName) ? "report" : fileName) + (StringUtils.isBlank(ext) ? "" : "." + ext);
        try {
            if (!fileService.exists(path)) {
                logger.error("download report file failed: {} does not exist", path);
                return null;
            }
            try (InputStream in = fileService.getInputStream(path)) {
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, in, TIMEOUT_SECONDS);
            }
        } catch (Exception ex) {
            logger.error("download report file failed: " + path, ex);
            return null;
        }
    }
}
