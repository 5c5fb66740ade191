/*
 * Starts a worker thread that spins on math calls and samples its stack every 300 ms for about a
 * second. It then prints every sample taken in that window, first as trace blocks and then as bare
 * frame lines.
 */
package com.yy.sdk.crashreport.anr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Samples a busy thread for about a second: mvn -q test -Dtest=StackSamplerExample */
@RunWith(RobolectricTestRunner.class)
public class StackSamplerExample {

    @Test
    public void sampleBusyThread() throws InterruptedException {
        Thread worker = new Thread("worker") {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    Math.sqrt(Math.random());
                }
            }
        };
        worker.start();
        StackSampler sampler = new StackSampler(worker, 300);
        // The window starts one millisecond early and ends one late because samples stamped
        // exactly on a bound are left out.
        long startTime = System.currentTimeMillis() - 1;
        sampler.start();
        // The first sample is taken at start, then one after each 300 ms sleep, so about four
        // samples land in this second.
        Thread.sleep(1000);
        sampler.stop();
        long endTime = System.currentTimeMillis() + 1;
        worker.interrupt();

        for (String block : sampler.getThreadStackEntries(startTime, endTime)) {
            System.out.println(block);
        }
        for (String frames : sampler.getOriStackEntries(startTime, endTime)) {
            System.out.println(frames);
        }
    }
}
