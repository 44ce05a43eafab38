/*
 * Plays a lavaplayer AudioPlayer's output through a Java Sound SourceDataLine on its own daemon
 * thread. start launches the thread at most once while running; stop clears running, interrupts
 * the thread and closes the line. The run loop reopens the line whenever it is missing or closed,
 * drains and idles while the player is paused, and otherwise copies one chunk of PCM per pass from
 * the player stream to the line. closeLine can run both on the caller of stop and on the worker
 * thread.
 */
package dev.velvovio.music.client.audio;

import com.sedmelluq.discord.lavaplayer.format.AudioDataFormat;
import com.sedmelluq.discord.lavaplayer.format.AudioPlayerInputStream;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;

import dev.velvovio.music.VelvoVio;
import dev.velvovio.music.client.util.DebugLog;

import java.io.InterruptedIOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class LavaplayerAudioOutput implements Runnable {
    /**
     * Sets the line buffer to two chunks of bytes, e.g. 960 samples × 2 channels × 2 bytes × 2 =
     * 7680 bytes.
     */
    private static final int LINE_BUFFER_FRAMES = 2;

    private final AudioPlayer player;
    private final AudioDataFormat dataFormat;
    /**
     * Byte order declared for the 16-bit samples in the AudioFormat built in run.
     */
    private final boolean bigEndian;
    private Thread thread;
    /**
     * Volatile so that the worker loop sees the false written by stop on another thread.
     */
    private volatile boolean running;
    /**
     * Null until openLine succeeds, and set back to null by closeLine so the loop knows to reopen.
     */
    private SourceDataLine line;

    public LavaplayerAudioOutput(AudioPlayer player, AudioDataFormat dataFormat, boolean bigEndian) {
        this.player = player;
        this.dataFormat = dataFormat;
        this.bigEndian = bigEndian;
    }

    public void start() {
        // Repeated calls while running return here, so only one worker thread is started per
        // running period.
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this, "Velvovio-AudioOutput");
        // One step above normal priority. Daemon status keeps this thread from holding the JVM
        // open at exit.
        thread.setPriority(Thread.NORM_PRIORITY + 1);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            // The interrupt wakes sleepQuiet or ends a blocking stream read with
            // InterruptedIOException, and either path leaves the loop.
            thread.interrupt();
        }
        closeLine();
    }

    @Override
    public void run() {
        // Signed 16-bit PCM with dataFormat's sample rate and channel count. This must agree with
        // the 2 bytes per sample used for buffer sizes below.
        AudioFormat format = new AudioFormat(
                dataFormat.sampleRate,
                16,
                dataFormat.channelCount,
                true,
                bigEndian
        );
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        AudioInputStream stream = AudioPlayerInputStream.createStream(player, dataFormat, dataFormat.frameDuration(), false);
        // One chunk of bytes is samples × channels × 2. For example, 960 × 2 × 2 = 3840.
        byte[] buffer = new byte[dataFormat.chunkSampleCount * dataFormat.channelCount * 2];
        long frameDuration = dataFormat.frameDuration();

        while (running) {
            try {
                // A stale or half-opened line is closed before reopening. When opening fails, the
                // loop waits 500 ms and tries again for as long as running stays true.
                if (line == null || !line.isOpen()) {
                    closeLine();
                    if (!openLine(info, format)) {
                        sleepQuiet(500);
                        continue;
                    }
                }

                // While paused, the loop lets already written audio finish and then sleeps one
                // frame duration without reading, so no new data is pulled.
                if (player.isPaused()) {
                    line.drain();
                    sleepQuiet(frameDuration);
                    continue;
                }

                int chunkSize = stream.read(buffer, 0, buffer.length);
                // A negative read is turned into an exception. The generic catch logs it, pauses
                // 100 ms, and the loop carries on.
                if (chunkSize < 0) {
                    throw new IllegalStateException("Audio stream ended.");
                }

                line.write(buffer, 0, chunkSize);
            } catch (InterruptedIOException ignored) {
                // Restores the interrupt flag and leaves the loop. closeLine below then releases
                // the line.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ex) {
                // Any other failure is logged, and the loop retries after a short pause instead of
                // ending the thread.
                VelvoVio.LOGGER.warn("Audio output error", ex);
                DebugLog.error("Audio output error", ex);
                sleepQuiet(100);
            }
        }

        closeLine();
    }

    private boolean openLine(DataLine.Info info, AudioFormat format) {
        try {
            line = (SourceDataLine) AudioSystem.getLine(info);
            // Two chunks of buffer, e.g. 3840 × 2 = 7680 bytes. If open throws after getLine, line
            // stays assigned but unopened, and the loop's isOpen check closes it on the next pass.
            int bufferSize = dataFormat.chunkSampleCount * dataFormat.channelCount * 2 * LINE_BUFFER_FRAMES;
            line.open(format, bufferSize);
            line.start();
            return true;
        } catch (LineUnavailableException | IllegalArgumentException ex) {
            VelvoVio.LOGGER.error("Audio output unavailable", ex);
            DebugLog.error("Audio output unavailable", ex);
            return false;
        }
    }

    private void sleepQuiet(long millis) {
        // When interrupted, re-sets the flag and clears running so the loop exits after this pass.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            running = false;
        }
    }

    private void closeLine() {
        if (line != null) {
            try {
                // Stop and flush discard any unplayed audio before close. Errors are ignored so
                // that shutdown always reaches the reset to null.
                line.stop();
                line.flush();
                line.close();
            } catch (Exception ignored) {
            }
            line = null;
        }
    }
}
