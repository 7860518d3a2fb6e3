/*
 * Checks an app's package against a JSON list of tasks, each naming classes, manifest components,
 * meta-data keys, assets and resources that must exist, and groups task names by ad type into
 * passed and failed sets. checkAsync registers a listener and runs the whole check once on a
 * single background thread, after loading meta-data and component names through ManifestInspector.
 * The formatted report or an error string is posted to mHandler, which calls every registered
 * listener on the handler's thread. The pass and fail maps and the listener list are instance
 * state filled by that one run.
 */
package com.valretix.ads.checker.checker;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageChecker {

    private static final String KEY_CHECK_TASK = "checkTask";
    private static final String KEY_TASK_NAME = "taskName";
    private static final String KEY_AD_TYPE = "adType";
    private static final String KEY_CHECK_CONFIG = "checkConfig";
    private static final String KEY_CLASS_CHECK = "classCheck";
    private static final String KEY_MANIFEST_CHECK = "manifestCheck";
    private static final String KEY_METADATA_CHECK = "metaDataCheck";
    private static final String KEY_ASSET_CHECK = "assetsCheck";
    private static final String KEY_RESOURCE_CHECK = "resourceCheck";
    private static final String KEY_RESOURCE_NAME = "resourceName";
    private static final String KEY_TYPE = "type";
    private static final int MSG_WHAT_SUCCESS = 0;
    private static final int MSG_WHAT_FAILED = 1;
    private static final String MSG_KEY_ERROR = "MSG_KEY_ERROR";
    /**
     * One worker thread, so checks never run in parallel; because of the isStart flag it only ever
     * receives one job per instance.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private Bundle mMetaDataBundle;
    private Set<String> mManifestSet;
    private Set<String> mAssetsSet;
    private Map<String, List<String>> typeTaskPassMap;
    private Map<String, List<String>> typeTaskNoPassMap;
    private boolean isStart = false;
    private List<CheckListener> mCheckListeners;

    /**
     * Built without a Looper argument, so it binds to the thread that constructs PackageChecker,
     * which must have a Looper; listeners are called on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_SUCCESS:
                    String formatMsg = msg.obj == null ? "" : (String) msg.obj;
                    for (CheckListener l : mCheckListeners) {
                        l.onResponse(formatMsg);
                    }
                    break;
                case MSG_WHAT_FAILED:
                    // The fallback text is used only when the error bundle lacks MSG_KEY_ERROR;
                    // the background task always sets it.
                    String errorMsg = msg.getData().getString(MSG_KEY_ERROR, "在JSON解析时遇到未知异常");
                    for (CheckListener l : mCheckListeners) {
                        l.onFailed(errorMsg);
                    }
                    break;
            }
            return true;
        }
    });

    public PackageChecker() {
        mAssetsSet = new HashSet<>();
        typeTaskPassMap = new HashMap<>();
        typeTaskNoPassMap = new HashMap<>();
        mCheckListeners = new ArrayList<>();
    }

    /**
     * A string that is not valid JSON is reported straight to this listener, which is not added to
     * mCheckListeners.
     */
    public void checkAsync(final Context context, String jsonStr, CheckListener checkListener){
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            checkAsync(context, jsonObject, checkListener);
        } catch (JSONException e) {
            e.printStackTrace();
            checkListener.onFailed(e.getMessage());
        }
    }

    /**
     * Every call registers its listener, but only the first call starts work. Later calls return
     * at isStart, and their listeners get the first run's result only if it has not been delivered
     * yet. isStart is never cleared, so an instance checks only once.
     */
    public void checkAsync(final Context context, final JSONObject jsonObject, CheckListener l) {
        mCheckListeners.add(l);

        if(isStart)
            return;

        isStart = true;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Meta-data and component names are loaded here, on the worker thread, before any
                // task reads mMetaDataBundle or mManifestSet.
                mMetaDataBundle = ManifestInspector.getMetaData(context);
                mManifestSet = ManifestInspector.getAllComponentNames(context);

                Bundle data = new Bundle();
                Message message = Message.obtain();
                message.setTarget(mHandler);
                // Any exception from parsing or checking, not only JSONException, becomes a
                // failure message with the JSON-parsing prefix.
                try {
                    checkSync(context, jsonObject);
                    message.obj = formatResponse(typeTaskPassMap, typeTaskNoPassMap);
                    message.what = MSG_WHAT_SUCCESS;
                    message.sendToTarget();
                } catch (Exception e) {
                    data.putString(MSG_KEY_ERROR, "JSON解析异常 : " + e.getMessage());
                    message.what = MSG_WHAT_FAILED;
                    message.setData(data);
                    message.sendToTarget();
                }
            }
        });

    }

    /**
     * A missing checkTask array throws JSONException and fails the whole run; tasks are checked in
     * array order into the shared maps.
     */
    private void checkSync(Context context, final JSONObject jsonObject) throws JSONException {

        JSONArray checkTasks = jsonObject.getJSONArray(KEY_CHECK_TASK);
        for (int i = 0; i < checkTasks.length(); i++) {

            JSONObject task = checkTasks.optJSONObject(i);
            checkTask(context, task);

        }
    }

    private void checkTask(Context context, JSONObject task) throws JSONException {

        String mTaskName = task.optString(KEY_TASK_NAME);
        // checkConfig, adType and all five check arrays are required; a task missing any of them
        // throws and aborts every remaining task.
        JSONObject checkConfig = task.getJSONObject(KEY_CHECK_CONFIG);
        JSONArray mAdType = task.getJSONArray(KEY_AD_TYPE);

        JSONArray mClassCheckArray = checkConfig.getJSONArray(KEY_CLASS_CHECK);
        JSONArray mManifestCheckArray = checkConfig.getJSONArray(KEY_MANIFEST_CHECK);
        JSONArray mMetaDataCheckArray = checkConfig.getJSONArray(KEY_METADATA_CHECK);
        JSONArray mAssetsCheckArray = checkConfig.getJSONArray(KEY_ASSET_CHECK);
        JSONArray mResourceCheckArray = checkConfig.getJSONArray(KEY_RESOURCE_CHECK);

        String errorMessage;
        List<String> errorList = new ArrayList<>();

        // Each check is called before its result is combined with flag, so all five run and
        // errorList collects failures from every category, not just the first failing one.
        boolean classCheckStatus = checkClass(mClassCheckArray, errorList);
        boolean flag = classCheckStatus;

        boolean manifestCheckStatus = checkManifest(mManifestCheckArray, errorList);
        flag = flag && manifestCheckStatus;

        boolean metaDataCheckStatus = checkMetaData(mMetaDataCheckArray, errorList);
        flag = flag && metaDataCheckStatus;

        boolean assetsCheckStatus = checkAssets(mAssetsCheckArray, errorList, context);
        flag = flag && assetsCheckStatus;

        boolean resourceCheckStatus = checkResource(context, mResourceCheckArray, errorList);
        flag = flag && resourceCheckStatus;

        StringBuilder errorSB = new StringBuilder();
        for (String e : errorList) {
            errorSB.append("\n");
            errorSB.append(e);
        }
        errorMessage = errorSB.toString();

        // The task's entry (its name followed by one newline-prefixed line per error) is added
        // under each of its ad types, in either the pass map or the fail map. Example: task TT
        // with missing class X and adType [video, splash] adds TT, a newline, then Class缺失：X to
        // the fail lists of both video and splash.
        for (int i = 0; i < mAdType.length(); i++) {
            String type = mAdType.getString(i);
            Map<String, List<String>> map = flag ? typeTaskPassMap : typeTaskNoPassMap;
            List<String> tmpList = map.get(type);

            if (tmpList == null) {
                tmpList = new ArrayList<>();
                map.put(type, tmpList);
            }
            tmpList.add(mTaskName + errorMessage);
        }
    }

    /**
     * Stops at the first class Class.forName cannot find, so at most one class error is recorded
     * per task and later classes go unchecked.
     */
    private boolean checkClass(JSONArray classCheck, List<String> errorList) throws JSONException {

        boolean flag = true;

        int count = 0;

        while (count < classCheck.length()) {
            String className = classCheck.getString(count);
            try {
                Class.forName(className);
            } catch (ClassNotFoundException e) {
                errorList.add("Class缺失：" + className);
                return false;
            }
            count++;
        }

        return flag;
    }

    private boolean checkMetaData(JSONArray metaDataCheck, List<String> errorList) {

        boolean flag = true;
        for (int i = 0; i < metaDataCheck.length(); i++) {

            // A null meta-data bundle fails every listed key.
            if (mMetaDataBundle == null || !mMetaDataBundle.containsKey(metaDataCheck.optString(i))) {
                flag = false;
                errorList.add("MetaData缺失：" + metaDataCheck.optString(i));
            }

        }
        return flag;
    }

    private boolean checkManifest(JSONArray manifestCheck, List<String> errorList) {

        boolean flag = true;
        for (int i = 0; i < manifestCheck.length(); i++) {

            if (!mManifestSet.contains(manifestCheck.optString(i))) {
                flag = false;
                errorList.add("Manifest缺失：" + manifestCheck.optString(i));
            }

        }
        return flag;
    }

    private boolean checkAssets(JSONArray assetsCheck, List<String> errorList, final Context context) {

        boolean flag = true;
        for (int i = 0; i < assetsCheck.length(); i++) {

            String assetPath = assetsCheck.optString(i).trim();

            String path;
            String fileName;
            // Only a backslash separates directory from file name, and only when it is not the
            // first character. Example: dir\sub\a.json gives path dir\sub and file a.json, while
            // a.json and \a.json are each looked up as whole names in the assets root.
            if (assetPath.lastIndexOf("\\") > 0) {
                fileName = assetPath.substring(assetPath.lastIndexOf("\\") + 1);
                path = assetPath.substring(0, assetPath.lastIndexOf("\\"));
            } else {
                fileName = assetPath;
                path = "";
            }

            if (!isAssetsFileExist(context, path, fileName)) {
                flag = false;
                errorList.add("Assets缺失：" + assetPath);
            }
        }
        return flag;
    }

    private boolean checkResource(Context context, JSONArray resourceCheck, List<String> errorList) throws JSONException {

        boolean flag = true;
        String packageName = context.getPackageName();
        for (int i = 0; i < resourceCheck.length(); i++) {

            // Each element must be an object with resourceName and type; a missing key throws
            // JSONException and aborts the run.
            String resourceName = resourceCheck.optJSONObject(i).getString(KEY_RESOURCE_NAME);
            String resourceType = resourceCheck.optJSONObject(i).getString(KEY_TYPE);

            // getIdentifier returns 0 when no resource of that name and type exists in this
            // package.
            int result = context.getResources().getIdentifier(resourceName, resourceType, packageName);
            if (result <= 0) { // result == 0 找不到资源文件
                flag = false;
                errorList.add("Resource缺失：" + resourceName);
            }
        }
        return flag;
    }

    /**
     * HashMap iteration gives ad types in no fixed order. In the pass section, task names are
     * joined with " , " and the last comma is then removed, so type video with tasks A and B gives
     * "video : A , B" followed by a blank line. Failed types get a header line, and each entry,
     * errors included, is followed by a blank line.
     */
    private String formatResponse(Map<String, List<String>> pass, Map<String, List<String>> noPass) {

        StringBuilder formatMsg = new StringBuilder();

        if (!pass.isEmpty()) {

            formatMsg.append("——————通过验证的广告商——————\n");

            for (Map.Entry<String, List<String>> l : pass.entrySet()) {

                formatMsg.append(l.getKey());
                formatMsg.append(" : ");

                for (String c : l.getValue()) {
                    formatMsg.append(c);
                    formatMsg.append(" , ");
                }
                formatMsg.append("\n\n");
                // lastIndexOf finds the comma from the trailing separator just appended, since the
                // blank-line suffix has no comma.
                formatMsg.delete(formatMsg.lastIndexOf(","), formatMsg.lastIndexOf(",") + 1);
            }
        }

        if (!noPass.isEmpty()) {

            formatMsg.append("\n——————未通过验证的广告商—————\n");

            for (Map.Entry<String, List<String>> l : noPass.entrySet()) {

                formatMsg.append("————————");
                formatMsg.append(l.getKey());
                formatMsg.append("————————\n");

                for (String c : l.getValue()) {
                    formatMsg.append(c);
                    formatMsg.append("\n\n");
                }
                formatMsg.append("\n");
            }
        }

        return formatMsg.toString();
    }

    /**
     * 检查文件是否存在
     */
    private boolean isAssetsFileExist(Context context, String path, String fileName) {
        AssetManager am = context.getAssets();
        try {
            // Lists the directory and checks for an exact name match; a read error is printed and
            // the method returns false.
            return Arrays.asList(am.list(path)).contains(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取assets目录的所有文件
     */
    private void getAssetsFile(Context context, String path) {

        // Walks the assets tree depth first, adding every name at each level to mAssetsSet; a
        // plain file lists as empty, which ends the recursion. Root entries are recursed with
        // their bare name, and deeper ones are joined with File.separator.
        if (mAssetsSet == null) {
            return;
        }

        AssetManager am = context.getAssets();
        try {
            String[] files = am.list(path);
            if (files != null && files.length > 0) {
                mAssetsSet.addAll(Arrays.asList(files));

                for (String file : files) {
                    if (path.equals("")) {
                        getAssetsFile(context, file);
                    } else {
                        getAssetsFile(context, path + File.separator + file);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
