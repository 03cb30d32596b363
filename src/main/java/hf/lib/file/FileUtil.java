/*
 * Maps a path to an existing, readable File, returning null otherwise. It also reads that file's
 * modification time, reporting 0 for an empty path, a missing file or an unreadable file.
 */
package hf.lib.file;

import hf.lib.data.Empty;

import java.io.File;

public class FileUtil {

    /** 文件最后修改时间 */
    public static long fileLastModify(String filePath) {
        File file = isExists(filePath);
        return file == null ? 0 : file.lastModified();
    }

    /** 判断文件是否存在 */
    public static File isExists(String sFilePath) {
        try {
            if (Empty.isEmpty(sFilePath)) {
                return null;
            }

            File file = new File(sFilePath);
            // A file that exists but cannot be read is treated as absent.
            if (file.exists() && file.canRead()) {
                return file;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
