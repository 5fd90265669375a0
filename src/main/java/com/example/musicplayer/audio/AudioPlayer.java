/*
 * Decodes a whole OGG or MP3 file into one in-memory array of interleaved 16-bit samples, then
 * streams that array in fixed-size chunks to a Java Sound line and tracks progress in frames.
 * playTrack stops any current load and playback, bumps a generation counter and starts a loader
 * thread. If its generation is still current when decoding finishes, the loader installs the
 * samples and calls play, which starts the playback thread. Player fields are read and written
 * under `lock`, and the playlist under its own list monitor; worker threads copy what they need
 * under the lock and do the slow decoding and line I/O outside it. When playback reaches its end,
 * handleTrackEnd chooses what plays next from the repeat and shuffle settings.
 */
package com.example.musicplayer.audio;

import com.example.musicplayer.IngameMusicPlayer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Plays OGG and MP3 tracks through Java Sound output.
 *
 * Decoding runs on a daemon loader thread and output on a daemon playback
 * thread. Player state is protected with one lock, and volume changes apply
 * during streaming. Auto-advance happens only after a track has played to its
 * end and drained; explicit stop/pause/next/seek interruptions cannot advance.
 */
@Environment(EnvType.CLIENT)
public class AudioPlayer {

    /**
     * cycleRepeatMode steps OFF, ALL, ONE and back to OFF. At a natural end, ONE reloads the same
     * index, and ALL moves on through next.
     */
    @Environment(EnvType.CLIENT)
    public enum RepeatMode { OFF, ONE, ALL }

    /**
     * Single shared player; the private constructor means every caller reaches this one instance
     * through getInstance.
     */
    private static final AudioPlayer INSTANCE = new AudioPlayer();
    /**
     * Frames converted and written per step of the playback loop; for stereo that is 2048 × 2
     * channels × 2 bytes = 8192 bytes per chunk.
     */
    private static final int FRAMES_PER_CHUNK = 2048;

    /**
     * Monitor for every mutable field below except the playlist, which uses its own monitor.
     */
    private final Object lock = new Object();
    /**
     * Compound steps such as clear-then-addAll and copying synchronize on the list itself, the
     * same monitor its own methods use.
     */
    private final List<MusicTrack> playlist = Collections.synchronizedList(new ArrayList<>());
    /**
     * Used only by next in shuffle mode; it can pick the index that is already playing.
     */
    private final Random random = new Random();

    private MusicTrack currentTrack;
    /**
     * Stays -1 while nothing is loaded or the current track is missing from the playlist; next
     * then computes (-1 + 1) % size = 0.
     */
    private int currentTrackIndex = -1;

    /**
     * Worker threads compare themselves with these references to learn whether a newer load or
     * playback has replaced them.
     */
    private Thread loadingThread;
    private Thread playbackThread;
    private SourceDataLine line;

    /**
     * Interleaved samples, so its length is totalFrames × channels once a decode is installed; an
     * empty array makes play do nothing.
     */
    private short[] pcmSamples = new short[0];
    private int channels = 2;
    private int sampleRate = 44100;
    private int totalFrames = 0;
    /**
     * Index of the next frame to hand to the line; currentPosition is this value divided by
     * sampleRate.
     */
    private int framePosition = 0;

    private boolean initialized = false;
    private boolean loading = false;
    private boolean playing = false;
    private boolean shuffle = false;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Linear gain applied per sample in fillAudioBytes, kept within 0 to 1 by setVolume.
     */
    private float volume = 0.75f;
    private float currentPosition = 0;
    private float duration = 0;
    /**
     * Incremented by playTrack and cancelTrackLoad; a loader whose captured value no longer
     * matches discards its result.
     */
    private int loadGeneration = 0;

    /**
     * Decoder result handed from the loader thread to the player fields in a single locked step,
     * so readers never see samples mixed with another track's format.
     */
    @Environment(EnvType.CLIENT)
    private static final class DecodedTrack {
        private final short[] samples;
        private final int channels;
        private final int sampleRate;
        private final int frames;
        private final float duration;

        private DecodedTrack(short[] samples, int channels, int sampleRate, int frames, float duration) {
            this.samples = samples;
            this.channels = channels;
            this.sampleRate = sampleRate;
            this.frames = frames;
            this.duration = duration;
        }
    }

    private AudioPlayer() {
    }

    public static AudioPlayer getInstance() {
        return INSTANCE;
    }

    /**
     * Only sets the flag; play and loadAndPlayTrack do nothing while it is false.
     */
    public void initialize() {
        initialized = true;
        IngameMusicPlayer.LOGGER.info("AudioPlayer initialized using Java Sound output");
    }

    /**
     * The load is cancelled first, so a loader still decoding sees a new generation and installs
     * nothing. Playback is then stopped before the state is cleared, so no running thread writes
     * position into the cleared fields.
     */
    public void shutdown() {
        cancelTrackLoad();
        stopPlaybackThread();
        synchronized (lock) {
            initialized = false;
            currentTrack = null;
            currentTrackIndex = -1;
            pcmSamples = new short[0];
            framePosition = 0;
            totalFrames = 0;
            currentPosition = 0;
            duration = 0;
        }
    }

    /**
     * The playlist contents are replaced first. The current track is then found again by file path
     * in the new list. If found, the new object takes over and gets the known duration. If not,
     * the index becomes -1 but the loaded audio keeps playing.
     */
    public void updatePlaylist(List<MusicTrack> tracks) {
        synchronized (playlist) {
            playlist.clear();
            playlist.addAll(tracks);
        }

        synchronized (lock) {
            if (currentTrack == null) {
                return;
            }

            currentTrackIndex = -1;
            for (int index = 0; index < tracks.size(); index++) {
                MusicTrack track = tracks.get(index);
                if (track.getFilePath().equals(currentTrack.getFilePath())) {
                    // Copies the decoded length into the replacement object, which may not have it
                    // yet.
                    track.setDuration(duration);
                    currentTrack = track;
                    currentTrackIndex = index;
                    break;
                }
            }
        }
    }

    /**
     * Returns a snapshot, so callers can index and iterate without holding the list monitor while
     * another thread replaces the contents.
     */
    public List<MusicTrack> getPlaylist() {
        synchronized (playlist) {
            return new ArrayList<>(playlist);
        }
    }

    /**
     * Out-of-range indexes are ignored. The old load and playback are stopped before the fields
     * are reset, so the rewind done by stopPlaybackThread acts on the old track and is then
     * overwritten by the zeroes below.
     */
    public void playTrack(int index) {
        List<MusicTrack> tracks = getPlaylist();
        if (index < 0 || index >= tracks.size()) {
            return;
        }

        cancelTrackLoad();
        stopPlaybackThread();

        MusicTrack track = tracks.get(index);
        int generation;

        synchronized (lock) {
            currentTrack = track;
            currentTrackIndex = index;
            pcmSamples = new short[0];
            framePosition = 0;
            totalFrames = 0;
            currentPosition = 0;
            duration = 0;
            loading = true;
            // The loader keeps this value and compares it with loadGeneration once decoding ends.
            generation = ++loadGeneration;
        }

        Thread thread = new Thread(() -> loadAndPlayTrack(track, index, generation), "MusicPlayerLoader");
        // Daemon status keeps a long decode from holding the JVM open at exit.
        thread.setDaemon(true);

        synchronized (lock) {
            // Stored before start, so the loader's own check in its finally block always finds
            // this reference and can clear it.
            loadingThread = thread;
        }

        thread.start();
    }

    /**
     * Decoding runs without the lock because it can take a long time; the result is accepted only
     * if no newer playTrack, cancel or shutdown happened in the meantime.
     */
    private void loadAndPlayTrack(MusicTrack track, int index, int generation) {
        DecodedTrack decodedTrack = loadTrack(track);
        boolean shouldPlay = false;

        try {
            synchronized (lock) {
                if (generation != loadGeneration || !initialized) {
                    return;
                }

                loading = false;
                // A failed decode clears the current track, so togglePlayPause falls back to the
                // first playlist entry.
                if (decodedTrack == null) {
                    currentTrack = null;
                    currentTrackIndex = -1;
                    pcmSamples = new short[0];
                    framePosition = 0;
                    totalFrames = 0;
                    currentPosition = 0;
                    duration = 0;
                    return;
                }

                track.setDuration(decodedTrack.duration);
                currentTrack = track;
                currentTrackIndex = index;
                pcmSamples = decodedTrack.samples;
                channels = decodedTrack.channels;
                sampleRate = decodedTrack.sampleRate;
                totalFrames = decodedTrack.frames;
                framePosition = 0;
                currentPosition = 0;
                duration = decodedTrack.duration;
                shouldPlay = true;
            }
        } finally {
            synchronized (lock) {
                if (generation == loadGeneration) {
                    loading = false;
                }
                if (loadingThread == Thread.currentThread()) {
                    loadingThread = null;
                }
            }
        }

        // play takes the lock itself and checks playing and the sample array again before starting
        // the playback thread.
        if (shouldPlay) {
            play();
            IngameMusicPlayer.LOGGER.info("Playing: {}", track.getDisplayName());
        }
    }

    private DecodedTrack loadTrack(MusicTrack track) {
        // Locale.ROOT keeps lower-casing independent of the default locale; for example "Song.OGG"
        // becomes "song.ogg" and takes the OGG path.
        String filename = track.getFilePath().getFileName().toString().toLowerCase(Locale.ROOT);
        if (filename.endsWith(".ogg")) {
            return loadOggTrack(track);
        }
        if (filename.endsWith(".mp3")) {
            return loadMp3Track(track);
        }

        IngameMusicPlayer.LOGGER.error("Unsupported audio format: {}", track.getFilePath());
        return null;
    }

    /**
     * The whole file is copied into natively allocated memory because stb_vorbis decodes from a
     * memory buffer. The handle is closed before that buffer is freed, in the finally block, on
     * every path.
     */
    private DecodedTrack loadOggTrack(MusicTrack track) {
        long vorbisHandle = 0;
        ByteBuffer fileBuffer = null;

        try {
            byte[] fileData = Files.readAllBytes(track.getFilePath());
            fileBuffer = MemoryUtil.memAlloc(fileData.length);
            fileBuffer.put(fileData);
            fileBuffer.flip();

            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer error = stack.mallocInt(1);
                vorbisHandle = STBVorbis.stb_vorbis_open_memory(fileBuffer, error, null);
                if (vorbisHandle == 0) {
                    IngameMusicPlayer.LOGGER.error("Failed to open OGG file: {} (error: {})",
                            track.getFilePath(), error.get(0));
                    return null;
                }

                // Allocated on the MemoryStack, so it is released when the try block pops the
                // stack.
                STBVorbisInfo info = STBVorbisInfo.malloc(stack);
                STBVorbis.stb_vorbis_get_info(vorbisHandle, info);

                int decodedChannels = info.channels();
                int decodedSampleRate = info.sample_rate();
                // Counts frames, that is samples per channel, so the array below needs this ×
                // channels shorts.
                int expectedFrames = STBVorbis.stb_vorbis_stream_length_in_samples(vorbisHandle);

                if (decodedChannels <= 0 || decodedSampleRate <= 0) {
                    IngameMusicPlayer.LOGGER.error("Invalid audio format in file: {}", track.getFilePath());
                    return null;
                }

                if (expectedFrames <= 0) {
                    IngameMusicPlayer.LOGGER.error("OGG file has no audio samples: {}", track.getFilePath());
                    return null;
                }

                // The multiplication is done in long to catch overflow; 1,500,000,000 frames × 2
                // channels = 3,000,000,000 exceeds Integer.MAX_VALUE and is rejected.
                long sampleCountLong = (long) expectedFrames * decodedChannels;
                if (sampleCountLong > Integer.MAX_VALUE) {
                    IngameMusicPlayer.LOGGER.error("Track is too large to load safely: {}", track.getFilePath());
                    return null;
                }

                short[] samples = new short[(int) sampleCountLong];
                // Returns the frames actually decoded, filling at most the array's capacity.
                int decodedFrames = STBVorbis.stb_vorbis_get_samples_short_interleaved(
                        vorbisHandle,
                        decodedChannels,
                        samples
                );
                if (decodedFrames <= 0) {
                    IngameMusicPlayer.LOGGER.error("Failed to decode audio samples from: {}", track.getFilePath());
                    return null;
                }

                // Trims the array so its length stays frames × channels, which playbackLoop relies
                // on; for example, 990 of 1000 expected stereo frames leaves 1980 samples.
                if (decodedFrames < expectedFrames) {
                    samples = Arrays.copyOf(samples, decodedFrames * decodedChannels);
                }

                // For example, 441000 frames at 44100 Hz gives 10.0 seconds.
                float decodedDuration = (float) decodedFrames / decodedSampleRate;
                IngameMusicPlayer.LOGGER.info("Loaded track: {} ({}s, {}Hz, {} channels)",
                        track.getDisplayName(), decodedDuration, decodedSampleRate, decodedChannels);

                return new DecodedTrack(samples, decodedChannels, decodedSampleRate, decodedFrames, decodedDuration);
            }
        } catch (Exception e) {
            IngameMusicPlayer.LOGGER.error("Failed to load track: {}", track.getFilePath(), e);
            return null;
        } finally {
            if (vorbisHandle != 0) {
                STBVorbis.stb_vorbis_close(vorbisHandle);
            }
            if (fileBuffer != null) {
                MemoryUtil.memFree(fileBuffer);
            }
        }
    }

    /**
     * Decodes frame by frame, collecting each frame's samples in a list and then joining them into
     * one array. The channel count and sample rate come from the first decoded frame only.
     */
    private DecodedTrack loadMp3Track(MusicTrack track) {
        Path path = track.getFilePath();
        Bitstream bitstream = null;

        try (InputStream input = new BufferedInputStream(Files.newInputStream(path))) {
            bitstream = new Bitstream(input);
            Decoder decoder = new Decoder();

            List<short[]> chunks = new ArrayList<>();
            int channels = 0;
            int sampleRate = 0;
            int totalSamples = 0;

            Header header;
            while ((header = bitstream.readFrame()) != null) {
                try {
                    SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    if (channels == 0) {
                        channels = output.getChannelCount();
                        sampleRate = output.getSampleFrequency();
                    }

                    // Interleaved sample count for this frame; frames that produced nothing are
                    // skipped.
                    int sampleCount = output.getBufferLength();
                    if (sampleCount <= 0) {
                        continue;
                    }

                    // The running total is checked in long so the joined array's length cannot
                    // overflow an int.
                    long nextTotalSamples = (long) totalSamples + sampleCount;
                    if (nextTotalSamples > Integer.MAX_VALUE) {
                        IngameMusicPlayer.LOGGER.error("Track is too large to load safely: {}", path);
                        return null;
                    }

                    // Copies exactly sampleCount samples, leaving out any unused capacity of the
                    // decoder's buffer.
                    chunks.add(Arrays.copyOf(output.getBuffer(), sampleCount));
                    totalSamples += sampleCount;
                } finally {
                    // Runs for every frame read, including after continue and the early return, so
                    // the bitstream is released frame by frame.
                    bitstream.closeFrame();
                }
            }

            if (channels <= 0 || sampleRate <= 0 || totalSamples <= 0) {
                IngameMusicPlayer.LOGGER.error("MP3 file has no decodable audio samples: {}", path);
                return null;
            }

            // A trailing partial frame is dropped; for example, 2049 samples in stereo give 1024
            // frames and 2048 usable samples.
            int decodedFrames = totalSamples / channels;
            int usableSamples = decodedFrames * channels;
            short[] samples = new short[usableSamples];
            int offset = 0;

            for (short[] chunk : chunks) {
                // The last copy is cut at usableSamples, so the dropped remainder is never written
                // past the array's end.
                int copyLength = Math.min(chunk.length, usableSamples - offset);
                if (copyLength <= 0) {
                    break;
                }

                System.arraycopy(chunk, 0, samples, offset, copyLength);
                offset += copyLength;
            }

            float decodedDuration = (float) decodedFrames / sampleRate;
            IngameMusicPlayer.LOGGER.info("Loaded track: {} ({}s, {}Hz, {} channels)",
                    track.getDisplayName(), decodedDuration, sampleRate, channels);

            return new DecodedTrack(samples, channels, sampleRate, decodedFrames, decodedDuration);
        } catch (Exception e) {
            IngameMusicPlayer.LOGGER.error("Failed to load MP3 track: {}", path, e);
            return null;
        } finally {
            // The bitstream is closed here, and the underlying input stream is also closed by the
            // try-with-resources.
            if (bitstream != null) {
                try {
                    bitstream.close();
                } catch (Exception ignored) {
                    // A failed close leaves nothing further to clean up.
                }
            }
        }
    }

    /**
     * Starts a playback thread only when initialized, not already playing and with samples loaded.
     * Setting playing under the lock first makes a second concurrent call return early.
     */
    private void play() {
        if (!initialized) {
            return;
        }

        synchronized (lock) {
            if (playing || pcmSamples.length == 0) {
                return;
            }

            // After a natural end, framePosition equals totalFrames, so playing again restarts
            // from the beginning.
            if (framePosition >= totalFrames) {
                framePosition = 0;
                currentPosition = 0;
            }
            playing = true;
        }

        Thread thread = new Thread(this::playbackLoop, "MusicPlayerPlayback");
        thread.setDaemon(true);

        synchronized (lock) {
            // Published before start, so the new thread's playbackThread == currentThread checks
            // can succeed.
            playbackThread = thread;
        }
        thread.start();
    }

    /**
     * The format is copied once, then each chunk repeats three steps: copy the state under the
     * lock, convert and write without it, then advance the position under it. Clearing playing
     * from another thread ends the loop at its next check.
     */
    private void playbackLoop() {
        SourceDataLine playbackLine = null;
        boolean reachedEnd = false;

        try {
            int localSampleRate;
            int localChannels;
            AudioFormat format;

            synchronized (lock) {
                localSampleRate = sampleRate;
                localChannels = channels;
                // Signed 16-bit little-endian PCM (bigEndian is false), with a frame size of
                // channels × 2 bytes and a frame rate equal to the sample rate.
                format = new AudioFormat(
                        AudioFormat.Encoding.PCM_SIGNED,
                        localSampleRate,
                        16,
                        localChannels,
                        localChannels * 2,
                        localSampleRate,
                        false
                );
            }

            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
            playbackLine = (SourceDataLine) AudioSystem.getLine(info);
            // Buffer size in bytes: at 44100 Hz stereo, max(88200, 8192) = 88200 bytes, which is
            // 22050 frames or half a second.
            playbackLine.open(format, Math.max(localSampleRate * localChannels,
                    FRAMES_PER_CHUNK * localChannels * 2));
            playbackLine.start();

            // The line is published only if playback was not stopped while it was opening;
            // otherwise the finally block closes it here.
            synchronized (lock) {
                if (!playing) {
                    return;
                }
                line = playbackLine;
            }

            // Holds one full chunk: FRAMES_PER_CHUNK × channels × 2 bytes.
            byte[] byteBuffer = new byte[FRAMES_PER_CHUNK * localChannels * 2];

            while (true) {
                short[] samples;
                int position;
                int framesAvailable;
                int channelCount;
                float currentVolume;

                synchronized (lock) {
                    if (!playing) {
                        return;
                    }

                    samples = pcmSamples;
                    position = framePosition;
                    framesAvailable = totalFrames - framePosition;
                    channelCount = channels;
                    // Volume is read again for each chunk, so a setVolume call is heard from the
                    // next chunk on.
                    currentVolume = volume;
                }

                // Reaching the end drains buffered audio first, so auto-advance starts only after
                // the last chunk has been heard; a stop, pause or seek that closed the line during
                // the drain is no natural end.
                if (framesAvailable <= 0) {
                    playbackLine.drain();
                    synchronized (lock) {
                        reachedEnd = playing && playbackThread == Thread.currentThread();
                    }
                    break;
                }

                // The final chunk may be shorter; for example, 1000 frames left gives a 1000-frame
                // write.
                int framesToWrite = Math.min(FRAMES_PER_CHUNK, framesAvailable);
                int sampleOffset = position * channelCount;
                int sampleCount = framesToWrite * channelCount;
                int byteCount = fillAudioBytes(samples, sampleOffset, sampleCount, currentVolume, byteBuffer);

                int written = 0;
                // playing is checked between partial writes, so a stop ends the loop even while a
                // chunk is only half written; a non-positive write count stops retrying this
                // chunk.
                while (written < byteCount) {
                    synchronized (lock) {
                        if (!playing) {
                            return;
                        }
                    }

                    int justWritten = playbackLine.write(byteBuffer, written, byteCount - written);
                    if (justWritten <= 0) {
                        break;
                    }
                    written += justWritten;
                }

                // framePosition moves only after the chunk was handed to the line, and not at all
                // if playback was stopped meanwhile; stopPlaybackThread takes back what the line
                // had not played yet.
                synchronized (lock) {
                    if (!playing) {
                        return;
                    }
                    framePosition += framesToWrite;
                    // Uses the sampleRate field as it is now, not the copy taken when the line was
                    // opened.
                    currentPosition = (float) framePosition / sampleRate;
                }
            }
        } catch (LineUnavailableException e) {
            IngameMusicPlayer.LOGGER.error("No usable system audio line was available", e);
        } catch (Exception e) {
            IngameMusicPlayer.LOGGER.error("Audio playback failed", e);
        } finally {
            // Runs on every exit, including the early returns, so the audio device is always
            // released.
            if (playbackLine != null) {
                playbackLine.stop();
                playbackLine.flush();
                playbackLine.close();
            }

            synchronized (lock) {
                // Both references are cleared only if they still point to this thread's own line
                // and thread, so a newer playback is left alone.
                if (line == playbackLine) {
                    line = null;
                }
                if (playbackThread == Thread.currentThread()) {
                    playbackThread = null;
                }
                // A natural end leaves the position at the end and playing false, so isPlaying
                // reports false and handleTrackEnd can start a new track.
                if (reachedEnd) {
                    framePosition = totalFrames;
                    currentPosition = duration;
                    playing = false;
                }
            }
        }

        if (reachedEnd) {
            // Called after the lock is released. playbackThread is already null here, so a
            // playTrack from this thread does not try to join itself.
            handleTrackEnd();
        }
    }

    /**
     * Each sample is scaled, rounded, clamped to the short range and written low byte first;
     * returns 2 × sampleCount. For example, 1000 at volume 0.75 becomes 750 = 0x02EE, written as
     * 0xEE then 0x02.
     */
    private int fillAudioBytes(short[] samples, int sampleOffset, int sampleCount, float volume, byte[] output) {
        int outputIndex = 0;

        for (int index = 0; index < sampleCount; index++) {
            int sample = Math.round(samples[sampleOffset + index] * volume);
            sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
            output[outputIndex++] = (byte) (sample & 0xFF);
            output[outputIndex++] = (byte) ((sample >> 8) & 0xFF);
        }

        return outputIndex;
    }

    /**
     * Takes the thread and line out of the shared fields under the lock, so only one caller closes
     * them. The slow line operations and the join then run outside the lock.
     */
    private void stopPlaybackThread() {
        Thread threadToJoin;
        SourceDataLine lineToClose;

        synchronized (lock) {
            playing = false;
            threadToJoin = playbackThread;
            playbackThread = null;
            lineToClose = line;
            line = null;
        }

        if (lineToClose != null) {
            lineToClose.stop();
            // Audio still queued in the line was counted in framePosition but is flushed unheard,
            // so the position moves back by it.
            int unplayedFrames = (lineToClose.getBufferSize() - lineToClose.available())
                    / lineToClose.getFormat().getFrameSize();
            lineToClose.flush();
            lineToClose.close();
            synchronized (lock) {
                framePosition = Math.max(0, framePosition - unplayedFrames);
                currentPosition = (float) framePosition / sampleRate;
            }
        }

        // Waits up to 500 ms and never joins itself, for example when a track end on the playback
        // thread leads here. If the wait is interrupted, the thread's interrupt flag is restored.
        if (threadToJoin != null && threadToJoin != Thread.currentThread()) {
            try {
                threadToJoin.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The generation bump alone makes a running loader throw away its result, whether or not the
     * decoder reacts to the interrupt.
     */
    private void cancelTrackLoad() {
        Thread threadToInterrupt;
        synchronized (lock) {
            ++loadGeneration;
            loading = false;
            threadToInterrupt = loadingThread;
            loadingThread = null;
        }

        if (threadToInterrupt != null) {
            threadToInterrupt.interrupt();
        }
    }

    /**
     * The rewound framePosition is kept, so a later play resumes close to where the sound stopped.
     */
    public void pause() {
        if (!isPlaying()) {
            return;
        }

        stopPlaybackThread();
        IngameMusicPlayer.LOGGER.info("Paused");
    }

    /**
     * The current track and its samples are kept, so togglePlayPause can play it again from the
     * start without decoding it again.
     */
    public void stop() {
        cancelTrackLoad();
        stopPlaybackThread();
        synchronized (lock) {
            framePosition = 0;
            currentPosition = 0;
        }
    }

    /**
     * Plays from the current position when a track is loaded, or starts the first playlist entry
     * when none is. While a track is still loading its samples are empty, so play returns without
     * doing anything.
     */
    public void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else if (getCurrentTrack() != null) {
            play();
        } else if (!getPlaylist().isEmpty()) {
            playTrack(0);
        }
    }

    /**
     * Without shuffle the index wraps: with 5 tracks, index 4 goes to 0, and -1 goes to 0.
     */
    public void next() {
        List<MusicTrack> tracks = getPlaylist();
        if (tracks.isEmpty()) {
            return;
        }

        int nextIndex;
        synchronized (lock) {
            if (shuffle) {
                nextIndex = random.nextInt(tracks.size());
            } else {
                nextIndex = (currentTrackIndex + 1) % tracks.size();
            }
        }

        playTrack(nextIndex);
    }

    /**
     * More than 3 seconds in, this restarts the current track; otherwise it moves back with
     * wrap-around. With 5 tracks, index 0 goes to 4, and -1 goes to 3.
     */
    public void previous() {
        List<MusicTrack> tracks = getPlaylist();
        if (tracks.isEmpty()) {
            return;
        }

        boolean restartCurrent;
        synchronized (lock) {
            restartCurrent = currentPosition > 3;
        }

        if (restartCurrent) {
            seek(0);
            return;
        }

        int previousIndex;
        synchronized (lock) {
            previousIndex = (currentTrackIndex - 1 + tracks.size()) % tracks.size();
        }
        playTrack(previousIndex);
    }

    public void seek(float percentage) {
        // Read before stopping, because stopPlaybackThread clears playing.
        boolean shouldResume = isPlaying();

        stopPlaybackThread();
        synchronized (lock) {
            if (totalFrames <= 0) {
                return;
            }

            float clamped = Math.max(0, Math.min(1, percentage));
            // Example: 441000 frames at 0.5 gives frame 220500. The last frame is as far as a seek
            // goes, so seeking to the end while playing ends the track instead of restarting it.
            framePosition = Math.min(totalFrames - 1, Math.max(0, Math.round(totalFrames * clamped)));
            // With no track loaded the method has already returned above, so nothing resumes.
            currentPosition = (float) framePosition / sampleRate;
        }

        if (shouldResume) {
            play();
        }
    }

    /**
     * Converts the target to a fraction for seek; 50 s + 10 s of a 200 s track gives 0.3. Targets
     * past the end become 1, which seek limits to the last frame.
     */
    public void skipForward(float seconds) {
        float newPosition;
        float total;
        synchronized (lock) {
            newPosition = currentPosition + seconds;
            total = duration;
        }
        if (total <= 0) {
            return;
        }

        seek(Math.min(1, newPosition / total));
    }

    /**
     * A target before the start becomes 0; for example, 5 s − 10 s gives seek(0).
     */
    public void skipBackward(float seconds) {
        float newPosition;
        float total;
        synchronized (lock) {
            newPosition = currentPosition - seconds;
            total = duration;
        }
        if (total <= 0) {
            return;
        }

        seek(Math.max(0, newPosition / total));
    }

    /**
     * Recomputes seconds from the frame counter; the sampleRate check keeps it from dividing by
     * zero.
     */
    public void tick() {
        synchronized (lock) {
            if (sampleRate > 0) {
                currentPosition = (float) framePosition / sampleRate;
            }
        }
    }

    /**
     * With ONE the same index is loaded again; playTrack ignores -1, left when the track has
     * dropped out of the playlist. With ALL, or with shuffle on, next is called; with OFF and
     * shuffle off, playback stays stopped at the end.
     */
    private void handleTrackEnd() {
        RepeatMode mode;
        int index;
        synchronized (lock) {
            mode = repeatMode;
            index = currentTrackIndex;
        }

        if (mode == RepeatMode.ONE) {
            playTrack(index);
        } else if (mode == RepeatMode.ALL || shuffle) {
            next();
        }
    }

    public void setVolume(float volume) {
        synchronized (lock) {
            // For example, 1.5 becomes 1 and -0.2 becomes 0.
            this.volume = Math.max(0, Math.min(1, volume));
        }
    }

    public float getVolume() {
        synchronized (lock) {
            return volume;
        }
    }

    public void toggleShuffle() {
        synchronized (lock) {
            shuffle = !shuffle;
        }
    }

    public boolean isShuffle() {
        synchronized (lock) {
            return shuffle;
        }
    }

    public void cycleRepeatMode() {
        synchronized (lock) {
            // Moves OFF to ALL, ALL to ONE and ONE to OFF.
            repeatMode = switch (repeatMode) {
                case OFF -> RepeatMode.ALL;
                case ALL -> RepeatMode.ONE;
                case ONE -> RepeatMode.OFF;
            };
        }
    }

    public RepeatMode getRepeatMode() {
        synchronized (lock) {
            return repeatMode;
        }
    }

    public boolean isPlaying() {
        synchronized (lock) {
            return playing;
        }
    }

    public boolean isLoading() {
        synchronized (lock) {
            return loading;
        }
    }

    public MusicTrack getCurrentTrack() {
        synchronized (lock) {
            return currentTrack;
        }
    }

    /**
     * Compares file paths rather than object identity, so track objects replaced by updatePlaylist
     * still match.
     */
    public boolean isCurrentTrack(MusicTrack track) {
        synchronized (lock) {
            return currentTrack != null && track != null
                    && currentTrack.getFilePath().equals(track.getFilePath());
        }
    }

    /**
     * Returns 0 when no duration is known and never more than 1; 30 s of a 120 s track gives 0.25.
     */
    public float getProgress() {
        synchronized (lock) {
            if (duration <= 0) {
                return 0;
            }
            return Math.min(1, currentPosition / duration);
        }
    }

    public float getCurrentPosition() {
        synchronized (lock) {
            return currentPosition;
        }
    }

    public float getDuration() {
        synchronized (lock) {
            return duration;
        }
    }

}
