package radio.brasov;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bgred=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int button1=0x7f050001;
        public static final int buttonPlay=0x7f050002;
        public static final int buttonStop=0x7f050003;
        public static final int linearLayout1=0x7f050004;
        public static final int seekBar1=0x7f050005;
        public static final int textView1=0x7f050000;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int about_text=0x7f040005;
        public static final int app_name=0x7f040000;
        public static final int button_back_caption=0x7f040006;
        public static final int button_play_caption=0x7f040001;
        public static final int button_stop_caption=0x7f040002;
        public static final int i=0x7f040007;
        public static final int local_service_started=0x7f040004;
        public static final int station_url=0x7f040003;
    }
}
