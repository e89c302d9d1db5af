// Stand-in for android.net.sip.SipException (SIP is absent from android-all 15): the checked
// error the app's SIP calls declare.
package android.net.sip;

public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }
}
