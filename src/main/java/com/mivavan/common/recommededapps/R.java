package com.mivavan.common.recommededapps;

public final class R {
    public static final class array {
        /**
         * <p>Items define apps description shown in content page<br>
         * Each item has 3 lines: title, description and market URL string order by ID. For
         * example:
         * 
         * <pre>
         * &lt;item&gt;name&lt;/item&gt;
         * &lt;item&gt;name desc&lt;/item&gt;
         * &lt;item&gt;http://play.google.com/com.package.id&lt;/item&gt;
         * 
         * &lt;item&gt;name&lt;/item&gt;
         * &lt;item&gt;name desc&lt;/item&gt;
         * &lt;item&gt;http://play.google.com/com.package.id&lt;/item&gt;
         * </pre>
         * 
         * <br>
         * Note: Name and desc are constrained by names and desc in MoreApps array. Its order is
         * the position in MoreApps array.
         * </p>
         */
        public static final int recommended_app_desc = 0x7f060003;
        public static final int recommended_app_icons = 0x7f060000;

        /**
         * <p>Define a list of pre-define apps names
         * 
         * <pre>
         * &lt;string-array name="names"&gt;
         *      &lt;item name="\@name"&gt;item_position&gt;;
         * &lt;/string-array&gt;
         * &lt;string-array name="names"&gt;
         *      &lt;item name="action_bar"&gt;0&gt;;
         *      &lt;item name="adv_contacts"&gt;1&gt;;
         * &lt;/string-array&gt;
         * 
         * </pre>
         * 
         * </p>
         */
        public static final int recommended_app_names = 0x7f060002;
        public static final int recommended_app_packages = 0x7f060001;
    }

    public static final class drawable {
        public static final int ic_action_overflow = 0x7f020081;
        public static final int ic_recommended_appguard = 0x7f020093;
        public static final int ic_recommended_apptyrant = 0x7f020094;
        public static final int ic_recommended_batterysaver = 0x7f020095;
        public static final int ic_recommended_blacklist = 0x7f020096;
        public static final int ic_recommended_bstat = 0x7f020097;
        public static final int ic_recommended_clock_widgets = 0x7f020098;
        public static final int ic_recommended_dict = 0x7f020099;
        public static final int ic_recommended_eraser = 0x7f02009a;
        public static final int ic_recommended_explorer = 0x7f02009b;
        public static final int ic_recommended_fakecall = 0x7f02009c;
        public static final int ic_recommended_mutely = 0x7f02009d;
        public static final int ic_recommended_outgoing_callblocker = 0x7f02009e;
        public static final int ic_recommended_quickbar = 0x7f02009f;
        public static final int ic_recommended_rambooster = 0x7f0200a0;
        public static final int ic_recommended_root_uninstaller = 0x7f0200a1;
        public static final int ic_recommended_secretbox = 0x7f0200a2;
        public static final int ic_recommended_shady_browser = 0x7f0200a3;
        public static final int ic_recommended_smartsettings = 0x7f0200a4;
        public static final int ic_recommended_tattoo_screen = 0x7f0200a5;
    }

    public static final class layout {
        public static final int recommend_apps = 0x7f030031;
        public static final int recommend_apps_item = 0x7f030032;
        public static final int social_activity = 0x7f030035;
        public static final int social_activity_item = 0x7f030036;
    }

    public static final class string {
        public static final int app_name = 0x7f070005;
        public static final int common_market_app_pattern = 0x7f070002;
        /**
         * <p>
         * Your email address for contacting with us.
         * </p>
         */
        public static final int contact_email = 0x7f070007;

        /**
         * <p>
         * Label of contacting with us.
         * </p>
         */
        public static final int contact_us = 0x7f070006;

        /**
         * <p>
         * Your Facebook Page ID.
         * </p>
         */
        public static final int dev_facebook = 0x7f070004;
        /**
         * <p>This website URL field is show as a link in library</p>
         */
        public static final int dev_website = 0x7f070003;
        public static final int donot_show = 0x7f070001;
        public static final int recommed_apps = 0x7f070000;
    }

    public static final class integer {
        public static final int store_source = 0x7f080000;
    }

    public static final class id {
        public static final int desc = 0x7f090078;
        public static final int dontshow = 0x7f090075;
        public static final int icon = 0x7f090076;
        public static final int image_more = 0x7f090072;
        public static final int list = 0x7f09005b;
        public static final int name = 0x7f090077;
        public static final int text_contactus = 0x7f090079;
        public static final int text_facebok = 0x7f090074;
        public static final int text_www = 0x7f090073;
    }
}
