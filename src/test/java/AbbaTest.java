/*
 * Drives the Abba sketch end to end in a real window through JUnit. Each test starts a fresh
 * TestAbba via start(), simulates clicks with release(), then polls the sketch's public fields
 * from the test thread while Processing's animation thread draws. TestAbba samples pixel colours
 * inside draw(), so pixel checks run on the drawing thread and the test only reads the volatile
 * results. end() always shuts the sketch down and waits on the latch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import ddf.minim.AudioListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;

// Needs a display and a sound card (README: stubs/soundcard.sh under xvfb-run).
// src/test/data/Abba.mp3 is a 3 s tone of 440 Hz in 12 pulses, used in place of the song.
public class AbbaTest {

  // Processing's exit() ends in System.exit, which would end the tests: this one records it instead.
  static class TestAbba extends Abba {
    /**
     * Counted down once, by exitActual; both end() and songEndExitsAndClosesLineIn wait on it.
     */
    final CountDownLatch exited = new CountDownLatch(1);
    /**
     * -1 means the title frame has not been sampled yet, so tests wait for a value of zero or
     * more.
     */
    volatile int orangePixels = -1;
    // most pixels in the ring's colour (255, 100, frequency) seen in one frame, with frequency over 255
    volatile int ringPixels;

    public void draw() {
      super.draw();
      // Frame 5 is counted only while the title screen shows.
      if (!premiere && frameCount == 5) {
        orangePixels = count(p -> red(p) > 200 && green(p) > 140 && blue(p) < 40);
      }
      // Sampling every fifth frame keeps the full pixel scan off most frames, and max keeps the
      // best frame seen.
      if (premiere && frameCount % 5 == 0) {
        ringPixels = max(ringPixels, count(p -> red(p) > 220 && abs(green(p) - 100) < 15 && blue(p) > 220));
      }
    }

    int count(IntPredicate colour) {
      // loadPixels copies the current frame into pixels, so count must run after super.draw() has
      // finished drawing.
      loadPixels();
      int n = 0;
      for (int p : pixels) {
        if (colour.test(p)) n++;
      }
      return n;
    }

    public void exitActual() {
      exited.countDown();
    }
  }

  TestAbba sketch = new TestAbba();

  @Before
  public void start() throws InterruptedException {
    PApplet.runSketch(new String[]{"--sketch-path=" + new File("src/test").getAbsolutePath(), "Abba"}, sketch);
    // Waits up to 20 s for more than ten frames, so setup has finished before any test runs.
    waitFor(() -> sketch.frameCount > 10, 20000);
  }

  @After
  public void end() throws InterruptedException {
    sketch.exit();
    // The wait is capped at 10 s, so a sketch that never exits does not block the suite.
    sketch.exited.await(10, TimeUnit.SECONDS);
  }

  static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    // The condition is checked before the deadline, so one that is already true returns at once.
    // With 5000 ms the loop polls about 250 times.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(20);
    }
    return true;
  }

  void release() {
    // postEvent queues the release for the animation thread, so its effect shows up later; that is
    // why tests poll afterwards.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.RELEASE, 0, 512, 384, PApplet.LEFT, 1));
  }

  @Test
  public void startShowsTitleWithSongLoadedNotPlaying() throws InterruptedException {
    assertTrue(waitFor(() -> sketch.orangePixels >= 0, 5000));
    assertTrue("orange title text " + sketch.orangePixels, sketch.orangePixels > 1000);
    assertFalse(sketch.premiere);
    assertTrue(sketch.in != null && sketch.player != null);
    assertFalse(sketch.player.isPlaying());
  }

  @Test
  public void clickStartsSongOnce() throws InterruptedException {
    release();
    // 500 ms into the song shows that playback really advances.
    assertTrue(waitFor(() -> sketch.player.position() > 500, 5000));
    assertTrue(sketch.premiere);
    int before = sketch.player.position();
    release();
    // Over about 300 ms, any position below the earlier reading would mean the second click
    // rewound the song.
    for (int i = 0; i < 15; i++) {
      assertTrue("second click restarted the song", sketch.player.position() >= before);
      Thread.sleep(20);
    }
    assertTrue(sketch.player.isPlaying());
  }

  @Test
  public void playingToneIsVisualised() throws InterruptedException {
    release();
    float band = sketch.fft.getBandWidth();
    boolean heard = false, beat = false;
    for (int i = 0; i < 100; i++) {
      // A detected peak counts as 440 Hz if it lies within one FFT band of 440 Hz, and only while
      // volGauche is above zero.
      heard |= Math.abs(sketch.frequency - 440) <= band && sketch.volGauche > 0;
      beat |= sketch.kick || sketch.snare || sketch.hat;
      Thread.sleep(20);
    }
    assertTrue("440 Hz heard", heard);
    assertTrue("beat detected", beat);
    assertTrue("spectrum ring drawn " + sketch.ringPixels, sketch.ringPixels > 500);
    // If frameCount rises during the 200 ms sleep, draw is still running.
    int frames = sketch.frameCount;
    Thread.sleep(200);
    assertTrue("draw stopped", sketch.frameCount > frames);
  }

  @Test
  public void songEndExitsAndClosesLineIn() throws InterruptedException {
    AtomicInteger buffers = new AtomicInteger();
    sketch.in.addListener(new AudioListener() {
      public void samples(float[] samps) { buffers.incrementAndGet(); }
      public void samples(float[] left, float[] right) { buffers.incrementAndGet(); }
    });
    release();
    assertTrue("exit reached", waitFor(() -> sketch.exited.getCount() == 0, 10000));
    // The 300 ms pause lets buffers already in flight arrive. The count must then stay the same
    // for 500 ms.
    Thread.sleep(300);
    int seen = buffers.get();
    assertTrue(seen > 0);
    Thread.sleep(500);
    assertEquals("line-in still captures", seen, buffers.get());
  }
}
