package ai.alnovan.arene;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int encre = 2131034201;

        public static int fond = 2131034204;

        public static int or = 2131034865;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_arene = 2131165318;
    }

    public static final class id {

        private id() {}

        public static int attente = 2131230797;

        public static int boutonReessayer = 2131230809;

        public static int messageHorsLigne = 2131230961;

        public static int panneauHorsLigne = 2131231028;

        public static int vue = 2131231172;
    }

    public static final class layout {

        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131623964;

        public static int composeur_absent = 2131623983;

        public static int hors_ligne = 2131623990;

        public static int permission_appel = 2131624098;

        public static int reessayer = 2131624099;
    }

    public static final class style {

        private style() {}

        public static int Theme_Arene = 2131690017;
    }
}
