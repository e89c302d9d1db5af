/*
 * Image helper built around one thread pool, a main-thread Handler, a kilobyte-sized LRU memory
 * cache and a cache folder on external storage. The async loaders run on the pool: they look in
 * memory, then in the cache file, then download through download(), decode with ratio(), put the
 * result in memory and post it to the view. viewNames holds the last name each view asked for, so
 * late results for recycled views are dropped. downloadAndCoverFile and
 * downloadBigFileAndShowProgress instead run on the caller's thread.
 */
package com.galvevia.alarmclock.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galvevia.alarmclock.tools.securityutils.MD5Util;
import com.galvevia.alarmclock.view.MyProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片缓存管理器：线程池、缓存文件夹、图片的下载/缩放/旋转，以及把网络或本地图片异步显示到 ImageView
 * （内存缓存 + 缓存文件夹里的文件，文件名为缓存名）。
 */
public class ImageManager {
    private static final String TAG = "ImageManager";
    /**
     * 缓存文件夹里超过这个时间的图片在 deleteOldFile 时删除
     */
    private static final long OLD_FILE_TIME = 7L * 24 * 60 * 60 * 1000;

    /**
     * Public pool shared by the async loaders and deleteOldFile; its size limits how many decodes
     * and downloads run at once.
     */
    public ExecutorService threadPool;
    private Context context;
    /**
     * Every view, progress and dialog update is posted here, which lets the async methods do their
     * work on pool threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private LruCache<String, Bitmap> memoryCache;
    /**
     * 每个 ImageView 最后一次要显示的缓存名（列表中的 View 会被复用）
     */
    private Map<ImageView, String> viewNames = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageManager(int threadCount, Context context) {
        this.context = context;
        threadPool = Executors.newFixedThreadPool(threadCount);
        // Cache limit in kilobytes: a 256 MB heap gives 32768. sizeOf also returns kilobytes, and
        // its integer division counts a bitmap under 1 KB as 0.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * 缓存根目录：SD卡/android/data/包名/cache
     */
    public File getCacheFolder() {
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "android" + File.separator + "data"
                + File.separator + context.getPackageName() + File.separator + "cache");
        // Checked and created on each call, so callers need no setup step.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public File getCacheFolder(String name) {
        File folder = new File(getCacheFolder(), name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * @return 相机拍照的输出文件（camera 文件夹中的新文件）
     */
    public File getCameraFolder() {
        // The name has one-second resolution, so two calls within the same second return the same
        // file.
        String name = "original" + new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()) + ".jpg";
        return new File(getCacheFolder("camera"), name);
    }

    /**
     * 删除缓存根目录中的旧图片
     */
    public void deleteOldFile() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Lists only the root folder, so subfolders such as camera and their files are
                // never removed here; the week limit is 604,800,000 ms.
                File[] files = getCacheFolder().listFiles();
                if (files == null) return;
                long now = System.currentTimeMillis();
                for (File file : files) {
                    if (file.isFile() && now - file.lastModified() > OLD_FILE_TIME) {
                        file.delete();
                    }
                }
            }
        });
    }

    /**
     * 按比例缩放读取图片，宽高为 0 时不缩放
     *
     * @return 读取失败返回 null
     */
    public Bitmap ratio(String path, int width, int height) {
        if (path == null) return null;
        // A zero or negative size decodes at full resolution, with no sampling or scaling.
        if (width <= 0 || height <= 0) {
            return BitmapFactory.decodeFile(path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Sampling keeps halving while the result still covers the target: 4000x3000 for a
        // 1000x1000 target stops at 2 (2000x1500), since the next step, 1000x750, would be too
        // short.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        // The smaller ratio keeps the aspect ratio inside the box and only ever shrinks: 2000x1500
        // scales by 0.5 to 1000x750.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale < 1) {
            // Math.max keeps each side at least 1 pixel for createScaledBitmap.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            // The sampled bitmap is recycled only when a different bitmap came back.
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * @return 图片 EXIF 中记录的旋转角度
     */
    public int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Only the three plain rotations map to degrees; flips, transposes and a missing tag
            // fall through to 0, as does an IOException.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            Log.e(TAG, "readPictureDegree " + path, e);
        }
        return 0;
    }

    public Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Returns a new bitmap and does not recycle the original, so the caller owns both.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 从内存缓存或缓存文件读取图片（同步）
     *
     * @return 没有缓存返回 null
     */
    public Bitmap loadBitmap(String cacheName, int width, int height) {
        // Decodes from disk on the caller's thread. The memory key is the name alone, so once a
        // bitmap is cached, later calls get it whatever width and height they pass.
        if (cacheName == null || cacheName.length() == 0) return null;
        Bitmap bitmap = memoryCache.get(cacheName);
        if (bitmap == null) {
            File file = new File(getCacheFolder(), cacheName);
            if (file.exists()) {
                bitmap = ratio(file.getPath(), width, height);
                if (bitmap != null) memoryCache.put(cacheName, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * 异步显示图片：先找内存缓存和缓存文件（以 cacheName 为名），没有就下载 url（或读取本地路径）。
     * 宽高为 0 时不缩放。可在任何线程调用。
     */
    public void loadBigBitmap(String cacheName, final ImageView imageView, final String url, final int width, final int height) {
        // Without a cache name, the MD5 of the url is used, so the same url always maps to the
        // same cache file.
        if (cacheName == null && url != null) cacheName = MD5Util.MD5(url);
        if (cacheName == null || imageView == null) return;
        final String name = cacheName;
        // Recorded before any lookup, so an older request still pending for this view is ignored
        // when it finishes.
        viewNames.put(imageView, name);
        Bitmap cached = memoryCache.get(name);
        if (cached != null) {
            // Even a memory hit goes through show's post, which is what lets this method be called
            // from any thread.
            show(imageView, name, cached);
            return;
        }
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = loadBitmap(name, width, height);
                if (bitmap == null && url != null && url.length() > 0) {
                    // A local path is decoded in place and only memory-cached under name; it is
                    // not copied into the cache folder.
                    if (isLocal(url)) {
                        bitmap = ratio(url, width, height);
                    } else if (download(url, new File(getCacheFolder(), name), null) != null) {
                        bitmap = ratio(new File(getCacheFolder(), name).getPath(), width, height);
                    }
                    if (bitmap != null) memoryCache.put(name, bitmap);
                }
                // On a total miss or a failed decode, the view keeps whatever it showed before.
                if (bitmap != null) show(imageView, name, bitmap);
            }
        });
    }

    /**
     * 显示大图并用 progress 显示下载进度，完成后隐藏 progress
     */
    public void loadImageSchedule(final String url, final ImageView imageView, final MyProgress progress) {
        if (url == null) return;
        // The memory cache is skipped here; only the cache file named by the url's MD5 is reused.
        final String name = MD5Util.MD5(url);
        viewNames.put(imageView, name);
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                String path;
                if (isLocal(url)) {
                    path = url;
                } else {
                    File file = new File(getCacheFolder(), name);
                    path = file.exists() ? file.getPath() : download(url, file, new ProgressListener() {
                        @Override
                        public void onProgress(final int percent) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setProgress(percent);
                                }
                            });
                        }
                    });
                }
                // A width and height of 0 mean the full-size image is decoded.
                final Bitmap bitmap = path == null ? null : ratio(path, 0, 0);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress view is hidden whatever the outcome, including a failed
                        // download.
                        progress.setVisibility(View.GONE);
                        if (bitmap != null && name.equals(viewNames.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * 下载文件到 folder/fileName，已有的文件被覆盖（同步）
     *
     * @return 文件路径，失败返回 null
     */
    public String downloadAndCoverFile(File folder, String url, String fileName) {
        // Runs on the caller's thread, and Android refuses network access on the main thread, so
        // call this from a worker.
        if (url == null || url.length() == 0 || fileName == null) return null;
        return download(url, new File(folder, fileName), null);
    }

    /**
     * 下载文件到 folder/fileName（同步），进度显示在 progressBar 和 dialog 上
     *
     * @return 文件，失败返回 null
     */
    public File downloadBigFileAndShowProgress(File folder, String url, String fileName,
                                               final ProgressBar progressBar, final ProgressDialog dialog) {
        if (url == null || url.length() == 0 || fileName == null) return null;
        String path = download(url, new File(folder, fileName), new ProgressListener() {
            @Override
            public void onProgress(final int percent) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) progressBar.setProgress(percent);
                        if (dialog != null) dialog.setMessage("正在下载 " + percent + "%");
                    }
                });
            }
        });
        return path == null ? null : new File(path);
    }

    private interface ProgressListener {
        void onProgress(int percent);
    }

    private boolean isLocal(String url) {
        return !url.startsWith("http://") && !url.startsWith("https://");
    }

    private void show(final ImageView imageView, final String name, final Bitmap bitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 只显示这个 View 最后要求的图片
                if (name.equals(viewNames.get(imageView))) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * 下载到 file（先写临时文件，完成后改名）。临时文件按线程区分，同一文件在两个线程同时下载时互不覆盖
     *
     * @return 文件路径，失败返回 null
     */
    private String download(String url, File file, ProgressListener listener) {
        // Thread 17 writing x.jpg uses x.jpg.17.tmp, so the final file only appears once it is
        // complete.
        File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Any status other than 200 returns null without writing a file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "download " + url + " status:" + connection.getResponseCode());
                return null;
            }
            // An unknown length comes back as -1, and then no progress is reported.
            int length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long total = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                if (listener != null && length > 0) {
                    // total is a long, so total * 100 cannot overflow on large files; 2,500,000 of
                    // 10,000,000 bytes gives 25. Each percent value reaches the listener at most
                    // once, so there are at most 101 calls.
                    int percent = (int) (total * 100 / length);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(percent);
                    }
                }
            }
            out.close();
            in.close();
            // File.renameTo may fail on some platforms when the target exists, so the old file is
            // deleted first.
            if (file.exists()) file.delete();
            if (!temp.renameTo(file)) return null;
            return file.getPath();
        } catch (Exception e) {
            Log.e(TAG, "download " + url, e);
            // Any failure deletes this thread's temp file and returns null.
            temp.delete();
            return null;
        } finally {
            // Disconnects in every outcome, including the early non-200 return.
            if (connection != null) connection.disconnect();
        }
    }
}
