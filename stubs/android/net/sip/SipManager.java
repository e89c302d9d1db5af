// Stand-in for android.net.sip.SipManager (SIP is absent from android-all 15): registration and
// calls stay inside this process. open() keeps a local profile with the PendingIntent that
// announces its incoming calls; makeAudioCall() to another open profile sends that intent with
// the call's id (EXTRA_CALL_ID), and takeAudioCall() picks the call up from it. A call nobody
// answers ends with onError and onCallEnded when its timeout runs out.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SipManager {
    static final String EXTRA_CALL_ID = "sip_call_id";
    static final int ERROR_NO_ANSWER = -1;

    /** The thread all SIP listener callbacks run on, in order. */
    static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "sip-events");
                    t.setDaemon(true);
                    return t;
                }
            });
    private static final Map<String, PendingIntent> OPEN =
            Collections.synchronizedMap(new HashMap<String, PendingIntent>());
    private static final Map<String, SipAudioCall> INCOMING =
            Collections.synchronizedMap(new HashMap<String, SipAudioCall>());
    private static final AtomicInteger nextCallId = new AtomicInteger();

    private final Context context;

    private SipManager(Context context) {
        this.context = context;
    }

    /**
     * This stub always returns a manager. The platform's newInstance returns null where the SIP
     * API is not supported.
     */
    public static SipManager newInstance(Context context) {
        return new SipManager(context.getApplicationContext());
    }

    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
                     SipRegistrationListener listener) throws SipException {
        OPEN.put(localProfile.getUriString(), incomingCallPendingIntent);
        if (listener != null) {
            setRegistrationListener(localProfile.getUriString(), listener);
        }
    }

    /** An open profile counts as registered at once. */
    public void setRegistrationListener(final String localProfileUri,
                                        final SipRegistrationListener listener) throws SipException {
        checkOpen(localProfileUri);
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                listener.onRegistering(localProfileUri);
                listener.onRegistrationDone(localProfileUri, 0);
            }
        });
    }

    /**
     * The platform's close also ends the profile's registration. This stub only drops the stored
     * intent, and registration listeners hear nothing.
     */
    public void close(String localProfileUri) throws SipException {
        OPEN.remove(localProfileUri);
    }

    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
                                      SipAudioCall.Listener listener, int timeout) throws SipException {
        checkOpen(localProfileUri);
        final SipProfile peer = SipProfile.parse(peerProfileUri);
        final SipAudioCall call = new SipAudioCall(peer, listener);
        final PendingIntent peerIntent = OPEN.get(peer.getUriString());
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                call.listener().onCalling(call);
            }
        });
        if (peerIntent != null) {
            SipAudioCall incoming = new SipAudioCall(SipProfile.parse(localProfileUri), null);
            incoming.other = call;
            call.other = incoming;
            String id = String.valueOf(nextCallId.incrementAndGet());
            INCOMING.put(id, incoming);
            final Intent fillIn = new Intent().putExtra(EXTRA_CALL_ID, id);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        peerIntent.send(context, 0, fillIn);
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            });
            EVENTS.execute(new Runnable() {
                @Override
                public void run() {
                    call.listener().onRingingBack(call);
                }
            });
        }
        call.noAnswer = EVENTS.schedule(new Runnable() {
            @Override
            public void run() {
                if (!call.isEstablished()) {
                    call.listener().onError(call, ERROR_NO_ANSWER, "no answer");
                    call.end();
                }
            }
        }, timeout, TimeUnit.SECONDS);
        return call;
    }

    /** Picks up the call whose id the incoming-call intent carries; the listener hears it ring. */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
            throws SipException {
        String id = incomingCallIntent.getStringExtra(EXTRA_CALL_ID);
        final SipAudioCall call = id == null ? null : INCOMING.remove(id);
        if (call == null) {
            throw new SipException("no incoming call in this intent");
        }
        call.setListener(listener);
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                call.listener().onRinging(call, call.getPeerProfile());
            }
        });
        return call;
    }

    private static void checkOpen(String localProfileUri) throws SipException {
        if (!OPEN.containsKey(localProfileUri)) {
            throw new SipException("profile not open: " + localProfileUri);
        }
    }
}
