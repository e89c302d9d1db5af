// Stand-in for android.net.sip.SipAudioCall (SIP is absent from android-all 15): one end of a call
// between two profiles open in this process. There is no audio path; every listener callback runs
// on SipManager's event thread, off the main thread.
package android.net.sip;

import java.util.concurrent.ScheduledFuture;

public class SipAudioCall {
    private final SipProfile peerProfile;
    private volatile Listener listener;
    /** The far end, when the peer's profile is open in this process. */
    SipAudioCall other;
    /** Ends an unanswered outgoing call when its timeout runs out. */
    ScheduledFuture<?> noAnswer;
    private boolean established;
    private boolean ended;
    private volatile boolean muted;

    SipAudioCall(SipProfile peerProfile, Listener listener) {
        this.peerProfile = peerProfile;
        this.listener = listener;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    Listener listener() {
        return listener != null ? listener : new Listener();
    }

    public SipProfile getPeerProfile() {
        return peerProfile;
    }

    public void startAudio() {
    }

    public void setSpeakerMode(boolean speakerMode) {
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMute() {
        muted = !muted;
    }

    /** Answers an incoming call: both ends get onCallEstablished, the caller's first. */
    public void answerCall(int timeout) throws SipException {
        if (other == null) {
            throw new SipException("not an incoming call");
        }
        SipManager.EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                if (ended || established) {
                    return;
                }
                if (other.noAnswer != null) {
                    other.noAnswer.cancel(false);
                }
                established = true;
                other.established = true;
                other.listener().onCallEstablished(other);
                listener().onCallEstablished(SipAudioCall.this);
            }
        });
    }

    /** Hangs up: each end that has not ended yet gets onCallEnded, this one first. */
    public void endCall() throws SipException {
        SipManager.EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                end();
            }
        });
    }

    /** Runs on the event thread. */
    void end() {
        if (ended) {
            return;
        }
        ended = true;
        if (noAnswer != null) {
            noAnswer.cancel(false);
        }
        listener().onCallEnded(this);
        if (other != null) {
            other.end();
        }
    }

    boolean isEstablished() {
        return established;
    }

    public static class Listener {
        public void onCalling(SipAudioCall call) {
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }
}
