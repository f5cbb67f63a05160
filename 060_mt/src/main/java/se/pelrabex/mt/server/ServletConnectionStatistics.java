/*
 * Optionally wraps connection input and output streams so that bytes read or written through them
 * are added to one shared Counter, and while enabled runs a Monitor that samples those totals
 * every two seconds into rolling per-interval histories. Callers pass each stream through
 * intersect, read lifetime totals with the total getters, and read recent activity with the
 * history getters. The Counter lives as long as this object and is never reset, while setEnabled
 * builds a fresh Monitor on each enable and drops it on disable, so histories restart but totals
 * keep growing.
 */
package se.pelrabex.mt.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ServletConnectionStatistics {

  // turn on the monitoring or not
  private boolean enabled = false;
  private final Counter counter = new Counter();
  private Monitor monitor;

  /**
   * A stream wrapped while enabled keeps counting into the same Counter after monitoring is turned
   * off, since the wrapper holds the Counter and never checks the flag.
   */
  public InputStream intersect(InputStream stream) {
    return enabled ? new CountingInputStream(stream, counter) : stream;
  }

  public OutputStream intersect(OutputStream stream) {
    return enabled ? new CountingOutputStream(stream, counter) : stream;
  }

  public void setEnabled(boolean enabled) {
    // Only a change of state acts, so repeated calls neither start a second Monitor nor cancel one
    // that is already gone.
    if (this.enabled != enabled) {
      this.enabled = enabled;
      if (enabled) {
        // A new Monitor starts from zero, so its first sample equals the whole Counter total; for
        // example re-enabling at 5000 bytes read records 5000 as the first read interval.
        monitor = new Monitor(counter);
      } else {
        monitor.cancel();
        monitor = null;
      }
    }
  }

  public long getTotalRead() {
    return counter.getTotalRead();
  }

  public long getTotalWrite() {
    return counter.getTotalWrote();
  }

  public List<Long> getReadHistory() {
    // Returns a copy of up to 300 byte counts, oldest first, or an empty list while disabled.
    return monitor != null ? monitor.getReadIntervals() : Collections.EMPTY_LIST;
  }

  public List<Long> getWriteHitory() {
    return monitor != null ? monitor.getWroteIntervals() : Collections.EMPTY_LIST;
  }

  /**
   * Each tick stores the bytes read and written since the previous tick and then queues the next
   * one-shot task, so samples are spaced two seconds after each tick finishes rather than at a
   * fixed rate.
   */
  private static class Monitor {
    // 10 mins history in 2 second increments
    private final int windowSize = 300;
    // seconds between samples
    private final int intervalInSecond = 2;

    private final Timer timer = new Timer();
    private final Counter counter;

    private volatile long lastRead = 0;
    private volatile long lastWrote = 0;

    private final List<Long> readIntervals = Collections.synchronizedList(new ArrayList<Long>());
    private final List<Long> wroteIntervals = Collections.synchronizedList(new ArrayList<Long>());
    private volatile TimerTask currentTask = null;
    private final Object taskLock = new Object();
    /**
     * Read under taskLock in schedule; once false, no further task is queued.
     */
    private volatile boolean running = true;

    public Monitor(Counter counter) {
      this.counter = counter;
      schedule();
    }

    public List<Long> getReadIntervals() {
      return new ArrayList<>(readIntervals);
    }

    public List<Long> getWroteIntervals() {
      return new ArrayList<>(wroteIntervals);
    }

    public void cancel() {
      synchronized (taskLock) {
        // Cleared before cancelling so that a tick already running cannot queue another task,
        // because scheduling on a cancelled Timer throws IllegalStateException.
        running = false;
        if (currentTask != null) {
          currentTask.cancel();
        }
        timer.cancel();
      }
    }

    private void tick() {
      long read = counter.getTotalRead();
      long wrote = counter.getTotalWrote();

      long readDiff = read - lastRead;
      readIntervals.add(readDiff);
      // Drops the oldest entry once the 301st is added, so the list never holds more than
      // windowSize samples.
      if (readIntervals.size() > windowSize) {
        readIntervals.remove(0);
      }

      long wroteDiff = wrote - lastWrote;
      wroteIntervals.add(wroteDiff);
      if (wroteIntervals.size() > windowSize) {
        wroteIntervals.remove(0);
      }

      // Updated only after both differences are stored, so the next tick measures from this same
      // sample.
      lastRead = read;
      lastWrote = wrote;
      schedule();
    }

    private void schedule() {
      // introduce synchronized block so it wouldn't re-schedule it self after the cancel call
      synchronized (taskLock) {
        if (running) {
          currentTask = new TimerTask() {
            @Override
            public void run() {
              tick();
            }
          };
          // One-shot delay of 2000 ms; tick calls schedule again to keep the cycle going.
          timer.schedule(currentTask, 2000);
        }
      }
    }
  }

  private static class Counter {
    private volatile long totalRead = 0;
    private volatile long totalWrote = 0;

    public int read(int bytes) {
      totalRead += bytes;
      return bytes;
    }

    public void wrote(int bytes) {
      totalWrote += bytes;
    }

    public long getTotalRead() {
      return totalRead;
    }

    public long getTotalWrote() {
      return totalWrote;
    }
  }

  private static class CountingInputStream extends InputStream {
    private final InputStream delegate;
    private final Counter counter;

    public CountingInputStream(InputStream delegate, Counter counter) {
      this.delegate = delegate;
      this.counter = counter;
    }

    @Override
    public int read() throws IOException {
      int read = delegate.read();
      // A result of -1 marks end of stream and adds nothing.
      if (read >= 0) {
        counter.read(1);
      }
      return read;
    }

    @Override
    public int read(byte[] b) throws IOException {
      int read = delegate.read(b);
      // Only positive results are counted, so -1 at end of stream and 0 for an empty request add
      // nothing.
      if (read > 0) {
        counter.read(read);
      }
      return read;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int read = delegate.read(b, off, len);
      if (read > 0) {
        counter.read(read);
      }
      return read;
    }

    @Override
    public long skip(long n) throws IOException {
      // Skipped bytes pass through uncounted.
      return delegate.skip(n);
    }

    @Override
    public int available() throws IOException {
      return delegate.available();
    }

    @Override
    public void close() throws IOException {
      delegate.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
      delegate.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
      // Bytes read again after a reset are counted a second time.
      delegate.reset();
    }

    @Override
    public boolean markSupported() {
      return delegate.markSupported();
    }

  }

  private static class CountingOutputStream extends OutputStream {

    private final OutputStream delegate;
    private final Counter counter;

    public CountingOutputStream(OutputStream delegate, Counter counter) {
      this.delegate = delegate;
      this.counter = counter;
    }

    @Override
    public void write(int b) throws IOException {
      delegate.write(b);
      // Counted only after the delegate returns, so a write that throws adds nothing.
      counter.wrote(1);
    }

    @Override
    public void write(byte[] b) throws IOException {
      delegate.write(b);
      // Calls the delegate's array write directly instead of the three-argument method here, so
      // the bytes are counted once, as b.length.
      counter.wrote(b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      delegate.write(b, off, len);
      counter.wrote(len);
    }

    @Override
    public void flush() throws IOException {
      delegate.flush();
    }

    @Override
    public void close() throws IOException {
      delegate.close();
    }
  }
}
