package ir.torratro.iranweather.image;

import android.graphics.Bitmap;

import java.util.Calendar;
import java.util.Vector;

/*
    two size-limited caches, configured by the constructor
    * TEXT - stores text entries, counted by length
    * BITMAP - stores bitmaps, counted by their byte size

    when a cache grows past its limit, the oldest entries at the
    front of the line are dropped. a bitmap that is read again is
    moved to the end of the line so it is dropped last.
    */
public class BitmapCache {
    private Vector<CacheEntry> textEntries = new Vector<CacheEntry>();
    private Vector<CacheEntry> bitmapEntries = new Vector<CacheEntry>();
    private int textBytes = 0;
    private int bitmapBytes = 0;
    private final Object lock = new Object();
    private long maxTextBytes;
    private long maxBitmapBytes;

    public BitmapCache(long maxTextBytes, long maxBitmapBytes) {
        this.maxTextBytes = maxTextBytes;
        this.maxBitmapBytes = maxBitmapBytes;
    }

    /*
        collect data size for future memory accounting
     */
    private long bitmapSize(Bitmap bmp) {
        // bytes per row times rows; e.g. a 100x50 ARGB_8888 bitmap has 400-byte rows, so 400 * 50
        // = 20000 bytes.
        return bmp.getRowBytes() * bmp.getHeight();
    }

    public Bitmap getBitmap(String url, int maxAgeSeconds) {
        synchronized (lock) {
            try {
                for (int i = 0; i < bitmapEntries.size(); i++) {
                    CacheEntry entryData = bitmapEntries.elementAt(i);

                    if (entryData.key.equals(url)) {
                        // check if this element is accessible to use
                        boolean valid = true;
                        long now = Calendar.getInstance().getTimeInMillis();
                        long diff = now - entryData.timestamp.getTimeInMillis();
                        // an entry exactly maxAgeSeconds old already counts as expired; expired
                        // entries stay in the list until trimmed.
                        if (diff >= maxAgeSeconds * 1000) {
                            valid = false;
                        }

                        if (valid) {
                            // moving the hit to the end makes it the last one trimToLimit drops.
                            bitmapEntries.remove(i);
                            bitmapEntries.add(entryData);
                            return entryData.bitmap;
                        }
                    }
                }
            } catch (Throwable err) {
                ErrorLog.log("getDataBitmap", err);
            }
            return null;
        }
    }

    /*
        trims both caches to their normal limits
     */
    public void trim() {
        this.trimToLimit(false);
    }

    /*
     * adds a bitmap, replacing any entry with the same key,
     * then trims the cache
     */
    public void putBitmap(String url, Bitmap bitmap) {
        synchronized (lock) {
            try {
                for (int i = 0; i < bitmapEntries.size(); i++) {
                    CacheEntry entryData = bitmapEntries.elementAt(i);

                    if (entryData.key.equals(url)) {
                        // the count must be reduced before the entry goes, or bitmapBytes would
                        // keep growing with every replaced key.
                        bitmapBytes -= bitmapSize(entryData.bitmap);
                        // after remove(i) the next entry shifts into slot i and is skipped by i++,
                        // so only one duplicate per pass is reliably cleared.
                        bitmapEntries.remove(i);
                    }
                }

                CacheEntry data = new CacheEntry(url, null, bitmap);
                bitmapEntries.add(data);
                bitmapBytes += bitmapSize(bitmap);
            } catch (Throwable err) {
                ErrorLog.log("putDataImage", err);
            }
        }

        // trimming runs outside the lock; trimToLimit takes the lock again by itself.
        this.trim();
    }

    /**
     * doTight cuts both limits to a third, e.g. a 30000000 byte bitmap limit becomes 10000000.
     */
    public void trimToLimit(boolean doTight) {
        synchronized (lock) {
            int limitDivisor = 1;
            if (doTight) {
                limitDivisor = 3;
            }

            try {
                // control text cache size
                CacheEntry dataEntry;
                // oldest entries sit at index 0, so the loop drops from the front until the size
                // fits or the list is empty.
                while (textBytes > maxTextBytes / limitDivisor) {
                    if (textEntries.size() > 0) {
                        CacheEntry stringEntry = textEntries.elementAt(0);
                        textBytes -= stringEntry.text.length();
                        textEntries.remove(0);
                    } else {
                        // the list is empty but the count is still above the limit, so stop rather
                        // than spin forever.
                        break; // exit loop
                    }
                }

                while (bitmapBytes > maxBitmapBytes / limitDivisor) {
                    if (bitmapEntries.size() > 0) {
                        dataEntry = bitmapEntries.elementAt(0);
                        bitmapBytes -= bitmapSize(dataEntry.bitmap);
                        bitmapEntries.remove(0);
                    } else {
                        break; // exit loop
                    }
                }

            } catch (Throwable err) {
                ErrorLog.log("checkMemory", err);
            }
        }
    }

    /*
        stores any amount of data either string or bitmap, once stored
        we capture timestamp and can determine later from the current
        timestamp whether the data is valid with maximum age in seconds
     */
    class CacheEntry {
        public String key;
        public Bitmap bitmap;
        public String text;
        /**
         * the time is taken when the entry is built, so a replaced bitmap starts a fresh age.
         */
        public Calendar timestamp = Calendar.getInstance();

        public CacheEntry(String key, String text, Bitmap bitmap) {
            this.key = key;
            this.bitmap = bitmap;
            this.text = text;
        }
    }

}
