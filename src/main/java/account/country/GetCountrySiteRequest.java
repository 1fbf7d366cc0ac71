/*
 * Downloads a configuration file from the AccountServer path under a given base URL as a file-type
 * request with no post body. When a non-null response arrives, it stores the text locally, marks
 * the request successful, and has the cache manager refresh and then reload from the app's file
 * path.
 */
package account.country;

import android.content.Context;

import app.request.BaseRequest;

import app.logging.Logger;

import app.insets.FileStore;

import app.cache.CacheManager;
import app.cache.PathUtil;

public class GetCountrySiteRequest extends BaseRequest {

    private String configFileName = "/global_cfg_for_android_mobile_honor.xml";

    private Context context;

    public GetCountrySiteRequest(Context context, String url) {
        this.context = context;
        setRequestType(RequestType.FileType);
        setUrl(url + "/AccountServer" + configFileName);
    }

    @Override
    public String getConfigFileName() {
        return configFileName;
    }

    @Override
    protected String getPostData() {
        return null;
    }

    @Override
    public void onPrepare(Context context, int index) {
        Logger.d("GetCountrySiteRequest", "", true);
    }

    @Override
    protected void parseResponse(String response) {
        Logger.d("GetCountrySiteRequest", "unPack response", true);
        if (response == null) {
            return;
        }
        // Reached only with a non-null body; a null response returns earlier, leaving resultCode
        // as the base request set it.
        resultCode = 0;
        FileStore.saveFile(context, "global_cfg_for_android_mobile_honor.xml", response);
        CacheManager.getInstance().refresh(context);
        CacheManager.getInstance().load(context, PathUtil.getFilePath(context, ""), 2);
    }
}
