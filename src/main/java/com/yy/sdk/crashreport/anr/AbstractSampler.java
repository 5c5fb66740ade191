package com.yy.sdk.crashreport.anr;

/**
 * Calls {@link #doSample()} every sample interval on a background thread, from {@link #start()}
 * until {@link #stop()}. The thread sleeps between samples rather than posting to a Handler, so
 * the interval follows real time on a device and under Robolectric alike.
 */
abstract class AbstractSampler {

    private final long mSampleInterval;

    private Thread mSampleThread;

    AbstractSampler(long sampleInterval) {
        mSampleInterval = sampleInterval;
    }

    public synchronized void start() {
        if (mSampleThread != null) {
            return;
        }
        mSampleThread = new Thread("AnrStackSampler") {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        doSample();
                        Thread.sleep(mSampleInterval);
                    }
                } catch (InterruptedException e) {
                    // stop() was called while sleeping.
                }
            }
        };
        mSampleThread.start();
    }

    public synchronized void stop() {
        if (mSampleThread != null) {
            mSampleThread.interrupt();
            mSampleThread = null;
        }
    }

    protected abstract void doSample();
}
