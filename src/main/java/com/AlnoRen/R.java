package com.AlnoRen;

public final class R {
    public static final class attr {
        public static final int LEBtnState1Cmd = 0x7f0100ae;
        public static final int LEBtnState1CmdRes = 0x7f0100b1;
        public static final int LEBtnState1CmdTitle = 0x7f0100ab;
        public static final int LEBtnState2Cmd = 0x7f0100af;
        public static final int LEBtnState2CmdRes = 0x7f0100b2;
        public static final int LEBtnState2CmdTitle = 0x7f0100ac;
        public static final int LEBtnState3Cmd = 0x7f0100b0;
        public static final int LEBtnState3CmdRes = 0x7f0100b3;
        public static final int LEBtnState3CmdTitle = 0x7f0100ad;
        public static final int posX = 0x7f0100a9;
        public static final int posY = 0x7f0100aa;
    }
    public static final class drawable {
        public static final int button_hilight = 0x7f020033;
        public static final int button_normal = 0x7f020034;
        public static final int button_pressed = 0x7f020035;
        public static final int ic_launcher = 0x7f02003f;
        public static final int mybutton = 0x7f020040;
        public static final int myradio = 0x7f020041;
        public static final int radio_click = 0x7f020044;
        public static final int radio_hilight = 0x7f020045;
        public static final int radio_normal = 0x7f020046;
    }
    public static final class id {
        public static final int imageButton = 0x7f0900a0;
        public static final int radioButton1 = 0x7f09009c;
        public static final int radioButton2 = 0x7f09009d;
        public static final int radioButton3 = 0x7f09009f;
        public static final int radioGroup1 = 0x7f09009b;
        public static final int tvTitle = 0x7f09009e;
    }
    public static final class layout {
        public static final int blebutton2state = 0x7f03001a;
        public static final int blebutton3state = 0x7f03001b;
        public static final int blebuttonread = 0x7f03001c;
        public static final int blebuttonwrite = 0x7f03001d;
    }
    public static final class string {
        public static final int app_name = 0x7f0a0010;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0b00eb;
        public static final int AppTheme = 0x7f0b00ec;
    }
    public static final class styleable {
        public static final int[] LECmdsStyleDef = {
            0x7f0100a9, 0x7f0100aa, 0x7f0100ab, 0x7f0100ac,
            0x7f0100ad, 0x7f0100ae, 0x7f0100af, 0x7f0100b0,
            0x7f0100b1, 0x7f0100b2, 0x7f0100b3
        };
        public static final int LECmdsStyleDef_LEBtnState1Cmd = 5;
        public static final int LECmdsStyleDef_LEBtnState1CmdRes = 8;
        public static final int LECmdsStyleDef_LEBtnState1CmdTitle = 2;
        public static final int LECmdsStyleDef_LEBtnState2Cmd = 6;
        public static final int LECmdsStyleDef_LEBtnState2CmdRes = 9;
        public static final int LECmdsStyleDef_LEBtnState2CmdTitle = 3;
        public static final int LECmdsStyleDef_LEBtnState3Cmd = 7;
        public static final int LECmdsStyleDef_LEBtnState3CmdRes = 10;
        public static final int LECmdsStyleDef_LEBtnState3CmdTitle = 4;
        public static final int LECmdsStyleDef_posX = 0;
        public static final int LECmdsStyleDef_posY = 1;
    }
}
