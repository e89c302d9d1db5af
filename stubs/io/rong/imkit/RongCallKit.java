// Stand-in for the app's customised Rong call kit entry io.rong.imkit.RongCallKit: starting a
// one-to-one call opens SingleCallActivity for that peer (by name; the portrait is not shown).
// There is no media connection.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class RongCallKit {
    public enum CallMediaType {
        CALL_MEDIA_TYPE_AUDIO
    }

    public static void startSingleCall(Context context, String targetId, String nickname,
                                       String headimageUrl, CallMediaType mediaType) {
        Intent intent = new Intent(context, SingleCallActivity.class)
                .putExtra(SingleCallActivity.EXTRA_TARGET_ID, targetId)
                .putExtra(SingleCallActivity.EXTRA_NICKNAME, nickname);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
