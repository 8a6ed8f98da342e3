package com.ralvedor.vampLite;

public final class R {
    public static final class array {
        public static final int Names=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int border=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int next=0x7f020003;
        public static final int pause=0x7f020004;
        public static final int play=0x7f020005;
        public static final int splash=0x7f020006;
        public static final int transparentbackground=0x7f020007;
    }
    public static final class id {
        public static final int ImageView01=0x7f070004;
        public static final int artistalbum=0x7f070007;
        public static final int buttCont=0x7f070003;
        public static final int button1=0x7f070000;
        public static final int button2=0x7f070001;
        public static final int button3=0x7f070002;
        public static final int icon=0x7f070005;
        public static final int trackname=0x7f070006;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int splash=0x7f030001;
        public static final int statusbar=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int by=0x7f050006;
        public static final int emptyQueue=0x7f050012;
        public static final int fancy=0x7f05001c;
        public static final int goodbye=0x7f05000f;
        public static final int hello=0x7f050000;
        public static final int musVol=0x7f050014;
        public static final int name=0x7f05001e;
        public static final int next=0x7f050010;
        public static final int notAvail=0x7f050002;
        public static final int nowPlaying=0x7f050005;
        public static final int pause=0x7f050008;
        public static final int pausing=0x7f05001a;
        public static final int play=0x7f050003;
        public static final int press=0x7f05001b;
        public static final int q=0x7f050007;
        public static final int queue=0x7f050004;
        public static final int queuedUp=0x7f050013;
        public static final int restart=0x7f05000e;
        public static final int resume=0x7f05000b;
        public static final int resuming=0x7f050017;
        public static final int sorry=0x7f050011;
        public static final int sorry2=0x7f050019;
        public static final int speakVol=0x7f050015;
        public static final int start=0x7f05000c;
        public static final int stop=0x7f05000d;
        public static final int stopping=0x7f050018;
        public static final int updates=0x7f05001d;
        public static final int voice=0x7f050016;
        public static final int volDown=0x7f05000a;
        public static final int volUp=0x7f050009;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
