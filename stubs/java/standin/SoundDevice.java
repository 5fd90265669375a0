/*
 * Java Sound finds this provider through its service entry and gets the one shared mixer from
 * getMixer. Each supported getLine call makes a fresh DeviceLine, whose played count is moved on
 * lazily from System.nanoTime whenever the line is read or written.
 */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in sound device for machines with no sound card: one mixer whose 16-bit PCM source lines
 * play at the format's real rate into nothing, appending every byte written to the file named by the
 * system property sound.device.out (raw PCM; no file when it is unset or blank). Registered through
 * META-INF/services on the test and run classpath only.
 */
public final class SoundDevice extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "stubs", "Plays into a file", "1") {
    };
    private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));
    private static final Mixer MIXER = new DeviceMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(INFO)) {
            throw new IllegalArgumentException("Not this provider's mixer: " + info);
        }
        return MIXER;
    }

    /**
     * A line with no controls and no listeners.
     */
    private abstract static class PlainLine implements Line {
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
            throw new IllegalArgumentException("No controls");
        }

        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE events are sent, unlike Java
         * Sound's lines.
         */
        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    private static final class DeviceMixer extends PlainLine implements Mixer {
        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE_INFO};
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
            return info.matches(LINE_INFO);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Not supported: " + info);
            }
            return new DeviceLine();
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Open lines are not tracked, so this is empty even while lines from getLine are open,
         * unlike a Java Sound mixer.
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
            throw new IllegalArgumentException("Synchronization is not supported");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization is not supported");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        /**
         * The mixer reports itself open even after close, unlike a Java Sound mixer, whose isOpen
         * follows open and close.
         */
        @Override
        public boolean isOpen() {
            return true;
        }
    }

    /**
     * Bytes written wait in a buffer of the size asked for at open, and leave it at the format's
     * rate while the line runs; a write blocks while the buffer is full.
     */
    private static final class DeviceLine extends PlainLine implements SourceDataLine {
        private AudioFormat format;
        private int bufferSize;
        private boolean open;
        private boolean running;
        private long written;
        private long played;
        /** When played last caught up with the clock, in System.nanoTime. */
        private long clock;

        @Override
        public synchronized void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = Math.max(format.getFrameSize(), bufferSize - bufferSize % format.getFrameSize());
            this.open = true;
            this.written = 0;
            this.played = 0;
        }

        /**
         * Without a size, the buffer holds half a second: for 44100 Hz 16-bit stereo that is 44100
         * * 4 / 2 = 88200 bytes.
         */
        @Override
        public void open(AudioFormat format) {
            open(format, (int) format.getFrameRate() * format.getFrameSize() / 2);
        }

        /**
         * Java Sound's SourceDataLine.open() opens the line with a default format, but this one
         * refuses.
         */
        @Override
        public void open() throws LineUnavailableException {
            throw new LineUnavailableException("Open the line with a format");
        }

        /**
         * Moves played on by the frames the clock has passed, never past what was written; a line
         * that ran dry starts its clock again at the next write.
         */
        private void advance() {
            long now = System.nanoTime();
            if (running) {
                int frameSize = format.getFrameSize();
                long frames = (long) ((now - clock) * (double) format.getFrameRate() / 1e9);
                long bytes = Math.min(written - played, frames * frameSize);
                played += bytes;
                clock = played == written ? now : clock + (long) (bytes / frameSize * 1e9 / format.getFrameRate());
            }
        }

        @Override
        public int write(byte[] data, int offset, int length) {
            if (length % format.getFrameSize() != 0) {
                throw new IllegalArgumentException("Not a whole number of frames: " + length);
            }
            int done = 0;
            synchronized (this) {
                try {
                    while (done < length && open) {
                        advance();
                        int room = (int) Math.min(length - done, bufferSize - (written - played));
                        if (room > 0) {
                            record(data, offset + done, room);
                            written += room;
                            done += room;
                        } else {
                            wait(running ? 5 : 0);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return done;
        }

        private static void record(byte[] data, int offset, int length) {
            String out = System.getProperty("sound.device.out");
            if (out == null || out.isBlank()) {
                return;
            }
            try {
                Files.write(Path.of(out), Arrays.copyOfRange(data, offset, offset + length),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public synchronized void drain() {
            try {
                while (open && running && played < written) {
                    wait(5);
                    advance();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public synchronized void flush() {
            advance();
            written = played;
            notifyAll();
        }

        @Override
        public synchronized void start() {
            if (!running) {
                running = true;
                clock = System.nanoTime();
                notifyAll();
            }
        }

        @Override
        public synchronized void stop() {
            advance();
            running = false;
            notifyAll();
        }

        @Override
        public synchronized void close() {
            open = false;
            running = false;
            notifyAll();
        }

        @Override
        public synchronized boolean isOpen() {
            return open;
        }

        @Override
        public synchronized boolean isRunning() {
            return running;
        }

        @Override
        public synchronized boolean isActive() {
            advance();
            return running && played < written;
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
            advance();
            return (int) (bufferSize - (written - played));
        }

        @Override
        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        @Override
        public synchronized long getLongFramePosition() {
            advance();
            return played / format.getFrameSize();
        }

        @Override
        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        @Override
        public Line.Info getLineInfo() {
            return LINE_INFO;
        }
    }
}
