/*
 * Records microphone audio to an AAC file in the app's external cache and hands the file back on
 * stop. startRecording configures and starts one MediaRecorder held in a field. stopRecording and
 * cancelRecording release it and null the field, so the next start builds a new one.
 */
package in.pelverix.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
    private MediaRecorder recorder = null;
    private String outputFilePath = null;

    public AudioRecorder() {}

    public void startRecording(Context context, String fileName) throws IOException {
        outputFilePath = context.getExternalCacheDir().getAbsolutePath() + "/" + fileName;
        
        if (recorder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                recorder = new MediaRecorder(context);
            } else {
                recorder = new MediaRecorder();
            }
        }
        // MediaRecorder needs this order: the source first, then the format, then the file and
        // encoder, then prepare before start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputFilePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(128000);

        recorder.prepare();
        recorder.start();
    }

    public File stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                if (outputFilePath != null) {
                    // Clean up the partially/empty file
                    new File(outputFilePath).delete();
                }
                return null;
            } finally {
                // This runs on both paths, so the field is null after any stop.
                recorder.release();
                recorder = null;
            }
            return new File(outputFilePath);
        }
        return null;
    }

    public void cancelRecording() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (outputFilePath != null) {
            new File(outputFilePath).delete(); // Delete the partial audio
        }
    }
}
