package mst.android.finger2mail;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int button_focused=0x7f020001;
        public static final int button_normal=0x7f020002;
        public static final int button_pressed=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int send=0x7f020005;
    }
    public static final class id {
        public static final int exceptionview=0x7f050008;
        public static final int invalidMail=0x7f050002;
        public static final int mailadres=0x7f050000;
        public static final int mailadres_edit=0x7f050001;
        public static final int native_send=0x7f050003;
        public static final int sendmail_button=0x7f050004;
        public static final int status_icon=0x7f050005;
        public static final int status_progress=0x7f050007;
        public static final int status_text=0x7f050006;
    }
    public static final class layout {
        public static final int alert_dialog_text_entry=0x7f030000;
        public static final int control=0x7f030001;
        public static final int download_progress=0x7f030002;
        public static final int dropdown=0x7f030003;
        public static final int exception_dialog=0x7f030004;
        public static final int imagebutton=0x7f030005;
        public static final int main=0x7f030006;
    }
    public static final class string {
        public static final int alert_dialog_cancel=0x7f040003;
        public static final int alert_dialog_ok=0x7f040002;
        public static final int app_name=0x7f040000;
        public static final int clear=0x7f04000e;
        public static final int close=0x7f040008;
        public static final int configuration=0x7f040004;
        public static final int exceptiontext=0x7f040007;
        public static final int invalidMail=0x7f040009;
        public static final int mail_sended=0x7f04000c;
        public static final int mailadres=0x7f040001;
        public static final int native_send=0x7f04000d;
        public static final int no_internet_connection=0x7f04000a;
        public static final int send=0x7f040005;
        public static final int sending=0x7f040006;
        public static final int sending_with_mail_client=0x7f04000b;
    }
}
