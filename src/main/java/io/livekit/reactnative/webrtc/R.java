package io.livekit.reactnative.webrtc;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int media_projection_notification_title = 0x7f130153;
        public static int media_projection_notification_text = 0x7f130152;
        public static int ongoing_notification_channel_name = 0x7f13019d;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f14000d;
    }
}
