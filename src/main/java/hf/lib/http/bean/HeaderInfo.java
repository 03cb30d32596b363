/*
 * Plain record that HeaderEntry.getHeaderInfo returns for a cache path.
 */
package hf.lib.http.bean;

public class HeaderInfo {
    public String sHeaderFilePath;
    public String sIfModifiedSince;
    public String sFileLastModified;
    public String sCharset;
}
