package com.zensarex.picadas;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f050000;
        public static int ic_opc_cuenta = 0x7f050001;
        public static int ic_opc_laboral = 0x7f050002;
        public static int ic_opc_personal = 0x7f050003;
        public static int ic_opc_recordatorio = 0x7f050004;
        public static int ic_opc_registro = 0x7f050005;
        public static int ic_opc_salir = 0x7f050006;
        public static int ic_opc_soporte = 0x7f050007;
        public static int ic_opc_tema_claro = 0x7f050008;
        public static int ic_opc_tema_oscuro = 0x7f050009;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }
}
