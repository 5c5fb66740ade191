/*
 * Samples the call stack of one watched thread at a fixed interval and keeps the samples in a
 * static map keyed by the capture time in milliseconds. That map is shared by every instance of
 * the class. The two getters read it back for a time window: one as trace-style text blocks, the
 * other as plain frame lists.
 */
package com.yy.sdk.crashreport.anr;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

class StackSampler extends AbstractSampler {
    
    private final String TAG = "StackSampler";
    
    public static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    
    public static final  String SEPARATOR = "\n";
    
    private static final int DEFAULT_MAX_ENTRY_COUNT = 200;
    
    /**
     * Keys are capture times in milliseconds, so two samples taken in the same millisecond keep
     * only the later one.
     */
    private static final ConcurrentHashMap<Long, StackTraceElement[]> sStackMap = new ConcurrentHashMap<Long, StackTraceElement[]>(DEFAULT_MAX_ENTRY_COUNT);

    private int mMaxEntryCount = DEFAULT_MAX_ENTRY_COUNT;

    private Thread mWatchedThread;

    /**
     * The sample interval goes to the base class, which decides when doSample runs.
     */
    StackSampler(Thread thread, long sampleInterval) {
        super(sampleInterval);
        mWatchedThread = thread;
    }
    
    /**
     * Builds one text block per sample whose time lies strictly between startTime and endTime.
     * Each block has a header with the pid and formatted time, then one "at" line per frame, then
     * an end marker. Blocks follow the map's key iteration order, not time order.
     */
    public ArrayList<String> getThreadStackEntries(long startTime, long endTime) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            final StringBuilder stringEntryBuilder = new StringBuilder();
            final StringBuilder stringSampleBuilder = new StringBuilder();
            int pid = android.os.Process.myPid();
            for (long entryTime : ((AbstractMap<Long, StackTraceElement[]>) sStackMap).keySet()) {
                if (startTime < entryTime && entryTime < endTime) {
                    StackTraceElement[] stackTraceElements = sStackMap.get(entryTime);
                    // Null is possible if another thread removed the entry after the key was read.
                    if (stackTraceElements != null) {
                        // Both builders are reused for every entry, so they are cleared first to
                        // avoid carrying over text from the previous sample.
                        stringEntryBuilder.delete(0, stringEntryBuilder.length());
                        stringSampleBuilder.delete(0, stringSampleBuilder.length());
                        for (StackTraceElement stackTraceElement : stackTraceElements) {
                            stringSampleBuilder.append("at ").append(stackTraceElement.toString()).append(SEPARATOR);
                        }
    
                        stringEntryBuilder.append("----- pid " + pid+" " + TIME_FORMATTER.format(entryTime)).append(SEPARATOR)
                            .append("Cmd line: com.duowan.mobile").append(SEPARATOR)
                            .append(" tid=1 ").append(SEPARATOR)
                           .append(" sysTid="+pid+" ").append(SEPARATOR)
                            .append(stringSampleBuilder.toString())
                            .append(SEPARATOR)
                        .append("----- end " + pid).append(SEPARATOR);
                        result.add(stringEntryBuilder.toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }
    /**
     * Like getThreadStackEntries, but returns only the "at" frame lines for each sample in the
     * window, with no header or end marker.
     */
    public ArrayList<String> getOriStackEntries(long startTime, long endTime) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            final StringBuilder stringSampleBuilder = new StringBuilder();
            for (long entryTime : ((AbstractMap<Long, StackTraceElement[]>) sStackMap).keySet()) {
                if (startTime < entryTime && entryTime < endTime) {
                    StackTraceElement[] stackTraceElements = sStackMap.get(entryTime);
                    stringSampleBuilder.delete(0, stringSampleBuilder.length());
                    if (stackTraceElements != null) {
                        for (StackTraceElement stackTraceElement : stackTraceElements) {
                            stringSampleBuilder.append("at ").append(stackTraceElement.toString()).append(SEPARATOR);
                        }
                        result.add(stringSampleBuilder.toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    @Override
    protected void doSample() {
        try {
            // Once the map is full, drop half of its entries before adding a new sample.
            if (sStackMap.size() >= mMaxEntryCount && mMaxEntryCount > 0) {
                int removeCount = mMaxEntryCount/2;
                Iterator<Long> keys = ((AbstractMap<Long, StackTraceElement[]>) sStackMap).keySet().iterator();
                while (removeCount-- > 0){
                    sStackMap.remove(keys.next());
                }
            }

            // Captures the watched thread's stack at this moment.
            sStackMap.put(System.currentTimeMillis(), mWatchedThread.getStackTrace());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
