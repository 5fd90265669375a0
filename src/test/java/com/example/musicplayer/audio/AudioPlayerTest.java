/*
 * Checks the shared AudioPlayer end to end by playing copied tone files and reading back the raw
 * 16-bit little-endian samples that the sound device writes to the file named by sound.device.out.
 * Each test starts from a reset player, volume, repeat and shuffle, and its own empty output file,
 * so byte counts and sample values belong to one test. Tests set a playlist, start a track, then
 * poll isPlaying, isLoading, the position or the file size with Game.waitFor, since playback goes
 * on while the test thread waits.
 */
package com.example.musicplayer.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.musicplayer.Game;
import com.example.musicplayer.screen.MusicPlayerScreen;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2561;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays through the stand-in sound device, which writes what it receives to sound.device.out.
 */
class AudioPlayerTest {
    private static final AudioPlayer PLAYER = AudioPlayer.getInstance();
    /**
     * One second of 44.1 kHz stereo 16-bit output: 44100 frames × 2 channels × 2 bytes = 176400
     * bytes, which is 88200 samples, the length tone.ogg plays to.
     */
    private static final int OGG_BYTES = 44100 * 4;

    @TempDir
    static Path dir;
    static MusicTrack ogg, mp3, longMp3;
    private Path out;

    @BeforeAll
    static void start() throws Exception {
        Game.start(() -> { });
        // These tracks live in the temporary folder and reach the player only through playlist().
        ogg = new MusicTrack(Game.copy("tone.ogg", dir.resolve("tone.ogg")));
        mp3 = new MusicTrack(Game.copy("tone.mp3", dir.resolve("tone.mp3")));
        byte[] frames = Files.readAllBytes(mp3.getFilePath());
        Path longFile = dir.resolve("long.mp3");
        // Four copies of tone.mp3's bytes appended back to back give a longer MP3 of the same
        // tone, long enough for seeks of several seconds and for previous's three-second rule.
        for (int i = 0; i < 4; i++) {
            Files.write(longFile, frames, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        longMp3 = new MusicTrack(longFile);
    }

    @BeforeEach
    void reset() throws IOException {
        // shutdown then initialize clears the current track and position left by the previous test
        // before the modes are put back to their starting values.
        PLAYER.shutdown();
        PLAYER.initialize();
        PLAYER.setVolume(1);
        // The repeat mode only changes by cycling, so it is stepped until OFF, whatever mode the
        // last test left.
        while (PLAYER.getRepeatMode() != AudioPlayer.RepeatMode.OFF) {
            PLAYER.cycleRepeatMode();
        }
        if (PLAYER.isShuffle()) {
            PLAYER.toggleShuffle();
        }
        // A fresh output file per test, named through the system property, keeps one test's bytes
        // out of another's count.
        out = Files.createTempFile(dir, "out", ".raw");
        System.setProperty("sound.device.out", out.toString());
    }

    private static void playlist(MusicTrack... tracks) {
        PLAYER.updatePlaylist(List.of(tracks));
    }

    private static void waitPlaying() throws InterruptedException {
        Game.waitFor("playing", PLAYER::isPlaying, 5000);
    }

    private static void waitStopped() throws InterruptedException {
        Game.waitFor("stopped", () -> !PLAYER.isPlaying() && !PLAYER.isLoading(), 8000);
    }

    private byte[] playToEnd(int index) throws Exception {
        // Stopping and truncating first means the returned bytes hold exactly one play of the
        // track, with nothing from an earlier one.
        PLAYER.stop();
        Files.write(out, new byte[0]);
        PLAYER.playTrack(index);
        waitPlaying();
        // Waiting for playback first keeps waitStopped from passing in the moment before the track
        // has started.
        waitStopped();
        return Files.readAllBytes(out);
    }

    private long received() throws IOException {
        return Files.size(out);
    }

    private static short[] samples(byte[] bytes) {
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Counts sign flips between successive samples of the first channel, stepping by the channel
     * count; a pure tone flips twice per cycle, so 880 flips in one second is 440 cycles.
     */
    private static int signChanges(short[] samples, int channels) {
        int changes = 0;
        for (int i = channels; i < samples.length; i += channels) {
            if ((samples[i] < 0) != (samples[i - channels] < 0)) {
                changes++;
            }
        }
        return changes;
    }

    @Test
    void oggAndMp3PlayTheirDecodedSamplesScaledByTheVolume() throws Exception {
        playlist(ogg, mp3);
        // At volume 1 tone.ogg decodes to 1.0 s of stereo: 88200 samples, with 880 flips in the
        // left channel.
        short[] full = samples(playToEnd(0));
        assertEquals(1.0f, ogg.getDuration(), 0.01f);
        assertEquals(OGG_BYTES / 2, full.length);
        assertEquals(880, signChanges(full, 2), 10);

        PLAYER.setVolume(0.5f);
        short[] half = samples(playToEnd(0));
        assertEquals(full.length, half.length);
        for (int i = 0; i < full.length; i++) {
            // Scaling rounds to the nearest value as Math.round does: a sample of 1001 at half
            // volume must come out as 501, and -1001 as -500.
            assertEquals(Math.round(full[i] * 0.5f), half[i], "sample " + i);
        }

        PLAYER.setVolume(1);
        short[] mono = samples(playToEnd(1));
        assertTrue(mp3.getDuration() > 1.0f && mp3.getDuration() < 1.2f);
        // tone.mp3 is mono at 22050 samples a second, so a duration of 1.1 s gives about 24255
        // samples, within 2 of duration × 22050.
        assertEquals(mp3.getDuration() * 22050, mono.length, 2);
        // Samples 4410 to 17640 are 0.2 s to 0.8 s, skipping both ends; 792 flips in those 0.6 s
        // is 660 cycles a second.
        assertEquals(792, signChanges(Arrays.copyOfRange(mono, 4410, 17640), 1), 10);
    }

    @Test
    void pauseKeepsThePositionPlayResumesFromItAndSeekAndSkipMoveIt() throws Exception {
        playlist(longMp3);
        PLAYER.playTrack(0);
        // Pausing only after a second in makes the kept position a real midpoint, not zero.
        Game.waitFor("a second in", () -> PLAYER.getCurrentPosition() > 1, 5000);
        PLAYER.pause();
        float paused = PLAYER.getCurrentPosition();
        long size = received();
        Thread.sleep(300);
        assertFalse(PLAYER.isPlaying());
        assertEquals(paused, PLAYER.getCurrentPosition());
        // While paused, no further bytes reach the device and the position does not move, checked
        // after 300 ms.
        assertEquals(size, received());

        float duration = PLAYER.getDuration();
        // seek takes a fraction of the duration and the skips take seconds: with a 4.4 s file, 0.5
        // then +1 then -2 give 2.2 s, 3.2 s and 1.2 s.
        PLAYER.seek(0.5f);
        assertEquals(duration / 2, PLAYER.getCurrentPosition(), 0.01f);
        PLAYER.skipForward(1);
        assertEquals(duration / 2 + 1, PLAYER.getCurrentPosition(), 0.01f);
        PLAYER.skipBackward(2);
        float resumeAt = PLAYER.getCurrentPosition();
        assertEquals(duration / 2 - 1, resumeAt, 0.01f);
        // Seeking and skipping while paused do not start playback.
        assertFalse(PLAYER.isPlaying());

        size = received();
        PLAYER.togglePlayPause();
        waitPlaying();
        waitStopped();
        // Resuming plays exactly the rest from resumeAt as mono 16-bit bytes: with duration 4.4
        // and resumeAt 1.2, 3.2 × 22050 × 2 = 141120 bytes, give or take 4, and at the end the
        // position equals the duration exactly.
        assertEquals((duration - resumeAt) * 22050 * 2, received() - size, 4);
        assertEquals(duration, PLAYER.getCurrentPosition());
    }

    @Test
    void nextAndPreviousWrapPreviousAfterThreeSecondsRestartsAndShufflePicksWithinThePlaylist() throws Exception {
        playlist(ogg, mp3, longMp3);
        PLAYER.playTrack(0);
        // next and previous wrap around both ends: next from the third track gives the first, and
        // previous from the first gives the third.
        PLAYER.next();
        assertSame(mp3, PLAYER.getCurrentTrack());
        PLAYER.next();
        PLAYER.next();
        assertSame(ogg, PLAYER.getCurrentTrack());
        PLAYER.previous();
        assertSame(longMp3, PLAYER.getCurrentTrack());
        waitPlaying();
        // 0.9 of the long file is past its third second, so previous restarts the same track; the
        // previous after it, from under a second in, goes back a track.
        PLAYER.seek(0.9f);
        PLAYER.previous();
        assertSame(longMp3, PLAYER.getCurrentTrack());
        assertTrue(PLAYER.getCurrentPosition() < 1);
        PLAYER.previous();
        assertSame(mp3, PLAYER.getCurrentTrack());

        PLAYER.toggleShuffle();
        Set<MusicTrack> picked = new HashSet<>();
        // Twenty shuffled steps must stay within the three tracks and reach more than one of them.
        for (int i = 0; i < 20; i++) {
            PLAYER.next();
            picked.add(PLAYER.getCurrentTrack());
        }
        assertTrue(Set.of(ogg, mp3, longMp3).containsAll(picked));
        assertTrue(picked.size() > 1);
    }

    @Test
    void atTheNaturalEndRepeatOnePlaysAgainAllMovesOnAndOffStops() throws Exception {
        playlist(ogg, mp3);
        // Two steps from OFF reach ONE, and two more reach ALL; the third pair leaves a mode in
        // which the track plays once and stops.
        PLAYER.cycleRepeatMode();
        PLAYER.cycleRepeatMode();
        assertEquals(AudioPlayer.RepeatMode.ONE, PLAYER.getRepeatMode());
        PLAYER.playTrack(0);
        // More than 1.2 × OGG_BYTES (211680 bytes) can only be written if tone.ogg started a
        // second time, and it is still the current track.
        Game.waitFor("played again", () -> out.toFile().length() > OGG_BYTES * 1.2, 8000);
        assertSame(ogg, PLAYER.getCurrentTrack());

        PLAYER.cycleRepeatMode();
        PLAYER.cycleRepeatMode();
        assertEquals(AudioPlayer.RepeatMode.ALL, PLAYER.getRepeatMode());
        PLAYER.playTrack(0);
        Game.waitFor("moved on", () -> PLAYER.getCurrentTrack() == mp3, 8000);

        PLAYER.cycleRepeatMode();
        PLAYER.cycleRepeatMode();
        playToEnd(0);
        Thread.sleep(300);
        assertSame(ogg, PLAYER.getCurrentTrack());
        assertFalse(PLAYER.isPlaying());
        // Exactly OGG_BYTES means one play and no restart; after the natural end the finished
        // track stays current while nothing plays.
        assertEquals(OGG_BYTES, received());
    }

    @Test
    void stopPauseNextAndSeekNeverAutoAdvance() throws Exception {
        playlist(ogg, mp3, longMp3);
        // One step leaves OFF, so a real natural end would move on; the checks below show that
        // pause, stop and next do not count as one.
        PLAYER.cycleRepeatMode();
        PLAYER.playTrack(0);
        waitPlaying();
        PLAYER.seek(0.2f);
        PLAYER.pause();
        // 1.5 s is longer than the 0.8 s left after seeking to 0.2, so an advance at the track's
        // end would show here.
        Thread.sleep(1500);
        assertSame(ogg, PLAYER.getCurrentTrack());
        PLAYER.togglePlayPause();
        PLAYER.stop();
        Thread.sleep(1500);
        assertSame(ogg, PLAYER.getCurrentTrack());
        assertFalse(PLAYER.isPlaying());
        PLAYER.next();
        waitPlaying();
        // Each next moves one step, ogg to mp3 to longMp3.
        PLAYER.next();
        assertSame(longMp3, PLAYER.getCurrentTrack());

        PLAYER.playTrack(0);
        // The position can reach the duration while isPlaying is still true as the last audio
        // drains; a stop in that moment must not count as a natural end.
        Game.waitFor("draining", () -> PLAYER.isPlaying() && PLAYER.getCurrentPosition() == PLAYER.getDuration(), 5000);
        PLAYER.stop();
        Thread.sleep(500);
        assertSame(ogg, PLAYER.getCurrentTrack());
        assertFalse(PLAYER.isPlaying());
    }

    @Test
    void anUnsupportedOrBrokenFileClearsTheCurrentTrackAndTheNextGoodTrackStillPlays() throws Exception {
        MusicTrack brokenOgg = new MusicTrack(Files.writeString(dir.resolve("broken.ogg"), "not audio"));
        MusicTrack brokenMp3 = new MusicTrack(Files.writeString(dir.resolve("broken.mp3"), "not audio"));
        MusicTrack flac = new MusicTrack(Game.copy("tone.ogg", dir.resolve("tone.flac")));
        playlist(brokenOgg, brokenMp3, flac, ogg);
        // Text posing as ogg or mp3, and an ogg stream under a .flac name, each leave no current
        // track once loading stops, and the good track after them still plays.
        for (int index = 0; index < 3; index++) {
            PLAYER.playTrack(index);
            waitStopped();
            assertNull(PLAYER.getCurrentTrack());
        }
        PLAYER.playTrack(3);
        waitPlaying();
        assertSame(ogg, PLAYER.getCurrentTrack());
    }

    @Test
    void thePlayerBarsPlayNextProgressAndVolumeDriveThePlayer() throws Exception {
        playlist(ogg, mp3);
        // The clicks below hit the player bar at the panel's bottom, where x 300 is the panel's
        // middle (12 + 576 / 2).
        Game.client.method_1507(new MusicPlayerScreen(class_2561.method_43471("gui.musicplayer.title")));
        // (301, 346) toggles play and pause, and (348, 346) moves to the next track, as the
        // asserted track changes show.
        Game.click(301, 346);
        waitPlaying();
        assertSame(ogg, PLAYER.getCurrentTrack());
        Game.click(348, 346);
        assertSame(mp3, PLAYER.getCurrentTrack());
        waitPlaying();
        // A click at x 300 on the progress bar seeks to about half the track, hence the 0.49
        // allowance.
        Game.click(300, 331);
        assertTrue(PLAYER.getCurrentPosition() >= PLAYER.getDuration() * 0.49f);
        // (535, 355) on the volume control sets 0.5.
        Game.click(535, 355);
        assertEquals(0.5f, PLAYER.getVolume(), 0.001f);
        Game.click(301, 346);
        assertFalse(PLAYER.isPlaying());
    }
}
