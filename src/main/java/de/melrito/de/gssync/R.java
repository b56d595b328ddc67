package de.melrito.de.gssync;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int message=0x7f060000;
        public static final int message_bottom=0x7f060006;
        public static final int ok_button=0x7f060007;
        public static final int password_edit=0x7f060005;
        public static final int url_edit=0x7f060001;
        public static final int url_fixed=0x7f060002;
        public static final int username_edit=0x7f060003;
        public static final int username_fixed=0x7f060004;
    }
    public static final class layout {
        public static final int login_activity=0x7f030000;
    }
    public static final class string {
        public static final int label=0x7f050000;
        public static final int login_activity_loginfail_text_both=0x7f050005;
        public static final int login_activity_loginfail_text_pwonly=0x7f050006;
        public static final int login_activity_newaccount_text=0x7f050007;
        public static final int login_activity_ok_button=0x7f050003;
        public static final int login_activity_password_label=0x7f050002;
        public static final int login_activity_password_optional=0x7f050009;
        public static final int login_activity_url_label=0x7f050008;
        public static final int login_activity_username_label=0x7f050001;
        public static final int ui_activity_authenticating=0x7f050004;
    }
    public static final class xml {
        public static final int authenticator=0x7f040000;
        public static final int contacts=0x7f040001;
        public static final int syncadapter=0x7f040002;
    }
}
