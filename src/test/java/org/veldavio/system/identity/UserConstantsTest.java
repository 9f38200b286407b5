/*
 * Checks that registrationDateSDF formats correctly under concurrent use. Four threads each
 * compare its output for 2000 hourly dates against a private SimpleDateFormat with the same
 * pattern.
 */
package org.veldavio.system.identity;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class UserConstantsTest {

    @Test
    public void registrationDatesFormattedOnSeveralThreadsAtOnceAreRight() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try {
            List<Future<String>> results = new ArrayList<>();
            for (int thread = 0; thread < 4; thread++) {
                // Starts are 400,000,000,000 ms (about 12.7 years) apart, so each thread formats
                // its own dates.
                long start = thread * 400_000_000_000L;
                results.add(threads.submit(() -> {
                    SimpleDateFormat own = new SimpleDateFormat("EEE, MMM d, yyyy 'at' HH:mm:ss");
                    for (int hour = 0; hour < 2000; hour++) {
                        Date date = new Date(start + hour * 3_600_000L);
                        String formatted = UserConstants.registrationDateSDF.get().format(date);
                        if (!formatted.equals(own.format(date))) {
                            // Returns the first mismatch, so the assertion shows both strings.
                            return formatted + " for " + own.format(date);
                        }
                    }
                    return "right";
                }));
            }
            for (Future<String> result : results) {
                // get waits for the thread, and any exception it threw comes back wrapped in an
                // ExecutionException.
                assertEquals("right", result.get());
            }
        } finally {
            threads.shutdown();
        }
    }
}
