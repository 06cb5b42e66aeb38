/*
 * Fetches named content lists from Airtable or a local cache, one request at a time. Requests join
 * a first-in, first-out queue; process() takes the head and, when it is forced or its cache entry
 * expired, runs GetAsyncTask to download pages, following each response's offset to the last page,
 * otherwise it loads the cached page list. Either way the callback gets the raw page strings, the
 * busy flag clears and the next request starts. parseList and parseMap turn pages into objects and
 * save them to the cache on success. init() must run before any request.
 */
package com.braririo.lib.action.util.content;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.braririo.utils.Debug;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ContentSyncManager {
    private static final String TAG = "ContentSyncManager";

    private Context mContext;
    private ContentSaver mContentSaver;
    private Vector<ContentParam> mParamVector;
    private Gson mGson;
    /**
     * True from the moment a request leaves the queue until its callback has run; while set,
     * process() returns at once, so at most one request is in flight.
     */
    private volatile boolean mIsProcessing = false;

    // The system property braririo.content.probe names another host to probe (a run on this machine).
    private final String TEST_DOMAIN_NAME = System.getProperty("braririo.content.probe", "airtable.com");
    private final String HEADER_NAME = "Authorization";
    /**
     * For an AIRTABLE source the request carries the header Authorization: Bearer <apiKey>, for
     * example Bearer abc for apiKey abc.
     */
    private final String HEADER_VALUE = "Bearer ";

    // singleton pattern
    private static final ContentSyncManager ourInstance = new ContentSyncManager();
    public static ContentSyncManager getInstance() {
        return ourInstance;
    }
    private ContentSyncManager() {
    }

    /**
     * Calling init again replaces the queue with an empty one, dropping any queued requests, and
     * swaps in the new context and saver; returns this for chaining.
     */
    public ContentSyncManager init(Context context, ContentSaver appliedSaver) {
        mContext = context;
        mContentSaver = appliedSaver;
        mParamVector = new Vector<>();
        mGson = new Gson();
        return this;
    }


    public synchronized void request(ContentParam param){
        Debug.logD(TAG, "request.param.name = " + param.name);
        mParamVector.add(param);
        // The request starts now only if no other is in flight; otherwise it waits until the
        // current one finishes and process() runs again.
        process();
    }

    public synchronized void request(Collection<ContentParam> paramCollection){
        for (ContentParam param : paramCollection) {
            Debug.logD(TAG, "request.param.name = " + param.name);
            mParamVector.add(param);
        }

        // All params are queued before a single process() call, so they are served in the
        // collection's iteration order.
        process();
    }


    public int deleteAllCatch(){
        return mContentSaver.deleteAll();
    }

    private void process(){
        if (mParamVector.isEmpty()) {
            Debug.logD(TAG, "process.mParamVector.isEmpty()");
            return;
        }

        if (mIsProcessing) {
            Debug.logD(TAG, "process.mIsProcessing: return");
            return;
        }

        mIsProcessing = true;

        final ContentParam param = mParamVector.remove(0);

        // check expired
        if (param.isForceSync || mContentSaver.isExpired(param.name)) {
            Debug.logD(TAG, "process " + param.name + ": Get from internet");
            // Forced or expired requests go to the network; the task's onPostExecute clears
            // mIsProcessing and continues the queue.
            GetAsyncTask task = new GetAsyncTask(param);
            task.execute();
        } else {
            Debug.logD(TAG, "process" + param.name + ": Get from local");
            String jsonString = mContentSaver.load(param.name);
            // A missing cache entry leaves jsonList as it was, which for a new param is the empty
            // list from its constructor.
            if (jsonString != null){
                Type stringListType = new TypeToken<ArrayList<String>>() {}.getType();
                Gson tempGson = new Gson();
                param.jsonList = tempGson.fromJson(jsonString, stringListType);
            }

            if (param.contentSyncCallback != null) {
                Debug.logD(TAG, "onPostExecute.onSync: " + param.jsonList);
                // The error flag is true when no pages are available, whether the list is null or
                // empty.
                param.contentSyncCallback.onSync((param.jsonList==null||param.jsonList.isEmpty()), param, param.jsonList);
            }

            mIsProcessing = false;
            // Local loads finish synchronously, so consecutive cached requests are served by this
            // recursion within one call, until the queue empties or a network request starts.
            process();
        }

    }

    /**
     * Each string in jsonList is one page, a JSON object whose records array holds items with a
     * fields object; each fields object becomes one tClass instance, so pages of 3 and 2 records
     * give a list of 5.
     */
    public <T> List<T> parseList(ContentParam param, List<String> jsonList, Class<T> tClass){
        if(param == null || jsonList==null || tClass==null){
            Debug.logD(TAG, "parseList.null, return null");
            return null;
        }

        ArrayList<T> contentList = new ArrayList<>();
        Gson tempGson = new Gson();
        JsonParser jsonParser = new JsonParser();
        boolean isOk = true;

        for(String jsonString : jsonList){
            // A page that is not a JSON object, or lacks records, throws out of this method
            // instead of yielding null.
            JsonObject jsonObj = jsonParser.parse(jsonString).getAsJsonObject();
            JsonArray jsonArray = jsonObj.getAsJsonArray("records");
            for (JsonElement je : jsonArray) {
                try {
                    JsonObject jsonItem = je.getAsJsonObject();
                    JsonObject jsonContent = jsonItem.getAsJsonObject("fields");
                    // parsing json string to object

                    T content = tempGson.fromJson(jsonContent, tClass);
                    contentList.add(content);

                } catch (Exception e) {
                    Debug.logD(TAG, "parseList.Exception = " + e.toString());
                    isOk = false;
                }

                if (isOk == false) {
                    // The first record that fails to convert ends parsing with null, and nothing
                    // is saved.
                    return null;
                }
            }
        }

        if (isOk) saveContent(param.name, jsonList);

        return contentList;
    }


    /**
     * Same page layout as parseList, but each instance is keyed by its record id; a repeated id
     * keeps the later record.
     */
    public <T> Map<String, T> parseMap(ContentParam param, List<String> jsonList, Class<T> tClass){
        if(param == null || jsonList==null || tClass==null){
            Debug.logD(TAG, "parseMap.null, return null");
            return null;
        }

        Map<String,T> contentMap = new HashMap<>();
        Gson tempGson = new Gson();
        JsonParser jsonParser = new JsonParser();

        boolean isOk = true;

        for(String jsonString : jsonList){
            JsonObject jsonObj = jsonParser.parse(jsonString).getAsJsonObject();
            JsonArray jsonArray = jsonObj.getAsJsonArray("records");
            for (JsonElement je : jsonArray) {
                try {
                    JsonObject jsonItem = je.getAsJsonObject();

                    // A record without id makes get return null, so the call throws inside the try
                    // and the whole result becomes null.
                    String key = jsonItem.get("id").getAsString();

                    JsonObject jsonContent = jsonItem.getAsJsonObject("fields");
                    // parsing json string to object
                    T content = tempGson.fromJson(jsonContent, tClass);

                    contentMap.put(key, content);
                } catch (Exception e) {
                    Debug.logD(TAG, "parseMap.Exception = " + e.toString());
                    isOk = false;
                }

                if (isOk == false) {
                    return null;
                }
            }
        }

        if (isOk) saveContent(param.name, jsonList);

        return contentMap;
    }

    private void saveContent(String name, List<String> jsonList){
        Debug.logD(TAG, "saveContent");
        // The pages are stored as one JSON array of strings, the shape that process() and
        // onPostExecute read back with an ArrayList<String> type token.
        mContentSaver.save(name,mGson.toJson(jsonList));
    }

    /**
     * check network connection
     */
    private boolean isNetworkConnected(Context context) {
        // Only asks whether an active network exists; reachability is tested separately by
        // isInternetAvailable.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = cm.getActiveNetworkInfo() != null;
        Debug.logD(TAG, "isNetworkConnected: " + isConnected);
        return isConnected;
    }


    /**
     * check internet connection
     */
    private boolean isInternetAvailable() {
        try {
            // DNS lookup of the host name; an exception on failure to resolve gives false.
            boolean isAvailable = !InetAddress.getByName(TEST_DOMAIN_NAME).getHostAddress().isEmpty();
            Debug.logD(TAG, "isInternetAvailable: " + isAvailable);
            return isAvailable;
        } catch (Exception e) {
            Debug.logD(TAG, "isInternetAvailable: false");
            return false;
        }
    }

    /**
     * Fetches one page for one request; a page with an offset makes onPostExecute start a fresh
     * task on the same param for the next page, so pages arrive in order one at a time.
     */
    private class GetAsyncTask extends AsyncTask {
        private ContentParam mParam;
        private boolean mIsError = false;
        private boolean mIsContinue = false;
        private String mJsonString = null;

        public GetAsyncTask(ContentParam param){

            mParam = param;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Debug.logD(TAG, "doInBackground: " + mParam.name);
            // Missing url or key, no context, or no connectivity marks an error before any request
            // is sent, and onPostExecute falls back to the cache.
            if (mParam.url == null || mParam.apiKey == null || mContext == null ||
                    !isNetworkConnected(mContext) || !isInternetAvailable() ){
                Debug.logD(TAG, "doInBackground.error: network");
                mIsError = true;
                return null;
            }

            try {
                final HttpParams httpParams = new BasicHttpParams();
                // Connecting may take up to 3000 ms and each wait for data up to 5000 ms;
                // exceeding either raises an IOException caught below.
                HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                HttpConnectionParams.setSoTimeout(httpParams, 5000);
                final HttpClient client = new DefaultHttpClient(httpParams);

                HttpGet httpGet = null;
                if (mParam.offset != null) {
                    // The offset from the previous page goes in the query, for example url
                    // .../table with offset abc becomes .../table?offset=abc.
                    httpGet = new HttpGet(mParam.url + "?offset=" + mParam.offset);
                }else{
                    httpGet = new HttpGet(mParam.url);
                }

                // Common setting
                switch (mParam.source) {
                    case AIRTABLE:
                        httpGet.setHeader(HEADER_NAME,HEADER_VALUE + mParam.apiKey);
                        break;
                    default:
                        break;
                }



                // The HTTP status is not inspected; the body is judged below by its JSON content
                // alone.
                final HttpResponse response = client.execute(httpGet);
                final HttpEntity resEntity = response.getEntity();

                try {
                    mJsonString = EntityUtils.toString(resEntity);
                } catch (IOException e) {
                    e.printStackTrace();
                    mIsError = true;
                    Debug.logD(TAG, "doInBackground.error: IOException");
                }
                client.getConnectionManager().shutdown();
            } catch (IOException e) {
                e.printStackTrace();
                mIsError = true;
                Debug.logD(TAG, "doInBackground.error: IOException");
            }

            // check parsing
            if (mJsonString == null){
                mIsError = true;
                Debug.logD(TAG, "doInBackground.error: mJsonString = null");
            }else{
                JsonObject jsonObject = null;
                JsonParser jsonParser = new JsonParser();
                // A body that is not a JSON object counts as an error, like a failed request.
                try {
                    jsonObject = jsonParser.parse(mJsonString).getAsJsonObject();
                } catch (JsonParseException | IllegalStateException e) {
                    mIsError = true;
                }

                // A body with an error member counts as failed even when it parses.
                if (jsonObject == null || jsonObject.has("error")){
                    mIsError = true;
                    Debug.logD(TAG, "doInBackground.error: json return error");
                }

                if (jsonObject != null && jsonObject.has("offset")){
                    mIsContinue = true;
                    // Stored on the shared param so the next task asks for the following page;
                    // cleared on the last page so a later request starts from page one.
                    mParam.offset = jsonObject.get("offset").getAsString();
                    Debug.logD(TAG, "mParam.offset = " + mParam.offset);
                }else{
                    mParam.offset = null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            Debug.logD(TAG, "onPostExecute.mParam.name = " + mParam.name);
            super.onPostExecute(o);

            if (mIsError == false){
                mParam.jsonList.add(mJsonString);
            }else{
                mIsContinue = false;
                // Any failure discards pages fetched so far and replaces them with the whole
                // cached list, or leaves the list empty when nothing is cached; for example, if
                // page 3 of 3 fails after pages 1 and 2 arrived, the callback sees only cached
                // data.
                mParam.jsonList.clear();
                // load from local
                String jsonString = mContentSaver.load(mParam.name);
                if (jsonString != null){
                    Type stringListType = new TypeToken<ArrayList<String>>() {}.getType();
                    Gson tempGson = new Gson();
                    mParam.jsonList = tempGson.fromJson(jsonString, stringListType);
                }
            }

            // Only the last page, or an error, ends the request: the callback runs, the busy flag
            // clears and the next queued request begins.
            if (mIsContinue == false) {
                if (mParam.contentSyncCallback != null) {
                    Debug.logD(TAG, "onPostExecute.onSync: " + mParam.jsonList);
                    mParam.contentSyncCallback.onSync((mParam.jsonList==null||mParam.jsonList.isEmpty()), mParam, mParam.jsonList);
                }
                mIsProcessing = false;
                process();
            } else {
                GetAsyncTask task = new GetAsyncTask(mParam);
                task.execute();
            }
        }

    }
}
