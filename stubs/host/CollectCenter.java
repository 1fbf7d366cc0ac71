package host;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;

import gesture.IGetFilesCallback;
import gesture.IRequestFilesService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the system's collect center and its files-request service: it knows the files that each
 * app's activity shows (shown()), and answers a request with those of the asked activity, at most 100
 * of them (exceedLimit marks more), or with result 1 where it knows none.
 */
public final class CollectCenter extends IRequestFilesService.Stub {
    public static final ComponentName COMPONENT = new ComponentName("com.hihonor.collectcenter",
            "com.hihonor.collectcenter.gesturecollect.RequestCurrentFilesService");
    private static final int LIMIT = 100;
    private static final Map<String, List<String>> SHOWN = new ConcurrentHashMap<>();

    /** The activity of a package shows these files. */
    public static void shown(String pkgName, String activityName, List<String> paths) {
        SHOWN.put(pkgName + "/" + activityName, new ArrayList<>(paths));
    }

    @Override
    public void getCurrentFiles(Bundle request, IGetFilesCallback callback) throws RemoteException {
        List<String> paths = request == null ? null
                : SHOWN.get(request.getString("pkgName") + "/" + request.getString("activityName"));
        if (paths == null || paths.isEmpty()) {
            callback.onGetFilesFinished(1, null);
            return;
        }
        Bundle files = new Bundle();
        files.putInt("filesType", 1);
        files.putStringArrayList("filePathList", new ArrayList<>(paths.subList(0, Math.min(LIMIT, paths.size()))));
        files.putBoolean("exceedLimit", paths.size() > LIMIT);
        callback.onGetFilesFinished(0, files);
    }
}
