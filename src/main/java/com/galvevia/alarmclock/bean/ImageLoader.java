/*
 * Shows local image files in ImageViews through one shared loader. loadImage answers from an LRU
 * memory cache when it can; otherwise it measures the view and queues a decode task. addTask pairs
 * each queued task with one pool run, which takes a task from the front or the back of the queue
 * according to mType. The decode runs in two passes to pick a power-of-two sample size, and the
 * result is posted to the main thread and shown only if the view's tag still names that path.
 */
package com.galvevia.alarmclock.bean;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads local image files into ImageViews: decoded on a thread pool, sampled down to the view's
 * size and kept in a memory cache. One instance serves the whole app.
 */
public class ImageLoader {

    public enum Type {
        FIFO, LIFO
    }

    /**
     * Singleton: the threadCount and type passed to the first getInstance call fix the pool and
     * the queue order, and later arguments are ignored.
     */
    private static ImageLoader mInstance;

    private LruCache<String, Bitmap> mLruCache;
    private ExecutorService mThreadPool;
    private Type mType;
    /** Waiting tasks. FIFO takes the oldest, LIFO the newest (the rows just scrolled to). */
    private final LinkedList<Runnable> mTaskQueue = new LinkedList<>();
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(int threadCount, Type type) {
        // Cache limit in bytes, one eighth of the heap limit: a 256 MB heap gives 32 MB. sizeOf
        // also counts bytes, so the units match.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        mLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
        mThreadPool = Executors.newFixedThreadPool(threadCount);
        mType = type;
    }

    public static ImageLoader getInstance() {
        return getInstance(3, Type.LIFO);
    }

    public static synchronized ImageLoader getInstance(int threadCount, Type type) {
        if (mInstance == null) {
            mInstance = new ImageLoader(threadCount, type);
        }
        return mInstance;
    }

    public void loadImage(final String path, final ImageView imageView) {
        // The tag marks the path the view wants now, so a recycled view ignores older results.
        imageView.setTag(path);
        // A hit is set directly on the view, so loadImage has to be called on the main thread.
        Bitmap bm = mLruCache.get(path);
        if (bm != null) {
            imageView.setImageBitmap(bm);
            return;
        }
        final int[] size = getImageViewSize(imageView);
        addTask(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeSampledBitmap(path, size[0], size[1]);
                if (bitmap == null) {
                    return;
                }
                // Cached before posting, so a later request for the same path hits memory even if
                // this view has moved on to another path.
                mLruCache.put(path, bitmap);
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Each added task comes with exactly one pool run that polls one task, so that run may execute
     * a different task than the one just added; the null check covers an empty poll.
     */
    private void addTask(Runnable task) {
        synchronized (mTaskQueue) {
            mTaskQueue.add(task);
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Runnable next;
                synchronized (mTaskQueue) {
                    next = mType == Type.FIFO ? mTaskQueue.pollFirst() : mTaskQueue.pollLast();
                }
                if (next != null) {
                    next.run();
                }
            }
        });
    }

    private int[] getImageViewSize(ImageView imageView) {
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // A view not yet laid out reports 0, and MATCH_PARENT and WRAP_CONTENT are negative, so
        // such views fall through to the screen size.
        if (width <= 0 && lp != null) {
            width = lp.width;
        }
        if (height <= 0 && lp != null) {
            height = lp.height;
        }
        if (width <= 0) {
            width = screenWidth;
        }
        if (height <= 0) {
            height = screenHeight;
        }
        return new int[]{width, height};
    }

    private Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Doubles the sample size while the halved image still covers the request: 2000x1500
        // requested at 400x300 gives 4 and a 500x375 decode.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
