package de.valroto.chat;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int root = 0x7f08008c;
        public static int tabs = 0x7f0800ad;
        public static int messages = 0x7f080071;
        public static int replyBar = 0x7f080086;
        public static int replyText = 0x7f080088;
        public static int replyCancel = 0x7f080087;
        public static int input = 0x7f080065;
        public static int attachBtn = 0x7f08003e;
        public static int sendBtn = 0x7f08009d;
        public static int bubble = 0x7f080042;
        public static int bubbleRow = 0x7f080045;
        public static int bubbleBox = 0x7f080043;
        public static int name = 0x7f080075;
        public static int quote = 0x7f080083;
        public static int image = 0x7f080063;
        public static int reactionsRow = 0x7f080085;
        public static int meta = 0x7f080072;
        public static int menuBtn = 0x7f08006f;
        public static int statusDot = 0x7f0800a8;
        public static int statusText = 0x7f0800a9;
        public static int titleView = 0x7f0800c2;
        public static int bubbleMenu = 0x7f080044;
        public static int loginScroll = 0x7f08006e;
        public static int error = 0x7f080057;
        public static int username = 0x7f0800ca;
        public static int password = 0x7f08007f;
        public static int loginBtn = 0x7f08006d;
        public static int searchBtn = 0x7f080091;
    }

    public static final class layout {
        private layout() {}
        public static int activity_chat = 0x7f0b001c;
        public static int item_message = 0x7f0b0022;
        public static int activity_login = 0x7f0b001e;
        public static int activity_image = 0x7f0b001d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_FoxChat = 0x7f0e010a;
        public static int Theme_FoxChat_Fullscreen = 0x7f0e010b;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f050023;
        public static int panel = 0x7f05004b;
        public static int panel2 = 0x7f05004c;
        public static int line = 0x7f05003b;
        public static int text = 0x7f050063;
        public static int muted = 0x7f050048;
        public static int accent = 0x7f050019;
        public static int accent2 = 0x7f05001a;
        public static int danger = 0x7f050030;
        public static int chip_bg = 0x7f05002f;
        public static int quote_bg = 0x7f050055;
        public static int bubble_other = 0x7f05002a;
        public static int status_ok = 0x7f05005c;
    }

    public static final class drawable {
        private drawable() {}
        public static int chip_bg = 0x7f07005a;
        public static int chip_mine = 0x7f07005b;
        public static int dot_green = 0x7f07005d;
        public static int dot_gray = 0x7f07005c;
        public static int bubble_other = 0x7f070057;
        public static int bubble_own = 0x7f070058;
        public static int bubble_quote = 0x7f070059;
        public static int ic_attach = 0x7f07005e;
        public static int tab_bg = 0x7f070074;
        public static int tab_bg_active = 0x7f070075;
        public static int ic_search = 0x7f070065;
        public static int quote_bg = 0x7f070073;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }
}
