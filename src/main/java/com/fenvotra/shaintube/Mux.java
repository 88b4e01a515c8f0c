/*
 * Merges the first video track of one file with the first audio track of another into an MPEG-4
 * file by copying compressed samples, never decoding them. merge opens one extractor per input,
 * registers both track formats with a MediaMuxer and starts it. writeAll then drains the video
 * track and then the audio track through one shared direct buffer. After stop, durationOf reopens
 * the output so its longest track can be compared with the longer input. Any exception turns into
 * false, and the extractors and muxer are released in finally.
 */
package com.fenvotra.shaintube;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;

/** Muxes a separate video-only + audio-only pair into one MP4 using framework
 *  MediaExtractor/MediaMuxer. Stream-copies (no re-encode) so it's fast and
 *  lossless. Returns true only if a coherent file with both tracks was produced. */
public class Mux {

    // Largest allowed gap between the output's duration and the longest input
    // duration before the merge counts as failed.
    private static final long DURATION_TOLERANCE_US = 1_500_000L; // 1.5s

    public static boolean merge(File videoOnly, File audioOnly, File out) {
        MediaExtractor ve = new MediaExtractor();
        MediaExtractor ae = new MediaExtractor();
        MediaMuxer mux = null;
        try {
            ve.setDataSource(videoOnly.getAbsolutePath());
            ae.setDataSource(audioOnly.getAbsolutePath());

            // -1 means no track found yet. Only the first matching track in each file is used, and
            // tracks without a MIME type are skipped.
            int vt = -1, at = -1;
            for (int i = 0; i < ve.getTrackCount(); i++) {
                String mime = ve.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) { vt = i; break; }
            }
            for (int i = 0; i < ae.getTrackCount(); i++) {
                String mime = ae.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { at = i; break; }
            }
            if (vt < 0 || at < 0) return false;

            // Selecting the track makes readSampleData and advance walk only that track's samples.
            ve.selectTrack(vt);
            ae.selectTrack(at);
            MediaFormat vf = ve.getTrackFormat(vt);
            MediaFormat af = ae.getTrackFormat(at);
            // A missing duration becomes 0. When both durations are 0, target is 0 and the
            // duration check further down is skipped.
            long vDurUs = vf.containsKey(MediaFormat.KEY_DURATION)
                    ? vf.getLong(MediaFormat.KEY_DURATION) : 0;
            long aDurUs = af.containsKey(MediaFormat.KEY_DURATION)
                    ? af.getLong(MediaFormat.KEY_DURATION) : 0;
            int vBuf = vf.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? vf.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
            int aBuf = af.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? af.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
            int rot = vf.containsKey(MediaFormat.KEY_ROTATION)
                    ? vf.getInteger(MediaFormat.KEY_ROTATION) : 0;

            // The buffer is at least 4 MiB, or the larger sample-size hint plus 1 MiB. For
            // example, hints of 6,000,000 and 8,192 give 7,048,576 bytes. One buffer serves both
            // tracks because they are written one after the other.
            ByteBuffer buf = ByteBuffer.allocateDirect(Math.max(4 * 1024 * 1024,
                    Math.max(vBuf, aBuf) + 1024 * 1024));
            mux = new MediaMuxer(out.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // MediaMuxer only accepts an orientation hint before start(). A failure here is
            // ignored and the merge goes on.
            if (rot != 0) try { mux.setOrientationHint(rot); } catch (Throwable ignored) {}

            // addTrack must come before start(). The returned ids belong to the muxer and are
            // unrelated to vt and at.
            int mvt = mux.addTrack(vf), mat = mux.addTrack(af);
            mux.start();

            long vWritten = writeAll(ve, mux, mvt, buf);
            long aWritten = writeAll(ae, mux, mat, buf);

            // stop() finalizes the file, and durationOf needs it finalized before it can parse the
            // output.
            mux.stop();
            if (vWritten <= 0 || aWritten <= 0) { return false; }
            // Verify the output's duration is coherent with the inputs.
            long target = Math.max(vDurUs, aDurUs);
            long outDur = durationOf(out);
            // The check is skipped when either duration is unknown (0). For example, with inputs
            // of 10,000,000 and 9,800,000 µs, an output of 8,000,000 µs differs by 2,000,000 µs,
            // which exceeds the tolerance, so the method returns false.
            if (target > 0 && outDur > 0 && Math.abs(outDur - target) > DURATION_TOLERANCE_US) {
                // Truncated merge → treat as failure.
                return false;
            }
            return out.length() > 0;

        } catch (Throwable t) {
            return false;
        } finally {
            // Each release has its own guard, so a failure in one release does not skip the
            // others.
            try { if (mux != null) mux.release(); } catch (Exception ignored) {}
            try { ve.release(); } catch (Exception ignored) {}
            try { ae.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Copies every remaining sample of the selected track and returns how many were written. The
     * loop ends when readSampleData returns a negative size at end of stream. The sample time and
     * flags, such as the sync-frame flag, are passed through unchanged.
     */
    private static long writeAll(MediaExtractor ex, MediaMuxer mux, int trackOut,
                                 ByteBuffer buf) {
        long n = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            info.offset = 0;
            info.size = ex.readSampleData(buf, 0);
            if (info.size < 0) break;
            info.presentationTimeUs = ex.getSampleTime();
            info.flags = ex.getSampleFlags();
            mux.writeSampleData(trackOut, buf, info);
            n++;
            ex.advance();
        }
        return n;
    }

    /**
     * Returns the largest KEY_DURATION over all tracks. It returns 0 when no track carries a
     * duration or when the file cannot be opened.
     */
    private static long durationOf(File f) {
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(f.getAbsolutePath());
            long best = 0;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat fmt = ex.getTrackFormat(i);
                if (fmt.containsKey(MediaFormat.KEY_DURATION))
                    best = Math.max(best, fmt.getLong(MediaFormat.KEY_DURATION));
            }
            return best;
        } catch (Throwable t) {
            return 0;
        } finally {
            try { ex.release(); } catch (Throwable ignored) {}
        }
    }
}
