package com.ixvetro.crypto;

/**
   This class is an entropy source which generates entropy using
   thread switching.  A thread which does nothing except
   Thread.yield() is set running.  Its thread switches are counted.
   This is repeated for a period of time and the low byte of the
   counter is used.

   @see Thread#yield() */
public class SpinnerEntropySource extends EntropySource implements Runnable {
  /** Default length of time to sleep while counting spins. */
  private static final int DEFAULT_SLEEP_TIME = 100;

  /** Time to sleep in milliseconds while counting spins / thread 
      switches. */
  private int sleepTime;

  /** Number of times the spinning thread was scheduled. */
  private int spinCount;

  /** Flag to run() indicating if it should stop counting. */
  private volatile boolean stopRequested;

  /** Create a source of entropy. */
  public SpinnerEntropySource() {
    this(DEFAULT_SLEEP_TIME);
  }

  /** Create a source of entropy.  If sleepTime is large, more 
      entropy can be generated at the expense of more real time. */
  public SpinnerEntropySource(int sleepTime) {
    setSleepTime(sleepTime);
  }

  /** Sleep for sleepTime ms and count how many times we switched to 
      another thread continuously reexecuting Thread.yield(). */
  private synchronized int measureSpins() {
    // A new thread is made on every call because a Thread can be started only once.
    Thread spinThread = new Thread(this);

    // Both fields are reset before start(), so the new thread sees them cleared.
    stopRequested = false;
    spinCount = 0;
    spinThread.start();

    try {
      // An interrupt only shortens the wait, which gives fewer spins but no error.
      Thread.sleep(sleepTime);
    } catch (InterruptedException ex) {
    }

    stopRequested = true;

    // join() is repeated because an interrupt can end it early. spinCount is read only after the
    // spinner has died.
    do {
      try {
	spinThread.join();
      } catch (InterruptedException e) {
      }
    } while (spinThread.isAlive());

    return spinCount;
  }

  /** Ignored. */
  public void clear() {
  }

  /** Generate a byte of entropy.  Caution: may take a
      long time and consume a lot of resources! */
  public synchronized byte generateByte() {
    // Keeps the low 8 bits. For example, 1000 spins gives 1000 % 256 = 232, which casts to byte
    // -24.
    return (byte)(measureSpins() % 256);
  }

  /** The time in milliseconds to sleep while counting spins. */
  public int getSleepTime() { return sleepTime; }

  /** This is the thread method which runs until stopRequested is true.
      It loops as quickly as it can while counting how many times it
      was scheduled during the time measureSpins() sleeps. */
  public void run() {
    while (!stopRequested) {
      ++spinCount;
      Thread.yield();
    }
  }

  /** The time in milliseconds to sleep while counting spins. */
  public synchronized void setSleepTime(int newValue) {
    // Zero and negative times are rejected.
    if (newValue < 1)
      throw new IllegalArgumentException("sleepTime=" + newValue);
    sleepTime = newValue;
  }

  public String toString() {
    return "{ sleepTime = " + sleepTime + " }";
  }
} // class SpinnerEntropySource
