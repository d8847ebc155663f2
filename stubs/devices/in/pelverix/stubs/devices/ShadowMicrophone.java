// Stand-in for the microphone under Robolectric (a device).
package in.pelverix.stubs.devices;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * STAND-IN for the microphone under Robolectric (a device, not rebuilt here). What it "records" is
 * silence: on stop it writes one second of zeros at the set bit rate per second that passed on the
 * clock since start. Like a real recorder, stopping before any time has passed fails, as no audio
 * was captured.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

    private long startedAt;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        long seconds = (SystemClock.uptimeMillis() - startedAt) / 1000;
        if (seconds == 0) throw new IllegalStateException("stop failed: no audio was captured");
        int bytesPerSecond = Math.max(getAudioEncodingBitRate(), 8000) / 8;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[(int) (bytesPerSecond * seconds)]);
        } catch (IOException e) {
            throw new IllegalStateException("stop failed: " + e.getMessage(), e);
        }
    }
}
