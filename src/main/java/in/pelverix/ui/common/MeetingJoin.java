/*
 * Opens a meeting's join address with whatever app handles viewing it, taking the Jitsi link first
 * and the plain meeting link when that is null or empty. A toast tells the user when neither link
 * exists or when no app opens it.
 */
package in.pelverix.ui.common;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import in.pelverix.data.models.MeetingModel;

/**
 * Join, as every meetings list does it: the meeting's link opens in whatever app shows it.
 */
public final class MeetingJoin {

    private MeetingJoin() {}

    public static void open(Fragment fragment, MeetingModel meeting) {
        String joinLink = meeting.getJitsiJoinLink();
        if (joinLink == null || joinLink.isEmpty()) {
            joinLink = meeting.getMeetingLink();
        }
        if (joinLink != null && !joinLink.isEmpty()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(joinLink));
                fragment.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(fragment.getContext(), "Could not open link", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(fragment.getContext(), "Meeting link not available yet", Toast.LENGTH_SHORT).show();
        }
    }
}
