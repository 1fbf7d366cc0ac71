package app.note;

import android.content.Context;

import com.hihonor.android.elnedor.common.ElneDorApplication;

import java.util.List;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

/**
 * Turns notes received from an iPhone into notes on this phone: each received file goes to the note apps
 * that take it, the same way a received note file is opened.
 */
public class NoteManager {
    private static final String TAG = "NoteManager";

    public static void generateNote(String[] paths) {
        Context context = ElneDorApplication.getAppContext();
        for (String path : paths) {
            List<String> targets = ShareUiUtils.getBroadcastTargets(context, path);
            if (targets.isEmpty()) {
                ElneDorLog.logWarn(TAG, "generateNote: no note app takes the file");
                continue;
            }
            ShareUiUtils.sendShareBroadcast(context, path, targets);
        }
    }
}
