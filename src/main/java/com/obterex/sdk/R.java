package com.obterex.sdk;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int cg__rate_appstore = 0x7f100049;
        public static final int cg__rate_close = 0x7f10004a;
        public static final int cg__rate_desc = 0x7f10004b;
        public static final int cg__rate_feedback = 0x7f10004c;
        public static final int cg__rate_title = 0x7f10004d;
        public static final int fp__error_0 = 0x7f1000cd;
        public static final int fp__error_0100 = 0x7f1000ce;
        public static final int fp__error_0101 = 0x7f1000cf;
        public static final int fp__error_0102 = 0x7f1000d0;
        public static final int fp__error_0103 = 0x7f1000d1;
        public static final int fp__error_0104 = 0x7f1000d2;
        public static final int fp__error_1101 = 0x7f1000d3;
        public static final int fp__error_1102 = 0x7f1000d4;
        public static final int fp__error_1103 = 0x7f1000d5;
        public static final int fp__error_1104 = 0x7f1000d6;
        public static final int fp__error_1105 = 0x7f1000d7;
        public static final int fp__error_1106 = 0x7f1000d8;
        public static final int fp__error_1107 = 0x7f1000d9;
        public static final int fp__error_1108 = 0x7f1000da;
        public static final int fp__error_1109 = 0x7f1000db;
        public static final int fp__error_1110 = 0x7f1000dc;
        public static final int fp__error_1111 = 0x7f1000dd;
        public static final int fp__error_1112 = 0x7f1000de;
        public static final int fp__error_1113 = 0x7f1000df;
        public static final int fp__error_1114 = 0x7f1000e0;
        public static final int fp__error_1115 = 0x7f1000e1;
        public static final int fp__error_1116 = 0x7f1000e2;
        public static final int fp__error_1117 = 0x7f1000e3;
        public static final int fp__error_1118 = 0x7f1000e4;
        public static final int fp__error_1119 = 0x7f1000e5;
        public static final int fp__error_1120 = 0x7f1000e6;
        public static final int fp__error_1121 = 0x7f1000e7;
        public static final int fp__error_1122 = 0x7f1000e8;
        public static final int fp__error_1123 = 0x7f1000e9;
        public static final int fp__error_1124 = 0x7f1000ea;
        public static final int fp__error_1125 = 0x7f1000eb;
        public static final int fp__error_1126 = 0x7f1000ec;
        public static final int fp__error_1127 = 0x7f1000ed;
        public static final int fp__error_1128 = 0x7f1000ee;
        public static final int fp__error_1129 = 0x7f1000ef;
        public static final int fp__error_1130 = 0x7f1000f0;
        public static final int fp__error_1131 = 0x7f1000f1;
        public static final int fp__error_1132 = 0x7f1000f2;
        public static final int fp__error_1133 = 0x7f1000f3;
        public static final int fp__error_1200 = 0x7f1000f4;
        public static final int fp__error_1201 = 0x7f1000f5;
        public static final int fp__error_1202 = 0x7f1000f6;
        public static final int fp__error_1203 = 0x7f1000f7;
        public static final int fp__error_1204 = 0x7f1000f8;
        public static final int fp__error_1205 = 0x7f1000f9;
        public static final int fp__error_1206 = 0x7f1000fa;
        public static final int fp__error_1207 = 0x7f1000fb;
        public static final int fp__error_1208 = 0x7f1000fc;
        public static final int fp__error_2100 = 0x7f1000fd;
        public static final int fp__error_2101 = 0x7f1000fe;
        public static final int fp__error_2102 = 0x7f1000ff;
        public static final int fp__error_2103 = 0x7f100100;
        public static final int fp__error_2104 = 0x7f100101;
        public static final int fp__error_2105 = 0x7f100102;
        public static final int fp__error_2106 = 0x7f100103;
        public static final int fp__error_2107 = 0x7f100104;
        public static final int fp__error_2108 = 0x7f100105;
        public static final int fp__error_2400 = 0x7f100106;
        public static final int fp__error_2401 = 0x7f100107;
        public static final int fp__error_2402 = 0x7f100108;
        public static final int fp__error_2403 = 0x7f100109;
        public static final int fp__error_2404 = 0x7f10010a;
        public static final int fp__error_2405 = 0x7f10010b;
        public static final int fp__error_2500 = 0x7f10010c;
        public static final int fp__error_2501 = 0x7f10010d;
        public static final int fp__error_2502 = 0x7f10010e;
        public static final int fp__error_2600 = 0x7f10010f;
        public static final int fp__error_2601 = 0x7f100110;
        public static final int fp__error_2602 = 0x7f100111;
        public static final int fp__error_2603 = 0x7f100112;
        public static final int fp__error_2604 = 0x7f100113;
        public static final int fp__error_2605 = 0x7f100114;
        public static final int fp__error_2606 = 0x7f100115;
        public static final int fp__error_2607 = 0x7f100116;
        public static final int fp__error_3000 = 0x7f100117;
        public static final int fp__error_3001 = 0x7f100118;
        public static final int fp__error_3002 = 0x7f100119;
        public static final int fp__error_3003 = 0x7f10011a;
        public static final int fp__error_3100 = 0x7f10011b;
        public static final int fp__error_3101 = 0x7f10011c;
        public static final int fp__error_3102 = 0x7f10011d;
        public static final int fp__error_3103 = 0x7f10011e;
        public static final int fp__error_3104 = 0x7f10011f;
        public static final int fp__error_3105 = 0x7f100120;
        public static final int fp__error_3106 = 0x7f100121;
        public static final int fp__error_3107 = 0x7f100122;
        public static final int fp__error_3108 = 0x7f100123;
        public static final int fp__error_3109 = 0x7f100124;
        public static final int fp__error_3110 = 0x7f100125;
        public static final int fp__error_3111 = 0x7f100126;
        public static final int fp__error_3112 = 0x7f100127;
        public static final int fp__error_3113 = 0x7f100128;
        public static final int fp__error_3114 = 0x7f100129;
        public static final int fp__error_3115 = 0x7f10012a;
        public static final int fp__error_3116 = 0x7f10012b;
        public static final int fp__error_3117 = 0x7f10012c;
        public static final int fp__error_3118 = 0x7f10012d;
        public static final int fp__error_3119 = 0x7f10012e;
        public static final int fp__error_3200 = 0x7f10012f;
        public static final int fp__error_3201 = 0x7f100130;
        public static final int fp__error_3202 = 0x7f100131;
        public static final int fp__error_3203 = 0x7f100132;
        public static final int fp__error_3900 = 0x7f100133;
        public static final int fp__error_3901 = 0x7f100134;
        public static final int fp__error_3902 = 0x7f100135;
        public static final int fp__error_9999 = 0x7f100136;

        private string() {
        }
    }

    public static final class array {
        public static final int helpshift_categories = 0x7f030000;
        public static final int helpshift_tags = 0x7f030001;

        private array() {
        }
    }
}
