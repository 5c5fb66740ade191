/*
 * These tests check a sampler that watches a thread parked in a long sleep. Samples are taken
 * either by the sampler's own thread or by calling doSample directly, then read back by time
 * window. The checks cover the stack the samples show, the two output formats, exclusive window
 * bounds and trimming once 200 samples are stored.
 */
package com.yy.sdk.crashreport.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sample map is shared, so each test reads only the window it sampled in. */
@RunWith(RobolectricTestRunner.class)
public class StackSamplerTest {

    /**
     * The long sleep keeps the watched thread in one known frame for the whole test. The interrupt
     * in stopAll ends it.
     */
    private final Thread mWatched = new Thread(() -> {
        try {
            Thread.sleep(60000);
        } catch (InterruptedException e) {
            // The test is over.
        }
    });

    private final StackSampler mSampler = new StackSampler(mWatched, 20);

    @Before
    public void startWatched() throws InterruptedException {
        mWatched.start();
        // Until the thread is inside sleep, a sample could show start-up frames instead of
        // Thread.sleep.
        while (mWatched.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
    }

    @After
    public void stopAll() {
        mSampler.stop();
        mWatched.interrupt();
    }

    /**
     * Finding doSample would mean the sample caught the sampling thread's own stack instead of the
     * watched one.
     */
    private static void assertWatchedStack(String sample) {
        assertTrue(sample, sample.contains("java.lang.Thread.sleep("));
        assertFalse(sample, sample.contains("doSample"));
    }

    @Test
    public void startSamplesTheWatchedThreadUntilStop() throws InterruptedException {
        long begin = System.currentTimeMillis() - 1;
        mSampler.start();
        Thread.sleep(300);
        mSampler.stop();
        long stopped = System.currentTimeMillis();
        ArrayList<String> samples = mSampler.getOriStackEntries(begin, stopped + 1);
        // At a 20 ms interval over 300 ms, many samples are expected, and more than one shows
        // sampling repeats.
        assertTrue(samples.toString(), samples.size() > 1);
        for (String sample : samples) {
            assertWatchedStack(sample);
        }
        Thread.sleep(200);
        // The 50 ms margin allows for a sample already in progress at stop. Nothing later may
        // appear, so the thread has ended.
        assertEquals(0, mSampler.getOriStackEntries(stopped + 50, Long.MAX_VALUE).size());
    }

    @Test
    public void threadStackEntriesAreTraceBlocks() {
        long begin = System.currentTimeMillis() - 1;
        mSampler.doSample();
        ArrayList<String> blocks = mSampler.getThreadStackEntries(begin, Long.MAX_VALUE);
        assertEquals(1, blocks.size());
        int pid = Process.myPid();
        assertTrue(blocks.get(0), blocks.get(0).startsWith("----- pid " + pid + " "));
        assertTrue(blocks.get(0), blocks.get(0).endsWith("\n----- end " + pid + "\n"));
        assertWatchedStack(blocks.get(0));
    }

    @Test
    public void oriStackEntriesAreFrameLinesOnly() {
        long begin = System.currentTimeMillis() - 1;
        mSampler.doSample();
        ArrayList<String> frames = mSampler.getOriStackEntries(begin, Long.MAX_VALUE);
        assertEquals(1, frames.size());
        assertTrue(frames.get(0), frames.get(0).startsWith("at "));
        assertWatchedStack(frames.get(0));
    }

    @Test
    public void windowExcludesSamplesOnItsBounds() {
        long time = System.currentTimeMillis();
        mSampler.doSample();
        // The stamp is not known, so time moves up one millisecond at a time until the window
        // holds only that stamp. Time then equals the stamp.
        while (mSampler.getOriStackEntries(time - 1, time + 1).isEmpty()) {
            time++;
        }
        assertEquals(0, mSampler.getOriStackEntries(time, time + 1).size());
        assertEquals(0, mSampler.getOriStackEntries(time - 1, time).size());
        assertEquals(0, mSampler.getThreadStackEntries(time, time + 1).size());
        assertEquals(0, mSampler.getThreadStackEntries(time - 1, time).size());
        assertEquals(1, mSampler.getThreadStackEntries(time - 1, time + 1).size());
    }

    @Test
    public void fullMapDropsHalfBeforeTheNextSample() throws InterruptedException {
        // The map is shared, so this counts toward 200 stored samples rather than 200 calls. The 1
        // ms sleep gives each sample its own stamp.
        for (int i = 0; i < 400 && mSampler.getOriStackEntries(0, Long.MAX_VALUE).size() < 200; i++) {
            mSampler.doSample();
            Thread.sleep(1);
        }
        assertEquals(200, mSampler.getOriStackEntries(0, Long.MAX_VALUE).size());
        mSampler.doSample();
        // A full map drops its oldest 100 before adding the new sample: 200 - 100 + 1 = 101.
        assertEquals(101, mSampler.getOriStackEntries(0, Long.MAX_VALUE).size());
    }
}
