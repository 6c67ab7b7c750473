package org.osmdroid.shape;

/**
 * Wrapper class for Android resource identifiers.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {

        }

        public static final int bonuspack_bubble = 2131230821;
        public static final int btn_moreinfo = 2131230826;
        public static final int center = 2131230831;
        public static final int ic_menu_compass = 2131230894;
        public static final int ic_menu_mapmode = 2131230895;
        public static final int ic_menu_mylocation = 2131230896;
        public static final int ic_menu_offline = 2131230897;
        public static final int marker_default = 2131230925;
        public static final int marker_default_focused_base = 2131230926;
        public static final int moreinfo_arrow = 2131230927;
        public static final int moreinfo_arrow_pressed = 2131230928;
        public static final int navto_small = 2131230939;
        public static final int next = 2131230940;
        public static final int osm_ic_center_map = 2131230954;
        public static final int osm_ic_follow_me = 2131230955;
        public static final int osm_ic_follow_me_on = 2131230956;
        public static final int osm_ic_ic_map_ortho = 2131230957;
        public static final int person = 2131230960;
        public static final int previous = 2131231035;
        public static final int round_navigation_white_48 = 2131231040;
        public static final int sharp_add_black_36 = 2131231044;
        public static final int sharp_remove_black_36 = 2131231045;
        public static final int twotone_navigation_black_48 = 2131231055;
        public static final int zoom_in = 2131231078;
        public static final int zoom_out = 2131231079;
    }

    public static final class id {
        private id() {

        }

        public static final int bubble_description = 2131296365;
        public static final int bubble_image = 2131296366;
        public static final int bubble_moreinfo = 2131296367;
        public static final int bubble_subdescription = 2131296368;
        public static final int bubble_title = 2131296369;
    }

    public static final class layout {
        private layout() {

        }

        public static final int bonuspack_bubble = 2131492905;
    }

    public static final class string {
        private string() {

        }

        public static final int about = 2131886114;
        public static final int about_message = 2131886115;
        public static final int app_name = 2131886129;
        public static final int base = 2131886132;
        public static final int base_nl = 2131886133;
        public static final int bing = 2131886134;
        public static final int compass = 2131886163;
        public static final int cyclemap = 2131886170;
        public static final int fiets_nl = 2131886209;
        public static final int first_fix_message = 2131886210;
        public static final int format_distance_feet = 2131886212;
        public static final int format_distance_kilometers = 2131886213;
        public static final int format_distance_meters = 2131886214;
        public static final int format_distance_miles = 2131886215;
        public static final int format_distance_nautical_miles = 2131886216;
        public static final int format_distance_only_foot = 2131886217;
        public static final int format_distance_only_kilometer = 2131886218;
        public static final int format_distance_only_meter = 2131886219;
        public static final int format_distance_only_mile = 2131886220;
        public static final int format_distance_only_nautical_mile = 2131886221;
        public static final int format_distance_value_unit = 2131886222;
        public static final int hills = 2131886252;
        public static final int map_mode = 2131886286;
        public static final int mapbox = 2131886289;
        public static final int mapnik = 2131886290;
        public static final int mapquest_aerial = 2131886291;
        public static final int mapquest_osm = 2131886292;
        public static final int my_location = 2131886332;
        public static final int offline = 2131886353;
        public static final int public_transport = 2131886466;
        public static final int roads_nl = 2131886476;
        public static final int samples = 2131886477;
        public static final int set_mode_hide_me = 2131886485;
        public static final int set_mode_offline = 2131886486;
        public static final int set_mode_online = 2131886487;
        public static final int set_mode_show_me = 2131886488;
        public static final int snapshot = 2131886498;
        public static final int states = 2131886504;
        public static final int topo = 2131886522;
        public static final int unknown = 2131886537;
    }
}
