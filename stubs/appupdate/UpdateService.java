// Stand-in for the app-store/update service (the code names no update endpoint): it answers that the
// latest version is the one installed, so the "already up to date" branch shows.
package appupdate;

import android.content.Context;
import android.content.pm.PackageInfo;

public class UpdateService {

    /** Latest version known to the service. */
    public static class AppInfo {
        public int versionCode;
        public String versionName;
        /** Where the new version can be downloaded. */
        public String url;
        /** What the new version changes. */
        public String message;
    }

    /** Blocking (call off the main thread); null when the service cannot be reached. */
    public static AppInfo getLatestAppInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            AppInfo latest = new AppInfo();
            latest.versionCode = info.versionCode;
            latest.versionName = info.versionName;
            latest.url = "market://details?id=" + context.getPackageName();
            latest.message = "";
            return latest;
        } catch (Exception e) {
            return null;
        }
    }
}
