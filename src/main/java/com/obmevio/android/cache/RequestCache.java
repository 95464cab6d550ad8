/*
 * Keeps POST requests on disk and resends them one at a time. store writes a request's URL and
 * body as JSON to a .wglog file named by its CacheEntry tag key, and adds that entry to a sorted
 * set. run takes the entry with the smallest key, rebuilds a form POST tagged with that entry and
 * sends it. Each outcome either removes the entry and its file or keeps it for another attempt.
 * Apart from the token resend, which waits for the resent call, each outcome calls scheduleRetry,
 * the only place run is posted, 30 seconds later on the handler's thread.
 */
package com.obmevio.android.cache;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.api.services.SigningInterceptor;
import com.obmevio.android.utility.FileUtils;
import com.obmevio.android.utility.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestCache implements Runnable {
    private static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");
    private static Gson gson = new Gson();
    private File cacheDir;
    // The handler's thread and the network thread both use it
    private SortedSet<CacheEntry> entries = Collections.synchronizedSortedSet(new TreeSet<CacheEntry>());
    /**
     * Created with no Looper argument, so it posts to the thread that built the cache, and run
     * executes there.
     */
    private Handler handler = new Handler();

    /**
     * Rebuilds the set from each .wglog file left in the Request cache folder, so requests stored
     * before a restart are resent; restored entries start at zero attempts.
     */
    public RequestCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "Request");
        if(!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        for(File file : cacheDir.listFiles()) {
            if(file.getName().endsWith(".wglog")) {
                entries.add(new CacheEntry(FileUtils.stripExtension(file.getName())));
            }
        }
    }

    /**
     * Key abc maps to abc.wglog in the cache folder; the constructor strips the same extension off
     * again.
     */
    private File fileFor(String key) {
        return new File(cacheDir, key+".wglog");
    }

    /**
     * Removing first keeps at most one run pending, so repeated calls push the next attempt to 30
     * seconds after the latest call instead of stacking runs.
     */
    public void scheduleRetry() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, 30000L);
    }

    @Override
    public void run() {
        // With no entries nothing is sent and nothing is rescheduled, so the cycle stops until
        // scheduleRetry or run is called again.
        if(!entries.isEmpty()) {
            // The set is sorted by key, so this same entry is retried until it is removed, and
            // later entries wait behind it.
            final CacheEntry entry = entries.first();
            // More than five attempts, a missing file or an unparseable one each drop the entry;
            // removeEntry then schedules the next run.
            if(!entry.canRetry()) {
                removeEntry(entry);
            } else {
                File file = fileFor(entry.getKey());
                if(!file.exists()) {
                    Log.d("WgCache", file.getName()+" is not exist.");
                    removeEntry(entry);
                } else {
                    Log.d("WgCache", "retry="+entry.getRetryCount()+", "+entry.getKey());
                    Request request;
                    try {
                        CachedRequest cachedRequest = gson.fromJson(FileUtils.readFileText(file), CachedRequest.class);
                        RequestBody body = RequestBody.create(FORM_MEDIA_TYPE, cachedRequest.getBody());
                        // The tag lets the callback find the entry again through
                        // response.request().tag(), including on a cloned call.
                        request = new Request.Builder()
                                .url(cachedRequest.getUrl())
                                .post(body)
                                .tag(entry)
                                .build();
                    } catch (Exception e) {
                        // The entry is dropped, not retried, because the same file would fail to
                        // parse again; removeEntry has already scheduled the next run before the
                        // return.
                        Log.d("WgCache", "Parse request failed");
                        removeEntry(entry);
                        return;
                    }

                    okhttp3.Call call = ApiClient.getInstance().getHttpClient().newCall(request);
                    call.enqueue(new Callback() {
                        // set once the request has been resent with a refreshed token
                        private boolean resent;

                        @Override
                        public void onFailure(okhttp3.Call call, IOException e) {
                            // A network failure keeps the entry and its attempt count, and the
                            // same entry is tried again after the delay.
                            Log.e("WgCache", e.getMessage(), e);
                            scheduleRetry();
                        }

                        @Override
                        public void onResponse(okhttp3.Call call, Response response) throws IOException {
                            String jsonData = response.body().string();
                            try {
                                ApiResponse apiResponse = gson.fromJson(jsonData, ApiResponse.class);
                                Object tag = response.request().tag();
                                if(apiResponse.isSuccess()) {
                                    removeEntry(tag);
                                } else {
                                    int errorCode = apiResponse.getErrorCode();
                                    // Code 1006 refreshes the token and resends a clone with the
                                    // same callback, once, without using up a retry. A failed
                                    // refresh, or 1006 again, waits for the next retry.
                                    if(errorCode == 1006 && !resent) {
                                        try {
                                            //refresh token, retry cache
                                            SigningInterceptor.refreshAccessToken();
                                            resent = true;
                                            call.clone().enqueue(this);
                                        } catch (Exception e) {
                                            scheduleRetry();
                                        }
                                    } else if(errorCode == 1357 ||
                                            errorCode == 1363) {
                                        // Codes 1357 and 1363 drop the entry, just as a success
                                        // does.
                                        removeEntry(tag);
                                    } else {
                                        // Any other error code keeps the entry, and its next
                                        // attempt counts toward the limit of five.
                                        scheduleRetry();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // An unparseable or unexpected response also keeps the entry for
                                // another attempt.
                                scheduleRetry();
                            }

                        }
                    });
                }
            }
        }
    }

    /**
     * The request's tag must be a CacheEntry, because any other tag throws an uncaught
     * ClassCastException. The file is written before the entry is added, so a failed write leaves
     * the set unchanged. store never schedules a run itself.
     */
    public void store(Request req) {
        CachedRequest cachedRequest = new CachedRequest.Builder()
                .setUrl(req.url().toString())
                .setBody(StringUtils.bodyToString(req))
                .build();
        try {
            CacheEntry tag = (CacheEntry)req.tag();
            File file = fileFor(tag.getKey());
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(gson.toJson(cachedRequest).getBytes());
            fos.close();
            Log.d("WgCache", "store file="+file.getName());
            // The set compares by key, so storing an existing key again overwrites the file but
            // keeps the old entry and its attempt count.
            entries.add(tag);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts any tag, and a null or non-CacheEntry tag only reschedules. Each call ends by
     * scheduling the next run, which is what moves the queue forward.
     */
    public void removeEntry(Object tag) {
        if(tag != null && tag instanceof CacheEntry) {
            CacheEntry cacheEntry = (CacheEntry)tag;
            File file = fileFor(cacheEntry.getKey());
            if(file.exists()) {
                Log.d("WgCache", "delete file="+file.getName());
                file.delete();
            }
            entries.remove(tag);
        }
        scheduleRetry();
    }

    /**
     * Entries are cleared before their files are deleted, so a run already posted finds nothing
     * and stops.
     */
    public void clear() {
        Log.d("WgCache", "clear.");
        entries.clear();
        for(File file : cacheDir.listFiles()) {
            if(file.getName().endsWith(".wglog")) {
                file.delete();
            }
        }
    }
}
