/*
 * Describes a downloadable item by URL and save path, and parses name, arch, md5 and two version
 * numbers from the URL's last path segment.
 */
package app.soloader;

public final class DexDownloadItem {

    public String url;
    public String fileName;
    public String name;
    public String arch;
    public String md5;
    public int major;
    public int minor;

    public String savePath;
    public boolean force = false;
    public boolean downloading = false;

    public DexDownloadItem(final String url, String savePath, boolean force) {
        this.url = url;
        this.savePath = savePath;
        this.force = force;

        try {
            // Expects the last segment to look like name_arch_md5_major_minor.ext: for
            // .../lib_arm64_abc_3_7.so this gives name lib, arch arm64, md5 abc, major 3 and minor
            // 7.
            String[] urlSegments = url.split("/");
            int length = urlSegments.length;

            if (length > 1) {
                this.fileName = urlSegments[length - 1];
                String[] segments = fileName.split("_");
                name = segments[0];
                md5 = segments[2];
                arch = segments[1];
                major = Integer.parseInt(segments[3]);
                minor = Integer.parseInt(segments[4].split("\\.")[0]);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            OrderItemHelper helper = OrderItemHelper.instance;
            if (helper != null) {
                helper.report(e, 1, "DexDownloadItem", "DexDownloadItem");
            }
        }
    }
}
