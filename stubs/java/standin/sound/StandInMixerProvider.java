// Stand-in for a sound card, for machines without one: a Java Sound mixer whose lines play 16-bit signed PCM at the
// format's byte rate and discard it. Registered in META-INF/services; offered only when /proc/asound/cards lists no card.
package standin.sound;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The provider lists its one mixer only when /proc/asound/cards cannot be read or holds no digit,
 * and getMixer returns a single shared mixer for that info alone. The mixer creates a new
 * StandInLine for every request that matches 16-bit signed PCM in either byte order. Each line
 * counts the bytes written against a System.nanoTime clock that advances at the frame rate while
 * the line is started. As a result, write blocks once the buffer is full, and the frame position,
 * drain and available move as they would during real playback.
 */
public class StandInMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "Velvovio stand-ins", "Plays PCM at real time, silently", "1") {
    };
    private static final DataLine.Info SOURCE_LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true)
    }, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    private static final Mixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return hasSoundCard() ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (!INFO.equals(info)) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        return MIXER;
    }

    private static boolean hasSoundCard() {
        try {
            return Files.readString(Path.of("/proc/asound/cards")).matches("(?s).*[0-9].*");
        } catch (IOException | RuntimeException noCards) {
            return false;
        }
    }

    private abstract static class PlainLine implements Line {
        volatile boolean open;

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are ignored here, so no LineEvent for open, close, start or stop ever reaches
         * them, unlike Java Sound, whose lines call update() on registered listeners whenever
         * their status changes.
         */
        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    /** Any number of source lines at once; no target lines. */
    private static class StandInMixer extends PlainLine implements Mixer {
        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public void open() {
            open = true;
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {SOURCE_LINE};
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.matches(SOURCE_LINE);
        }

        @Override
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("unsupported line: " + info);
            }
            return new StandInLine();
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * This is always empty, even while lines from getLine are open, whereas Java Sound's
         * Mixer.getSourceLines returns the source lines currently open on the mixer.
         */
        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /**
     * A line whose clock plays what was written at the format's frame rate. The clock runs from start() to stop(), and
     * after an underrun it starts again at the next write; write() blocks while the buffer is full.
     */
    private static class StandInLine extends PlainLine implements SourceDataLine {
        private AudioFormat format;
        private int bufferSize;
        private boolean running;
        private long written;
        /** Bytes played at clockStart; while running, the clock has played on since then. */
        private long playedAtClockStart;
        private long clockStart;

        @Override
        public Line.Info getLineInfo() {
            return SOURCE_LINE;
        }

        @Override
        public void open() {
            open(new AudioFormat(48000, 16, 2, true, false));
        }

        @Override
        public void open(AudioFormat format) {
            open(format, (int) (format.getFrameRate() / 2) * format.getFrameSize());
        }

        @Override
        public synchronized void open(AudioFormat format, int bufferSize) {
            if (!SOURCE_LINE.isFormatSupported(format) || format.getFrameRate() <= 0 || bufferSize < format.getFrameSize()) {
                throw new IllegalArgumentException("unsupported format or buffer: " + format + ", " + bufferSize);
            }
            this.format = format;
            this.bufferSize = bufferSize - bufferSize % format.getFrameSize();
            written = playedAtClockStart = 0;
            open = true;
        }

        @Override
        public synchronized void close() {
            open = false;
            running = false;
            notifyAll();
        }

        private long played() {
            if (!running) {
                return playedAtClockStart;
            }
            long frames = (long) ((System.nanoTime() - clockStart) * (double) format.getFrameRate() / 1e9);
            return Math.min(written, playedAtClockStart + frames * format.getFrameSize());
        }

        private void restartClock(long played) {
            playedAtClockStart = played;
            clockStart = System.nanoTime();
        }

        @Override
        public synchronized int write(byte[] bytes, int offset, int length) {
            if (length % format.getFrameSize() != 0) {
                throw new IllegalArgumentException("not a whole number of frames: " + length);
            }
            int done = 0;
            while (done < length && open) {
                long played = played();
                if (running && played == written) {
                    restartClock(played);
                }
                int free = (int) (bufferSize - (written - played));
                if (free > 0) {
                    int n = Math.min(free, length - done);
                    written += n;
                    done += n;
                } else if (!running || !waitMillis(1 + (long) ((Math.min(length - done, bufferSize) - free) * 1000.0 / bytesPerSecond()))) {
                    break;
                }
            }
            return done;
        }

        @Override
        public synchronized void drain() {
            while (open && running && played() < written) {
                if (!waitMillis(1 + (long) ((written - played()) * 1000.0 / bytesPerSecond()))) {
                    return;
                }
            }
        }

        @Override
        public synchronized void flush() {
            written = played();
            restartClock(written);
            notifyAll();
        }

        @Override
        public synchronized void start() {
            if (!running) {
                restartClock(playedAtClockStart);
                running = true;
                notifyAll();
            }
        }

        @Override
        public synchronized void stop() {
            if (running) {
                playedAtClockStart = played();
                running = false;
                notifyAll();
            }
        }

        private double bytesPerSecond() {
            return format.getFrameRate() * format.getFrameSize();
        }

        /** False when the waiting thread was interrupted: it stops waiting, as on a closed line. */
        private boolean waitMillis(long millis) {
            try {
                wait(millis);
                return true;
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        @Override
        public synchronized boolean isRunning() {
            return running;
        }

        @Override
        public synchronized boolean isActive() {
            return running && played() < written;
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public int getBufferSize() {
            return bufferSize;
        }

        @Override
        public synchronized int available() {
            return open ? (int) (bufferSize - (written - played())) : 0;
        }

        @Override
        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        @Override
        public synchronized long getLongFramePosition() {
            return format == null ? 0 : played() / format.getFrameSize();
        }

        @Override
        public long getMicrosecondPosition() {
            return format == null ? 0 : (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
