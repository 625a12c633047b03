package com.beltelor.mapsdownloader;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int logo=0x7f020002;
    }
    public static final class id {
        public static final int button1=0x7f070008;
        public static final int editTextPwd=0x7f070007;
        public static final int editTextUser=0x7f070005;
        public static final int frameLayoutBackground=0x7f070000;
        public static final int imageView1=0x7f070001;
        public static final int linearLayoutLogin=0x7f070003;
        public static final int menu_settings=0x7f07000b;
        public static final int progressBar1=0x7f07000a;
        public static final int textView1=0x7f070002;
        public static final int textView2=0x7f070004;
        public static final int textView3=0x7f070006;
        public static final int textViewStatus=0x7f070009;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f060000;
    }
    public static final class string {
        public static final int _OK=0x7f04000c;
        public static final int access_denied=0x7f04000b;
        public static final int app_name=0x7f040000;
        public static final int application=0x7f04000e;
        public static final int downloading=0x7f04000d;
        public static final int files_to_download=0x7f040005;
        public static final int finished_successfully=0x7f04000a;
        public static final int finished_with_errors=0x7f040009;
        public static final int intro_text=0x7f040004;
        public static final int menu_settings=0x7f040001;
        public static final int no_files_to_download=0x7f040006;
        public static final int password=0x7f040008;
        public static final int start_download=0x7f040003;
        public static final int title_activity_main=0x7f040002;
        public static final int unknown_site_error=0x7f04000f;
        public static final int user_name=0x7f040007;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
