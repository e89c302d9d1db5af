// Stand-in for android.net.sip.SipProfile (SIP is absent from android-all 15): a user name at a
// domain, written as "sip:user@domain".
package android.net.sip;

public class SipProfile {
    private final String userName;
    private final String domain;

    private SipProfile(String userName, String domain) {
        this.userName = userName;
        this.domain = domain;
    }

    /** Reads "user@domain" with or without the "sip:" prefix. */
    static SipProfile parse(String uri) {
        String s = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = s.indexOf('@');
        return at < 0 ? new SipProfile(s, "") : new SipProfile(s.substring(0, at), s.substring(at + 1));
    }

    public String getUserName() {
        return userName;
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    public static class Builder {
        private final String userName;
        private final String domain;

        public Builder(String userName, String domain) {
            this.userName = userName;
            this.domain = domain;
        }

        /** Nothing checks passwords in-process. */
        public Builder setPassword(String password) {
            return this;
        }

        public SipProfile build() {
            return new SipProfile(userName, domain);
        }
    }
}
