package no.sollavan.nordlys;

public final class R {

    private R() {}

    public static final class anim {
        private anim() {}

        public static int cam_enter;

        public static int cam_exit;

        public static int cam_fade_in;

        public static int cam_fade_out;

        public static int cam_pop_enter;

        public static int cam_pop_exit;

        public static int hold;

        public static int nordlys_w_fade_in;

        public static int nordlys_w_fade_out;

        public static int screen_in;

        public static int screen_out;

        static {
            R.anim.cam_enter = 0x7F010018;

            R.anim.cam_exit = 0x7F010019;

            R.anim.cam_fade_in = 0x7F01001A;

            R.anim.cam_fade_out = 0x7F01001B;

            R.anim.cam_pop_enter = 0x7F01001C;

            R.anim.cam_pop_exit = 0x7F01001D;

            R.anim.hold = 0x7F01001E;

            R.anim.nordlys_w_fade_in = 0x7F01001F;

            R.anim.nordlys_w_fade_out = 0x7F010020;

            R.anim.screen_in = 0x7F010021;

            R.anim.screen_out = 0x7F010022;
        }
    }

    public static final class bool {
        private bool() {}

        public static int nordlys_small_is_switch;

        public static int status_dot_light_color;

        static {
            R.bool.nordlys_small_is_switch = 0x7F030003;

            R.bool.status_dot_light_color = 0x7F030004;
        }
    }

    public static final class color {
        private color() {}

        public static int bg;

        public static int card_stroke;

        public static int dialog_surface;

        public static int error;

        public static int error_container;

        public static int focus_ring;

        public static int home_wallpaper;

        public static int icon_bg;

        public static int icon_glyph;

        public static int icon_green;

        public static int icon_silhouette;

        public static int icon_teal;

        public static int icon_violet;

        public static int inverse_action;

        public static int inverse_on_surface;

        public static int inverse_surface;

        public static int nordlys_on_primary;

        public static int nordlys_on_primary_container;

        public static int nordlys_on_surface;

        public static int nordlys_on_surface_variant;

        public static int nordlys_outline;

        public static int nordlys_primary;

        public static int nordlys_primary_container;

        public static int nordlys_silhouette;

        public static int nordlys_w_power_off_fill;

        public static int nordlys_w_ripple;

        public static int nordlys_w_status_off;

        public static int nordlys_w_stroke;

        public static int nordlys_w_surface_high;

        public static int nordlys_w_window;

        public static int nordlys_widget_chip;

        public static int nordlys_widget_chip_border;

        public static int nordlys_widget_surface;

        public static int nordlys_widget_surface_off;

        public static int on_error_container;

        public static int on_primary;

        public static int on_primary_container;

        public static int on_surface;

        public static int on_surface_disabled;

        public static int on_surface_variant;

        public static int outline;

        public static int outline_variant;

        public static int power_partial;

        public static int primary;

        public static int primary_container;

        public static int rim_base;

        public static int scrim;

        public static int silhouette;

        public static int sky_bg;

        public static int sky_on;

        public static int sky_rim_off;

        public static int sky_tag_bg;

        public static int slider_mark;

        public static int status_connected;

        public static int status_grey;

        public static int surface;

        public static int surface_high;

        public static int surface_low;

        public static int text_teal;

        public static int text_violet;

        public static int v7_glass_fill;

        public static int v7_glass_highlight;

        public static int v7_glass_stroke;

        public static int v7_lamp_window;

        public static int v7_nav_fill;

        public static int v7_nav_hairline;

        public static int v7_nav_scrim;

        public static int v7_nav_stroke;

        public static int v7_orb_ink_dark;

        public static int v7_orb_ink_light;

        public static int v7_thumb;

        public static int v7_track;

        public static int widget_band_1;

        public static int widget_band_2;

        public static int widget_band_3;

        public static int widget_chip;

        public static int widget_chip_border;

        public static int widget_chip_grey;

        public static int widget_chip_grey_active;

        public static int widget_chip_grey_border;

        public static int widget_grey;

        public static int widget_label_grey;

        public static int widget_off;

        public static int widget_on;

        public static int widget_power_dashed;

        public static int widget_power_grey;

        public static int widget_text_stale;

        public static int window_light;

        static {
            R.color.bg = 0x7F040020;

            R.color.card_stroke = 0x7F040029;

            R.color.dialog_surface = 0x7F04002A;

            R.color.error = 0x7F04002F;

            R.color.error_container = 0x7F040032;

            R.color.focus_ring = 0x7F040033;

            R.color.home_wallpaper = 0x7F040038;

            R.color.icon_bg = 0x7F040039;

            R.color.icon_glyph = 0x7F04003A;

            R.color.icon_green = 0x7F04003B;

            R.color.icon_silhouette = 0x7F04003C;

            R.color.icon_teal = 0x7F04003D;

            R.color.icon_violet = 0x7F04003E;

            R.color.inverse_action = 0x7F04003F;

            R.color.inverse_on_surface = 0x7F040040;

            R.color.inverse_surface = 0x7F040041;

            R.color.nordlys_on_primary = 0x7F04004E;

            R.color.nordlys_on_primary_container = 0x7F04004F;

            R.color.nordlys_on_surface = 0x7F040050;

            R.color.nordlys_on_surface_variant = 0x7F040051;

            R.color.nordlys_outline = 0x7F040052;

            R.color.nordlys_primary = 0x7F040053;

            R.color.nordlys_primary_container = 0x7F040054;

            R.color.nordlys_silhouette = 0x7F040055;

            R.color.nordlys_w_power_off_fill = 0x7F040056;

            R.color.nordlys_w_ripple = 0x7F040057;

            R.color.nordlys_w_status_off = 0x7F040058;

            R.color.nordlys_w_stroke = 0x7F040059;

            R.color.nordlys_w_surface_high = 0x7F04005A;

            R.color.nordlys_w_window = 0x7F04005B;

            R.color.nordlys_widget_chip = 0x7F04005C;

            R.color.nordlys_widget_chip_border = 0x7F04005D;

            R.color.nordlys_widget_surface = 0x7F04005E;

            R.color.nordlys_widget_surface_off = 0x7F04005F;

            R.color.on_error_container = 0x7F040062;

            R.color.on_primary = 0x7F040063;

            R.color.on_primary_container = 0x7F040064;

            R.color.on_surface = 0x7F040065;

            R.color.on_surface_disabled = 0x7F040066;

            R.color.on_surface_variant = 0x7F040067;

            R.color.outline = 0x7F040068;

            R.color.outline_variant = 0x7F040069;

            R.color.power_partial = 0x7F04006A;

            R.color.primary = 0x7F04006B;

            R.color.primary_container = 0x7F04006C;

            R.color.rim_base = 0x7F040075;

            R.color.scrim = 0x7F040078;

            R.color.silhouette = 0x7F04007D;

            R.color.sky_bg = 0x7F04007E;

            R.color.sky_on = 0x7F04007F;

            R.color.sky_rim_off = 0x7F040080;

            R.color.sky_tag_bg = 0x7F040081;

            R.color.slider_mark = 0x7F040082;

            R.color.status_connected = 0x7F040083;

            R.color.status_grey = 0x7F040084;

            R.color.surface = 0x7F040085;

            R.color.surface_high = 0x7F040086;

            R.color.surface_low = 0x7F040087;

            R.color.text_teal = 0x7F04008E;

            R.color.text_violet = 0x7F04008F;

            R.color.v7_glass_fill = 0x7F040092;

            R.color.v7_glass_highlight = 0x7F040093;

            R.color.v7_glass_stroke = 0x7F040094;

            R.color.v7_lamp_window = 0x7F040095;

            R.color.v7_nav_fill = 0x7F040096;

            R.color.v7_nav_hairline = 0x7F040097;

            R.color.v7_nav_scrim = 0x7F040098;

            R.color.v7_nav_stroke = 0x7F040099;

            R.color.v7_orb_ink_dark = 0x7F04009A;

            R.color.v7_orb_ink_light = 0x7F04009B;

            R.color.v7_thumb = 0x7F04009C;

            R.color.v7_track = 0x7F04009D;

            R.color.widget_band_1 = 0x7F04009E;

            R.color.widget_band_2 = 0x7F04009F;

            R.color.widget_band_3 = 0x7F0400A0;

            R.color.widget_chip = 0x7F0400A1;

            R.color.widget_chip_border = 0x7F0400A2;

            R.color.widget_chip_grey = 0x7F0400A3;

            R.color.widget_chip_grey_active = 0x7F0400A4;

            R.color.widget_chip_grey_border = 0x7F0400A5;

            R.color.widget_grey = 0x7F0400A6;

            R.color.widget_label_grey = 0x7F0400A7;

            R.color.widget_off = 0x7F0400A8;

            R.color.widget_on = 0x7F0400A9;

            R.color.widget_power_dashed = 0x7F0400AA;

            R.color.widget_power_grey = 0x7F0400AB;

            R.color.widget_text_stale = 0x7F0400AC;

            R.color.window_light = 0x7F0400AD;
        }
    }

    public static final class dimen {
        private dimen() {}

        public static int cam_all_h;

        public static int cam_btn_h;

        public static int cam_btn_radius;

        public static int cam_controls_center_above_nav;

        public static int cam_denied_radius;

        public static int cam_field_h;

        public static int cam_field_swatch;

        public static int cam_finder_min_side;

        public static int cam_focus_ring;

        public static int cam_gallery_thumb;

        public static int cam_hint_h;

        public static int cam_icon;

        public static int cam_icon_circle;

        public static int cam_live_pill_h;

        public static int cam_loupe;

        public static int cam_loupe_cell;

        public static int cam_photo_h;

        public static int cam_photo_radius;

        public static int cam_pin;

        public static int cam_row_height;

        public static int cam_row_radius;

        public static int cam_section_gap;

        public static int cam_shutter;

        public static int cam_shutter_inner;

        public static int cam_switch;

        public static int cam_top_bar;

        public static int cam_zoom_chip;

        public static int cam_zoom_chip_visible;

        public static int cam_zoom_pill_h;

        public static int card_stroke;

        public static int night_window_inset;

        public static int nordlys_w_radius;

        public static int nordlys_w_row_inset;

        public static int nordlys_w_row_radius;

        public static int nordlys_w_text_1x1;

        public static int nordlys_w_text_action;

        public static int nordlys_w_text_chip;

        public static int nordlys_w_text_name;

        public static int nordlys_w_text_offline;

        public static int nordlys_w_text_row;

        public static int nordlys_w_text_status;

        static {
            R.dimen.cam_all_h = 0x7F05004E;

            R.dimen.cam_btn_h = 0x7F05004F;

            R.dimen.cam_btn_radius = 0x7F050050;

            R.dimen.cam_controls_center_above_nav = 0x7F050051;

            R.dimen.cam_denied_radius = 0x7F050052;

            R.dimen.cam_field_h = 0x7F050053;

            R.dimen.cam_field_swatch = 0x7F050054;

            R.dimen.cam_finder_min_side = 0x7F050055;

            R.dimen.cam_focus_ring = 0x7F050056;

            R.dimen.cam_gallery_thumb = 0x7F050057;

            R.dimen.cam_hint_h = 0x7F050058;

            R.dimen.cam_icon = 0x7F050059;

            R.dimen.cam_icon_circle = 0x7F05005A;

            R.dimen.cam_live_pill_h = 0x7F05005B;

            R.dimen.cam_loupe = 0x7F05005C;

            R.dimen.cam_loupe_cell = 0x7F05005D;

            R.dimen.cam_photo_h = 0x7F05005E;

            R.dimen.cam_photo_radius = 0x7F05005F;

            R.dimen.cam_pin = 0x7F050060;

            R.dimen.cam_row_height = 0x7F050061;

            R.dimen.cam_row_radius = 0x7F050062;

            R.dimen.cam_section_gap = 0x7F050063;

            R.dimen.cam_shutter = 0x7F050064;

            R.dimen.cam_shutter_inner = 0x7F050065;

            R.dimen.cam_switch = 0x7F050066;

            R.dimen.cam_top_bar = 0x7F050067;

            R.dimen.cam_zoom_chip = 0x7F050068;

            R.dimen.cam_zoom_chip_visible = 0x7F050069;

            R.dimen.cam_zoom_pill_h = 0x7F05006A;

            R.dimen.card_stroke = 0x7F05006B;

            R.dimen.night_window_inset = 0x7F05007C;

            R.dimen.nordlys_w_radius = 0x7F05007D;

            R.dimen.nordlys_w_row_inset = 0x7F05007E;

            R.dimen.nordlys_w_row_radius = 0x7F05007F;

            R.dimen.nordlys_w_text_1x1 = 0x7F050080;

            R.dimen.nordlys_w_text_action = 0x7F050081;

            R.dimen.nordlys_w_text_chip = 0x7F050082;

            R.dimen.nordlys_w_text_name = 0x7F050083;

            R.dimen.nordlys_w_text_offline = 0x7F050084;

            R.dimen.nordlys_w_text_row = 0x7F050085;

            R.dimen.nordlys_w_text_status = 0x7F050086;
        }
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_add;

        public static int ic_alarm;

        public static int ic_arrow_back;

        public static int ic_camera;

        public static int ic_cameraswitch;

        public static int ic_check;

        public static int ic_chevron_right;

        public static int ic_close;

        public static int ic_delete;

        public static int ic_edit;

        public static int ic_expand_less;

        public static int ic_expand_more;

        public static int ic_flash_auto;

        public static int ic_flash_off;

        public static int ic_flash_on;

        public static int ic_gallery;

        public static int ic_launcher_fg;

        public static int ic_more_vert;

        public static int ic_nav_home;

        public static int ic_nav_relief;

        public static int ic_nav_scenes;

        public static int ic_no_photography;

        public static int ic_nordlys_w_chev;

        public static int ic_nordlys_w_plus;

        public static int ic_nordlys_w_power_half;

        public static int ic_nordlys_w_power_off;

        public static int ic_nordlys_w_power_on;

        public static int ic_nordlys_w_retry;

        public static int ic_nordlys_w_timer;

        public static int ic_open_in_new;

        public static int ic_palette;

        public static int ic_pause;

        public static int ic_play_arrow;

        public static int ic_power_settings_new;

        public static int ic_refresh;

        public static int ic_remove;

        public static int ic_settings;

        public static int ic_shuffle;

        public static int ic_tune;

        public static int ic_warning;

        public static int ic_water_drop;

        public static int ic_widgets;

        public static int ic_wifi_off;

        public static int lamp_base;

        public static int lamp_base_lyngen;

        public static int lamp_curtain;

        public static int lamp_relief_grat;

        public static int lamp_relief_grat_rim;

        public static int lamp_relief_hamnoy;

        public static int lamp_relief_hamnoy_rim;

        public static int lamp_relief_haukland;

        public static int lamp_relief_haukland_rim;

        public static int lamp_relief_lyngen;

        public static int lamp_relief_lyngen_rim;

        public static int lamp_relief_reinebringen;

        public static int lamp_relief_reinebringen_rim;

        public static int lamp_relief_skagsanden;

        public static int lamp_relief_skagsanden_rim;

        public static int nordlys_w_action_bg;

        public static int nordlys_w_bg_off;

        public static int nordlys_w_bg_on;

        public static int nordlys_w_dot_half;

        public static int nordlys_w_dot_off;

        public static int nordlys_w_dot_on;

        public static int nordlys_w_dot_ring;

        public static int nordlys_w_power_bg_half;

        public static int nordlys_w_power_bg_off;

        public static int nordlys_w_power_bg_offline;

        public static int nordlys_w_power_bg_on;

        public static int nordlys_w_preview_2x2;

        public static int nordlys_w_preview_4x2;

        public static int nordlys_w_preview_band;

        public static int nordlys_w_preview_lamp;

        public static int nordlys_w_row_bg;

        public static int nordlys_w_row_bg_active;

        public static int nordlys_w_sky;

        public static int nordlys_w_window_bg;

        public static int scene_sky_midnattssol;

        public static int scene_sky_nordlicht_baender;

        public static int scene_sky_nordlicht_dezent;

        public static int scene_sky_nordlicht_gruen;

        public static int scene_sky_nordlicht_korona;

        public static int scene_sky_nordlicht_tanz;

        public static int scene_sky_nordlicht_violett;

        public static int scene_sky_sonnenaufgang;

        public static int scene_sky_sonnenuntergang;

        public static int setup_clip1_dark_poster;

        public static int setup_clip1_dark_poster_png;

        public static int setup_clip1_light_poster;

        public static int setup_clip1_light_poster_png;

        public static int setup_clip2_dark_poster;

        public static int setup_clip2_dark_poster_png;

        public static int setup_clip2_light_poster;

        public static int setup_clip2_light_poster_png;

        public static int setup_clip2b_dark_poster;

        public static int setup_clip2b_dark_poster_png;

        public static int setup_clip2b_light_poster;

        public static int setup_clip2b_light_poster_png;

        public static int setup_clip3_dark_poster;

        public static int setup_clip3_dark_poster_png;

        public static int setup_clip3_light_poster;

        public static int setup_clip3_light_poster_png;

        public static int setup_clip3b_dark_poster;

        public static int setup_clip3b_dark_poster_png;

        public static int setup_clip3b_light_poster;

        public static int setup_clip3b_light_poster_png;

        public static int setup_clip4_dark_poster;

        public static int setup_clip4_dark_poster_png;

        public static int setup_clip4_light_poster;

        public static int setup_clip4_light_poster_png;

        public static int setup_clip5_dark_poster;

        public static int setup_clip5_dark_poster_png;

        public static int setup_clip5_light_poster;

        public static int setup_clip5_light_poster_png;

        public static int sil_grat;

        public static int sil_grat_rim;

        public static int sil_hamnoy;

        public static int sil_hamnoy_rim;

        public static int sil_haukland;

        public static int sil_haukland_rim;

        public static int sil_lyngen;

        public static int sil_lyngen_rim;

        public static int sil_reinebringen;

        public static int sil_reinebringen_rim;

        public static int sil_skagsanden;

        public static int sil_skagsanden_rim;

        public static int w_bg_grey;

        public static int w_bg_off;

        public static int w_bg_on;

        public static int w_glow;

        public static int w_ic_power_grey;

        public static int w_ic_power_light;

        public static int w_ic_power_onprimary;

        public static int w_power_dashed;

        public static int w_power_off;

        public static int w_power_on;

        public static int w_sky_bg;

        public static int w_sky_placeholder;

        static {
            R.drawable.ic_add = 0x7F06005E;

            R.drawable.ic_alarm = 0x7F06005F;

            R.drawable.ic_arrow_back = 0x7F060060;

            R.drawable.ic_camera = 0x7F060061;

            R.drawable.ic_cameraswitch = 0x7F060062;

            R.drawable.ic_check = 0x7F060063;

            R.drawable.ic_chevron_right = 0x7F060064;

            R.drawable.ic_close = 0x7F060065;

            R.drawable.ic_delete = 0x7F060066;

            R.drawable.ic_edit = 0x7F060067;

            R.drawable.ic_expand_less = 0x7F060068;

            R.drawable.ic_expand_more = 0x7F060069;

            R.drawable.ic_flash_auto = 0x7F06006A;

            R.drawable.ic_flash_off = 0x7F06006B;

            R.drawable.ic_flash_on = 0x7F06006C;

            R.drawable.ic_gallery = 0x7F06006D;

            R.drawable.ic_launcher_fg = 0x7F06006E;

            R.drawable.ic_more_vert = 0x7F06006F;

            R.drawable.ic_nav_home = 0x7F060070;

            R.drawable.ic_nav_relief = 0x7F060071;

            R.drawable.ic_nav_scenes = 0x7F060072;

            R.drawable.ic_no_photography = 0x7F060073;

            R.drawable.ic_nordlys_w_chev = 0x7F060074;

            R.drawable.ic_nordlys_w_plus = 0x7F060075;

            R.drawable.ic_nordlys_w_power_half = 0x7F060076;

            R.drawable.ic_nordlys_w_power_off = 0x7F060077;

            R.drawable.ic_nordlys_w_power_on = 0x7F060078;

            R.drawable.ic_nordlys_w_retry = 0x7F060079;

            R.drawable.ic_nordlys_w_timer = 0x7F06007A;

            R.drawable.ic_open_in_new = 0x7F06007B;

            R.drawable.ic_palette = 0x7F06007C;

            R.drawable.ic_pause = 0x7F06007D;

            R.drawable.ic_play_arrow = 0x7F06007E;

            R.drawable.ic_power_settings_new = 0x7F06007F;

            R.drawable.ic_refresh = 0x7F060080;

            R.drawable.ic_remove = 0x7F060081;

            R.drawable.ic_settings = 0x7F060082;

            R.drawable.ic_shuffle = 0x7F060083;

            R.drawable.ic_tune = 0x7F060084;

            R.drawable.ic_warning = 0x7F060085;

            R.drawable.ic_water_drop = 0x7F060086;

            R.drawable.ic_widgets = 0x7F060087;

            R.drawable.ic_wifi_off = 0x7F060088;

            R.drawable.lamp_base = 0x7F060089;

            R.drawable.lamp_base_lyngen = 0x7F06008A;

            R.drawable.lamp_curtain = 0x7F06008B;

            R.drawable.lamp_relief_grat = 0x7F06008C;

            R.drawable.lamp_relief_grat_rim = 0x7F06008D;

            R.drawable.lamp_relief_hamnoy = 0x7F06008E;

            R.drawable.lamp_relief_hamnoy_rim = 0x7F06008F;

            R.drawable.lamp_relief_haukland = 0x7F060090;

            R.drawable.lamp_relief_haukland_rim = 0x7F060091;

            R.drawable.lamp_relief_lyngen = 0x7F060092;

            R.drawable.lamp_relief_lyngen_rim = 0x7F060093;

            R.drawable.lamp_relief_reinebringen = 0x7F060094;

            R.drawable.lamp_relief_reinebringen_rim = 0x7F060095;

            R.drawable.lamp_relief_skagsanden = 0x7F060096;

            R.drawable.lamp_relief_skagsanden_rim = 0x7F060097;

            R.drawable.nordlys_w_action_bg = 0x7F060098;

            R.drawable.nordlys_w_bg_off = 0x7F060099;

            R.drawable.nordlys_w_bg_on = 0x7F06009A;

            R.drawable.nordlys_w_dot_half = 0x7F06009B;

            R.drawable.nordlys_w_dot_off = 0x7F06009C;

            R.drawable.nordlys_w_dot_on = 0x7F06009D;

            R.drawable.nordlys_w_dot_ring = 0x7F06009E;

            R.drawable.nordlys_w_power_bg_half = 0x7F06009F;

            R.drawable.nordlys_w_power_bg_off = 0x7F0600A0;

            R.drawable.nordlys_w_power_bg_offline = 0x7F0600A1;

            R.drawable.nordlys_w_power_bg_on = 0x7F0600A2;

            R.drawable.nordlys_w_preview_2x2 = 0x7F0600A3;

            R.drawable.nordlys_w_preview_4x2 = 0x7F0600A4;

            R.drawable.nordlys_w_preview_band = 0x7F0600A5;

            R.drawable.nordlys_w_preview_lamp = 0x7F0600A6;

            R.drawable.nordlys_w_row_bg = 0x7F0600A7;

            R.drawable.nordlys_w_row_bg_active = 0x7F0600A8;

            R.drawable.nordlys_w_sky = 0x7F0600A9;

            R.drawable.nordlys_w_window_bg = 0x7F0600AA;

            R.drawable.scene_sky_midnattssol = 0x7F0600B7;

            R.drawable.scene_sky_nordlicht_baender = 0x7F0600B8;

            R.drawable.scene_sky_nordlicht_dezent = 0x7F0600B9;

            R.drawable.scene_sky_nordlicht_gruen = 0x7F0600BA;

            R.drawable.scene_sky_nordlicht_korona = 0x7F0600BB;

            R.drawable.scene_sky_nordlicht_tanz = 0x7F0600BC;

            R.drawable.scene_sky_nordlicht_violett = 0x7F0600BD;

            R.drawable.scene_sky_sonnenaufgang = 0x7F0600BE;

            R.drawable.scene_sky_sonnenuntergang = 0x7F0600BF;

            R.drawable.setup_clip1_dark_poster = 0x7F0600C0;

            R.drawable.setup_clip1_dark_poster_png = 0x7F0600C1;

            R.drawable.setup_clip1_light_poster = 0x7F0600C2;

            R.drawable.setup_clip1_light_poster_png = 0x7F0600C3;

            R.drawable.setup_clip2_dark_poster = 0x7F0600C4;

            R.drawable.setup_clip2_dark_poster_png = 0x7F0600C5;

            R.drawable.setup_clip2_light_poster = 0x7F0600C6;

            R.drawable.setup_clip2_light_poster_png = 0x7F0600C7;

            R.drawable.setup_clip2b_dark_poster = 0x7F0600C8;

            R.drawable.setup_clip2b_dark_poster_png = 0x7F0600C9;

            R.drawable.setup_clip2b_light_poster = 0x7F0600CA;

            R.drawable.setup_clip2b_light_poster_png = 0x7F0600CB;

            R.drawable.setup_clip3_dark_poster = 0x7F0600CC;

            R.drawable.setup_clip3_dark_poster_png = 0x7F0600CD;

            R.drawable.setup_clip3_light_poster = 0x7F0600CE;

            R.drawable.setup_clip3_light_poster_png = 0x7F0600CF;

            R.drawable.setup_clip3b_dark_poster = 0x7F0600D0;

            R.drawable.setup_clip3b_dark_poster_png = 0x7F0600D1;

            R.drawable.setup_clip3b_light_poster = 0x7F0600D2;

            R.drawable.setup_clip3b_light_poster_png = 0x7F0600D3;

            R.drawable.setup_clip4_dark_poster = 0x7F0600D4;

            R.drawable.setup_clip4_dark_poster_png = 0x7F0600D5;

            R.drawable.setup_clip4_light_poster = 0x7F0600D6;

            R.drawable.setup_clip4_light_poster_png = 0x7F0600D7;

            R.drawable.setup_clip5_dark_poster = 0x7F0600D8;

            R.drawable.setup_clip5_dark_poster_png = 0x7F0600D9;

            R.drawable.setup_clip5_light_poster = 0x7F0600DA;

            R.drawable.setup_clip5_light_poster_png = 0x7F0600DB;

            R.drawable.sil_grat = 0x7F0600DC;

            R.drawable.sil_grat_rim = 0x7F0600DD;

            R.drawable.sil_hamnoy = 0x7F0600DE;

            R.drawable.sil_hamnoy_rim = 0x7F0600DF;

            R.drawable.sil_haukland = 0x7F0600E0;

            R.drawable.sil_haukland_rim = 0x7F0600E1;

            R.drawable.sil_lyngen = 0x7F0600E2;

            R.drawable.sil_lyngen_rim = 0x7F0600E3;

            R.drawable.sil_reinebringen = 0x7F0600E4;

            R.drawable.sil_reinebringen_rim = 0x7F0600E5;

            R.drawable.sil_skagsanden = 0x7F0600E6;

            R.drawable.sil_skagsanden_rim = 0x7F0600E7;

            R.drawable.w_bg_grey = 0x7F0600EA;

            R.drawable.w_bg_off = 0x7F0600EB;

            R.drawable.w_bg_on = 0x7F0600EC;

            R.drawable.w_glow = 0x7F0600ED;

            R.drawable.w_ic_power_grey = 0x7F0600EE;

            R.drawable.w_ic_power_light = 0x7F0600EF;

            R.drawable.w_ic_power_onprimary = 0x7F0600F0;

            R.drawable.w_power_dashed = 0x7F0600F1;

            R.drawable.w_power_off = 0x7F0600F2;

            R.drawable.w_power_on = 0x7F0600F3;

            R.drawable.w_sky_bg = 0x7F0600F4;

            R.drawable.w_sky_placeholder = 0x7F0600F5;
        }
    }

    public static final class font {
        private font() {}

        public static int geologica_medium;

        public static int geologica_regular;

        public static int geologica_semibold;

        public static int geologica_semibold_sharp;

        static {
            R.font.geologica_medium = 0x7F070000;

            R.font.geologica_regular = 0x7F070001;

            R.font.geologica_semibold = 0x7F070002;

            R.font.geologica_semibold_sharp = 0x7F070003;
        }
    }

    public static final class id {
        private id() {}

        public static int nl_action;

        public static int nl_action_text;

        public static int nl_content;

        public static int nl_controls;

        public static int nl_frame;

        public static int nl_glow;

        public static int nl_header;

        public static int nl_lamp_box;

        public static int nl_lamp_f0;

        public static int nl_lamp_f1;

        public static int nl_lamp_f2;

        public static int nl_lamp_f3;

        public static int nl_lamp_flipper;

        public static int nl_lamp_name;

        public static int nl_lamp_name_muted;

        public static int nl_lamp_static;

        public static int nl_offline;

        public static int nl_offline_text;

        public static int nl_power;

        public static int nl_power_icon;

        public static int nl_recipe_name;

        public static int nl_relief_label;

        public static int nl_row;

        public static int nl_row_name;

        public static int nl_row_window;

        public static int nl_rows;

        public static int nl_setup_text;

        public static int nl_showcase;

        public static int nl_sky;

        public static int nl_sky_small;

        public static int nl_status_line;

        public static int nl_status_mark;

        public static int nl_status_muted;

        public static int nl_status_on;

        public static int nl_status_timer;

        public static int nl_status_timer_icon;

        public static int nl_switch_status;

        public static int nl_textcol;

        public static int w_hint;

        public static int w_lamp;

        public static int w_power;

        public static int w_recipe;

        public static int w_root;

        public static int w_sky;

        public static int w_sky_box;

        static {
            R.id.nl_action = 0x7F080070;

            R.id.nl_action_text = 0x7F080071;

            R.id.nl_content = 0x7F080072;

            R.id.nl_controls = 0x7F080073;

            R.id.nl_frame = 0x7F080074;

            R.id.nl_glow = 0x7F080075;

            R.id.nl_header = 0x7F080076;

            R.id.nl_lamp_box = 0x7F080077;

            R.id.nl_lamp_f0 = 0x7F080078;

            R.id.nl_lamp_f1 = 0x7F080079;

            R.id.nl_lamp_f2 = 0x7F08007A;

            R.id.nl_lamp_f3 = 0x7F08007B;

            R.id.nl_lamp_flipper = 0x7F08007C;

            R.id.nl_lamp_name = 0x7F08007D;

            R.id.nl_lamp_name_muted = 0x7F08007E;

            R.id.nl_lamp_static = 0x7F08007F;

            R.id.nl_offline = 0x7F080080;

            R.id.nl_offline_text = 0x7F080081;

            R.id.nl_power = 0x7F080082;

            R.id.nl_power_icon = 0x7F080083;

            R.id.nl_recipe_name = 0x7F080084;

            R.id.nl_relief_label = 0x7F080085;

            R.id.nl_row = 0x7F080086;

            R.id.nl_row_name = 0x7F080087;

            R.id.nl_row_window = 0x7F080088;

            R.id.nl_rows = 0x7F080089;

            R.id.nl_setup_text = 0x7F08008A;

            R.id.nl_showcase = 0x7F08008B;

            R.id.nl_sky = 0x7F08008C;

            R.id.nl_sky_small = 0x7F08008D;

            R.id.nl_status_line = 0x7F08008E;

            R.id.nl_status_mark = 0x7F08008F;

            R.id.nl_status_muted = 0x7F080090;

            R.id.nl_status_on = 0x7F080091;

            R.id.nl_status_timer = 0x7F080092;

            R.id.nl_status_timer_icon = 0x7F080093;

            R.id.nl_switch_status = 0x7F080094;

            R.id.nl_textcol = 0x7F080095;

            R.id.w_hint = 0x7F0800DB;

            R.id.w_lamp = 0x7F0800DC;

            R.id.w_power = 0x7F0800DD;

            R.id.w_recipe = 0x7F0800DE;

            R.id.w_root = 0x7F0800DF;

            R.id.w_sky = 0x7F0800E0;

            R.id.w_sky_box = 0x7F0800E1;
        }
    }

    public static final class layout {
        private layout() {}

        public static int nordlys_widget_1x1;

        public static int nordlys_widget_1x1_large;

        public static int nordlys_widget_2x2;

        public static int nordlys_widget_2x2_compact;

        public static int nordlys_widget_2x2_preview;

        public static int nordlys_widget_2x2_setup;

        public static int nordlys_widget_4x2;

        public static int nordlys_widget_4x2_preview;

        public static int nordlys_widget_bar;

        public static int nordlys_widget_bar_preview;

        public static int nordlys_widget_chip;

        public static int nordlys_widget_chip_active;

        public static int nordlys_widget_row;

        public static int nordlys_widget_row_active;

        public static int widget_1x2;

        static {
            R.layout.nordlys_widget_1x1 = 0x7F0B001D;

            R.layout.nordlys_widget_1x1_large = 0x7F0B001E;

            R.layout.nordlys_widget_2x2 = 0x7F0B001F;

            R.layout.nordlys_widget_2x2_compact = 0x7F0B0020;

            R.layout.nordlys_widget_2x2_preview = 0x7F0B0021;

            R.layout.nordlys_widget_2x2_setup = 0x7F0B0022;

            R.layout.nordlys_widget_4x2 = 0x7F0B0023;

            R.layout.nordlys_widget_4x2_preview = 0x7F0B0024;

            R.layout.nordlys_widget_bar = 0x7F0B0025;

            R.layout.nordlys_widget_bar_preview = 0x7F0B0026;

            R.layout.nordlys_widget_chip = 0x7F0B0027;

            R.layout.nordlys_widget_chip_active = 0x7F0B0028;

            R.layout.nordlys_widget_row = 0x7F0B0029;

            R.layout.nordlys_widget_row_active = 0x7F0B002A;

            R.layout.widget_1x2 = 0x7F0B0035;
        }
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher;

        static {
            R.mipmap.ic_launcher = 0x7F0D0000;
        }
    }

    public static final class plurals {
        private plurals() {}

        public static int image_color_applied;

        public static int image_color_apply_n;

        public static int minutes_spoken;

        public static int n_colors;

        public static int search_connected_of;

        public static int timer_announce;

        static {
            R.plurals.image_color_applied = 0x7F0E0000;

            R.plurals.image_color_apply_n = 0x7F0E0001;

            R.plurals.minutes_spoken = 0x7F0E0002;

            R.plurals.n_colors = 0x7F0E0003;

            R.plurals.search_connected_of = 0x7F0E0004;

            R.plurals.timer_announce = 0x7F0E0005;
        }
    }

    public static final class raw {
        private raw() {}

        public static int ofl_geologica;

        public static int setup_clip1_dark;

        public static int setup_clip1_light;

        public static int setup_clip2_dark;

        public static int setup_clip2_light;

        public static int setup_clip2b_dark;

        public static int setup_clip2b_light;

        public static int setup_clip3_dark;

        public static int setup_clip3_light;

        public static int setup_clip3b_dark;

        public static int setup_clip3b_light;

        public static int setup_clip4_dark;

        public static int setup_clip4_light;

        public static int setup_clip5_dark;

        public static int setup_clip5_light;

        static {
            R.raw.ofl_geologica = 0x7F0F0000;

            R.raw.setup_clip1_dark = 0x7F0F0001;

            R.raw.setup_clip1_light = 0x7F0F0002;

            R.raw.setup_clip2_dark = 0x7F0F0003;

            R.raw.setup_clip2_light = 0x7F0F0004;

            R.raw.setup_clip2b_dark = 0x7F0F0005;

            R.raw.setup_clip2b_light = 0x7F0F0006;

            R.raw.setup_clip3_dark = 0x7F0F0007;

            R.raw.setup_clip3_light = 0x7F0F0008;

            R.raw.setup_clip3b_dark = 0x7F0F0009;

            R.raw.setup_clip3b_light = 0x7F0F000A;

            R.raw.setup_clip4_dark = 0x7F0F000B;

            R.raw.setup_clip4_light = 0x7F0F000C;

            R.raw.setup_clip5_dark = 0x7F0F000D;

            R.raw.setup_clip5_light = 0x7F0F000E;
        }
    }

    public static final class string {
        private string() {}

        public static int action_apply;

        public static int action_back;

        public static int action_cancel;

        public static int action_close;

        public static int action_connect;

        public static int action_delete;

        public static int action_done;

        public static int action_edit;

        public static int action_new;

        public static int action_next;

        public static int action_remove;

        public static int action_rename;

        public static int action_retry;

        public static int action_save;

        public static int action_undo;

        public static int add_color;

        public static int alarm_bright_at;

        public static int alarm_brightness;

        public static int alarm_change_time;

        public static int alarm_clock_drift;

        public static int alarm_clock_fixed;

        public static int alarm_clock_help;

        public static int alarm_clock_ok;

        public static int alarm_clock_unset;

        public static int alarm_copy_timers;

        public static int alarm_daily;

        public static int alarm_days;

        public static int alarm_duplicate_hint;

        public static int alarm_duration;

        public static int alarm_err_full;

        public static int alarm_err_no_preset;

        public static int alarm_err_not_taken;

        public static int alarm_failed;

        public static int alarm_fix_clock;

        public static int alarm_for_lamp;

        public static int alarm_hint;

        public static int alarm_lamps;

        public static int alarm_need_day;

        public static int alarm_not_on_lamp;

        public static int alarm_ntp_off;

        public static int alarm_off_saved;

        public static int alarm_on_lamp;

        public static int alarm_on_lamp_no_days;

        public static int alarm_on_lamp_off;

        public static int alarm_reading;

        public static int alarm_remove_entry;

        public static int alarm_repair;

        public static int alarm_row_desc;

        public static int alarm_save;

        public static int alarm_saved;

        public static int alarm_saved_partial;

        public static int alarm_sub;

        public static int alarm_test;

        public static int alarm_timers_copied;

        public static int alarm_timers_label;

        public static int alarm_title;

        public static int alarm_unarmed_hint;

        public static int alarm_unreachable_only;

        public static int alarm_wrong_zone;

        public static int app_name;

        public static int appearance_dark;

        public static int appearance_light;

        public static int appearance_system;

        public static int appearance_system_spoken;

        public static int apply_named;

        public static int apply_named_active;

        public static int apply_to_all;

        public static int apply_to_both;

        public static int apply_to_lamp;

        public static int aurora_colors;

        public static int aurora_interval_normal;

        public static int aurora_interval_off;

        public static int aurora_interval_often;

        public static int aurora_interval_rare;

        public static int badge_active;

        public static int banner_join;

        public static int banner_tail_check;

        public static int banner_tail_only;

        public static int banner_unreachable_many;

        public static int banner_unreachable_one;

        public static int brightness;

        public static int change_ip;

        public static int check_24ghz;

        public static int check_power;

        public static int check_same_wifi;

        public static int checking;

        public static int checking_spoken;

        public static int choose_relief;

        public static int choose_relief_body;

        public static int color_aurora_green;

        public static int color_chip_desc;

        public static int color_ice_blue;

        public static int color_mint;

        public static int color_pick;

        public static int color_polar_pink;

        public static int color_slots;

        public static int color_start_close;

        public static int color_start_own;

        public static int color_start_own_sub;

        public static int color_start_photo;

        public static int color_start_photo_sub;

        public static int color_start_title;

        public static int color_turquoise;

        public static int color_violet;

        public static int colors_light_ground;

        public static int connecting;

        public static int crash_log;

        public static int crash_log_copied;

        public static int crash_log_copy;

        public static int crash_log_empty;

        public static int crash_log_none;

        public static int crash_report_hint;

        public static int crash_report_title;

        public static int custom_recipe_loop_line;

        public static int custom_recipe_once_line;

        public static int custom_setting;

        public static int default_restored;

        public static int degrees_spoken;

        public static int delete_q;

        public static int delete_recipe_body;

        public static int drag_handle;

        public static int drag_sets_same;

        public static int effect_alters_colors;

        public static int effect_alters_colors_warn;

        public static int effect_aurora_hint;

        public static int effect_aurora_word;

        public static int effect_breathe_hint;

        public static int effect_breathe_word;

        public static int effect_colorwaves_hint;

        public static int effect_colorwaves_word;

        public static int effect_flow_hint;

        public static int effect_flow_stripes_hint;

        public static int effect_flow_stripes_word;

        public static int effect_flow_word;

        public static int effect_lake_hint;

        public static int effect_lake_word;

        public static int effect_list_note;

        public static int effect_none_hint;

        public static int effect_none_word;

        public static int effect_old_prefix;

        public static int effect_pacifica_hint;

        public static int effect_pacifica_word;

        public static int effect_running_hint;

        public static int effect_running_word;

        public static int effect_sinelon_hint;

        public static int effect_sinelon_word;

        public static int effect_twinkle_hint;

        public static int effect_twinkle_word;

        public static int effect_wled;

        public static int enter_ip;

        public static int enter_ip_manually;

        public static int err_bad_response;

        public static int err_http;

        public static int err_led_config;

        public static int err_timeout;

        public static int err_unreachable;

        public static int error_name_empty;

        public static int error_number_empty;

        public static int error_number_range;

        public static int error_number_whole;

        public static int fade_hint;

        public static int fade_seconds;

        public static int fade_seconds_spoken;

        public static int field_name;

        public static int free_color;

        public static int fw_check;

        public static int fw_checking;

        public static int fw_chip;

        public static int fw_current;

        public static int fw_error;

        public static int fw_hint_brand;

        public static int fw_hint_file;

        public static int fw_hint_major;

        public static int fw_hint_unknown;

        public static int fw_hint_variants;

        public static int fw_installed;

        public static int fw_line;

        public static int fw_new;

        public static int fw_no_browser;

        public static int fw_not_comparable;

        public static int fw_offline;

        public static int fw_open_notes;

        public static int fw_open_update;

        public static int fw_rate_limit;

        public static int fw_reading;

        public static int fw_title;

        public static int fw_unknown;

        public static int goes_to;

        public static int group_all;

        public static int group_all_lamps;

        public static int group_all_word;

        public static int group_both;

        public static int group_both_lamps;

        public static int group_both_word;

        public static int hex;

        public static int hex_desc;

        public static int hex_error;

        public static int hue;

        public static int hue_black;

        public static int hue_blue;

        public static int hue_cyan;

        public static int hue_gray;

        public static int hue_green;

        public static int hue_magenta;

        public static int hue_orange;

        public static int hue_red;

        public static int hue_violet;

        public static int hue_white;

        public static int hue_yellow;

        public static int image_color;

        public static int image_color_add;

        public static int image_color_all;

        public static int image_color_all_cd;

        public static int image_color_allow;

        public static int image_color_applied_slot;

        public static int image_color_apply;

        public static int image_color_back_camera;

        public static int image_color_back_picker;

        public static int image_color_body;

        public static int image_color_cam_busy;

        public static int image_color_camera;

        public static int image_color_capture_fail;

        public static int image_color_captured_announce;

        public static int image_color_cd;

        public static int image_color_denied;

        public static int image_color_denied_body;

        public static int image_color_denied_body2;

        public static int image_color_denied_title;

        public static int image_color_discard;

        public static int image_color_discard_body;

        public static int image_color_discard_title;

        public static int image_color_done;

        public static int image_color_drop_cd;

        public static int image_color_error_title;

        public static int image_color_fail;

        public static int image_color_farben;

        public static int image_color_field;

        public static int image_color_field_active;

        public static int image_color_field_cd;

        public static int image_color_field_cd_empty;

        public static int image_color_field_cd_empty_active;

        public static int image_color_field_cleared;

        public static int image_color_field_empty;

        public static int image_color_field_set;

        public static int image_color_finder_cd;

        public static int image_color_flash_auto;

        public static int image_color_flash_cd;

        public static int image_color_flash_cd_front;

        public static int image_color_flash_cd_off;

        public static int image_color_flash_cd_on;

        public static int image_color_flash_front_hint;

        public static int image_color_flash_off;

        public static int image_color_flash_on;

        public static int image_color_focus_hint;

        public static int image_color_focus_set;

        public static int image_color_freeze;

        public static int image_color_from_gallery;

        public static int image_color_from_system;

        public static int image_color_gallery;

        public static int image_color_gallery_cd;

        public static int image_color_gallery_no_perm;

        public static int image_color_gallery_pick;

        public static int image_color_hint;

        public static int image_color_hint_full;

        public static int image_color_hint_tap;

        public static int image_color_idle_hint;

        public static int image_color_keep;

        public static int image_color_lamp_cd;

        public static int image_color_live_announce;

        public static int image_color_live_cd;

        public static int image_color_live_on_cd;

        public static int image_color_live_pill;

        public static int image_color_live_unreachable;

        public static int image_color_no_camera;

        public static int image_color_no_gallery;

        public static int image_color_open;

        public static int image_color_open_cd;

        public static int image_color_open_settings;

        public static int image_color_orig;

        public static int image_color_other;

        public static int image_color_other_cd;

        public static int image_color_other_photo;

        public static int image_color_pick_title;

        public static int image_color_picked;

        public static int image_color_preparing;

        public static int image_color_preview;

        public static int image_color_restore_announce;

        public static int image_color_retake;

        public static int image_color_retake_cd;

        public static int image_color_retry;

        public static int image_color_retry_cam;

        public static int image_color_row_cd;

        public static int image_color_row_sub;

        public static int image_color_shuffle_cd;

        public static int image_color_shutter_cd;

        public static int image_color_suggestion_cd;

        public static int image_color_suggestions;

        public static int image_color_switch_back;

        public static int image_color_switch_front;

        public static int image_color_system;

        public static int image_color_system_cd;

        public static int image_color_system_fail;

        public static int image_color_system_use;

        public static int image_color_title;

        public static int image_color_unfreeze;

        public static int image_color_use;

        public static int image_color_use_cd;

        public static int image_color_zoom_cd;

        public static int image_color_zoom_cd_sel;

        public static int image_color_zoom_chip;

        public static int image_color_zoom_pill;

        public static int intensity;

        public static int internal_ix;

        public static int internal_sx;

        public static int ip_address;

        public static int ip_invalid;

        public static int ip_no_answer;

        public static int ip_no_wled;

        public static int ip_of;

        public static int ip_other_lamp;

        public static int ip_where;

        public static int label_for_lamp;

        public static int label_with_group;

        public static int lamp_added;

        public static int lamp_address;

        public static int lamp_by_ip;

        public static int lamp_found_new_ip;

        public static int lamp_is_connected;

        public static int lamp_is_unreachable;

        public static int lamp_selection;

        public static int lamp_state_off;

        public static int lamp_state_on;

        public static int lamp_state_searching;

        public static int lamp_state_unreachable;

        public static int langsam_adjusted;

        public static int langsam_default;

        public static int langsam_duration;

        public static int langsam_hint;

        public static int led_count;

        public static int led_dialog_body;

        public static int led_field;

        public static int leds_saved;

        public static int light;

        public static int light_and_ground;

        public static int light_of_all;

        public static int light_of_both;

        public static int light_of_lamp;

        public static int light_recipes;

        public static int list_last;

        public static int list_sep;

        public static int live_test;

        public static int live_test_sub;

        public static int lofoten;

        public static int mixed_value;

        public static int mood_n;

        public static int more_for;

        public static int more_lamp_ip;

        public static int msg_command_rejected;

        public static int msg_recipe_not_taken;

        public static int msg_recipe_running_all;

        public static int msg_recipe_running_both;

        public static int msg_recipe_running_on;

        public static int msg_sunrise_running;

        public static int msg_timer_set;

        public static int nav_alarm;

        public static int nav_bar;

        public static int nav_go;

        public static int nav_relief;

        public static int nav_scenes;

        public static int nav_settings;

        public static int nav_start;

        public static int new_own_recipe;

        public static int no_lamp_found;

        public static int no_lamp_saved;

        public static int no_own_recipes;

        public static int nordlicht_langsam_line;

        public static int nordlicht_langsam_line_min;

        public static int own_color;

        public static int own_color_mix;

        public static int own_colors;

        public static int own_copy_name;

        public static int own_recipes;

        public static int own_short;

        public static int palette;

        public static int palette_desc;

        public static int palette_desc_selected;

        public static int pattern;

        public static int per_lamp;

        public static int per_lamp_collapsed;

        public static int per_lamp_expanded;

        public static int percent;

        public static int percent_spoken;

        public static int photo_grid_bc;

        public static int photo_grid_bl;

        public static int photo_grid_br;

        public static int photo_grid_cd;

        public static int photo_grid_mc;

        public static int photo_grid_ml;

        public static int photo_grid_mr;

        public static int photo_grid_tc;

        public static int photo_grid_tl;

        public static int photo_grid_tr;

        public static int place_hamnoy;

        public static int place_haukland;

        public static int place_lyngen;

        public static int place_reinebringen;

        public static int place_skagsanden;

        public static int power_desc_off;

        public static int power_desc_offline;

        public static int power_desc_on;

        public static int power_desc_partial;

        public static int power_desc_setup;

        public static int power_off;

        public static int power_on;

        public static int power_partial;

        public static int power_state_off;

        public static int power_state_on;

        public static int power_state_partial;

        public static int recipe_atmen;

        public static int recipe_deleted;

        public static int recipe_klassisk;

        public static int recipe_langsam_test;

        public static int recipe_midnattssol;

        public static int recipe_mixed;

        public static int recipe_nordlicht_baender;

        public static int recipe_nordlicht_dezent;

        public static int recipe_nordlicht_gruen;

        public static int recipe_nordlicht_korona;

        public static int recipe_nordlicht_langsam;

        public static int recipe_nordlicht_tanz;

        public static int recipe_nordlicht_violett;

        public static int recipe_polarnacht;

        public static int recipe_sonnenaufgang;

        public static int recipe_sonnenuntergang;

        public static int recipe_vorhang;

        public static int recipe_wellen;

        public static int relief_choice;

        public static int relief_hamnoy;

        public static int relief_haukland;

        public static int relief_lyngen;

        public static int relief_reinebringen;

        public static int relief_scenes;

        public static int relief_scenes_desc;

        public static int relief_skagsanden;

        public static int relief_tempo;

        public static int remove_color;

        public static int remove_lamp_body;

        public static int remove_lamp_q;

        public static int reset;

        public static int row_desc_active;

        public static int row_desc_on_lamp;

        public static int row_desc_start;

        public static int saturation;

        public static int save_as_own;

        public static int save_as_recipe;

        public static int save_recipe_body;

        public static int saved_named;

        public static int search_again;

        public static int search_invalid_address;

        public static int search_lamps;

        public static int search_no_wled;

        public static int searching_lamps;

        public static int searching_wifi;

        public static int settings;

        public static int settings_about;

        public static int settings_add_ip;

        public static int settings_appearance;

        public static int settings_aurora_events;

        public static int settings_aurora_events_sub;

        public static int settings_auto_search;

        public static int settings_auto_search_sub;

        public static int settings_boot_nordlicht;

        public static int settings_boot_nordlicht_sub;

        public static int settings_boot_save_failed;

        public static int settings_connection;

        public static int settings_display;

        public static int settings_fade;

        public static int settings_lamps;

        public static int settings_language;

        public static int settings_language_sub;

        public static int settings_licenses;

        public static int settings_licenses_sub;

        public static int settings_light;

        public static int settings_local_only;

        public static int settings_local_only_sub;

        public static int settings_move_previews;

        public static int settings_move_previews_sub;

        public static int settings_search_wifi;

        public static int settings_setup_leds;

        public static int settings_setup_leds_dialog;

        public static int settings_setup_leds_sub;

        public static int settings_widgets_follow;

        public static int setup_already_connected;

        public static int setup_alt_guide;

        public static int setup_alt_search;

        public static int setup_ap_psk;

        public static int setup_ap_psk_hint;

        public static int setup_attempt;

        public static int setup_boot_not_saved;

        public static int setup_check_again;

        public static int setup_checking;

        public static int setup_checking_hint;

        public static int setup_choose_body;

        public static int setup_choose_title;

        public static int setup_clip1_cd;

        public static int setup_clip2_cd;

        public static int setup_clip2b_cd;

        public static int setup_clip3_cd;

        public static int setup_clip3b_cd;

        public static int setup_clip4_cd;

        public static int setup_clip5_cd;

        public static int setup_clip_pause;

        public static int setup_clip_replay;

        public static int setup_connect_body;

        public static int setup_connect_go;

        public static int setup_connect_title;

        public static int setup_cred_body;

        public static int setup_cred_hint;

        public static int setup_cred_title;

        public static int setup_defaults_not_saved;

        public static int setup_done_body;

        public static int setup_done_title;

        public static int setup_empty_body;

        public static int setup_err_psk_long;

        public static int setup_err_psk_short;

        public static int setup_err_ssid_empty;

        public static int setup_err_ssid_long;

        public static int setup_err_ssid_placeholder;

        public static int setup_fail_no_wled;

        public static int setup_fail_no_wled_body;

        public static int setup_fail_no_wled_hint;

        public static int setup_fail_not_found;

        public static int setup_fail_not_found_body;

        public static int setup_fail_not_on_lamp;

        public static int setup_fail_not_on_lamp_body;

        public static int setup_fail_rejected;

        public static int setup_fail_rejected_body;

        public static int setup_fail_rejected_list_body;

        public static int setup_fail_send;

        public static int setup_fail_send_body;

        public static int setup_finish;

        public static int setup_found_ap;

        public static int setup_g1_body;

        public static int setup_g1_title;

        public static int setup_g2_body;

        public static int setup_g2_title;

        public static int setup_g3_body;

        public static int setup_g3_title;

        public static int setup_g4_body;

        public static int setup_g4_title;

        public static int setup_g5_body;

        public static int setup_g5_title;

        public static int setup_guide;

        public static int setup_help_24ghz;

        public static int setup_help_isolation;

        public static int setup_help_no_ap;

        public static int setup_help_no_internet;

        public static int setup_help_page;

        public static int setup_help_rejected;

        public static int setup_help_reset;

        public static int setup_help_toggle;

        public static int setup_help_wrong_pw;

        public static int setup_hyperos_hint;

        public static int setup_in_app;

        public static int setup_in_app_needs_10;

        public static int setup_in_app_sub;

        public static int setup_new_lamp;

        public static int setup_no_settings;

        public static int setup_open_page;

        public static int setup_open_wifi;

        public static int setup_other_ways;

        public static int setup_pick_other_ap;

        public static int setup_psk;

        public static int setup_reset_no_lamp;

        public static int setup_retry;

        public static int setup_search_now;

        public static int setup_searching;

        public static int setup_searching_body;

        public static int setup_seen_networks;

        public static int setup_send;

        public static int setup_sending;

        public static int setup_ssid;

        public static int setup_start;

        public static int setup_step_of;

        public static int setup_title;

        public static int setup_wait;

        public static int short_atmen;

        public static int short_klassisk;

        public static int short_midnattssol;

        public static int short_nordlicht_baender;

        public static int short_nordlicht_dezent;

        public static int short_nordlicht_gruen;

        public static int short_nordlicht_korona;

        public static int short_nordlicht_tanz;

        public static int short_nordlicht_violett;

        public static int short_polarnacht;

        public static int short_sonnenaufgang;

        public static int short_sonnenuntergang;

        public static int short_vorhang;

        public static int short_wellen;

        public static int sleep_timer;

        public static int slider_less;

        public static int slider_more;

        public static int slot_color;

        public static int slot_desc_change;

        public static int slot_desc_empty;

        public static int slot_desc_selected;

        public static int slot_empty;

        public static int slot_ground;

        public static int slot_light;

        public static int slot_title;

        public static int slow_effect_word;

        public static int slow_err_presets;

        public static int slow_err_slots;

        public static int speed;

        public static int speed_still;

        public static int start_line;

        public static int start_line_adjusted;

        public static int status_connected;

        public static int status_connected_group;

        public static int status_offline;

        public static int status_searching;

        public static int status_unreachable;

        public static int still_hint;

        public static int stripes;

        public static int sun_fade_line;

        public static int switch_desc_off;

        public static int switch_desc_on;

        public static int switch_desc_partial;

        public static int take_color;

        public static int tech_command;

        public static int tech_not_connected;

        public static int test_connection;

        public static int timer_announce_off;

        public static int timer_hint;

        public static int timer_minutes_short;

        public static int timer_off_in;

        public static int timer_off_lower;

        public static int timer_remaining;

        public static int tune_named;

        public static int unknown_effect;

        public static int unknown_palette;

        public static int unreachable_named;

        public static int w_1x2;

        public static int w_2x2;

        public static int w_4x1;

        public static int w_4x2;

        public static int w_desc;

        public static int widget_connect_desc;

        public static int widget_desc_off;

        public static int widget_desc_on;

        public static int widget_desc_unreachable_off;

        public static int widget_desc_unreachable_on;

        public static int widget_lamp_choice;

        public static int widget_lamp_not_found;

        public static int widget_lamp_word;

        public static int widget_mixed;

        public static int widget_no_lamp;

        public static int widget_no_lamp_setup;

        public static int widget_pick_lamp_q;

        public static int widget_pick_lamp_title;

        public static int widget_power;

        public static int widget_set_up_word;

        public static int widget_setup;

        public static int widget_tap_connect;

        public static int widget_tap_setup;

        public static int widget_timer;

        public static int widget_unreachable_since;

        public static int widgets_add_2x2;

        public static int widgets_add_4x2;

        public static int widgets_how_long;

        public static int widgets_how_short;

        public static int widgets_title;

        public static int wifi_reset;

        public static int wifi_reset_body;

        public static int wifi_reset_done;

        public static int wifi_reset_done_body;

        public static int wifi_reset_failed;

        public static int wifi_reset_go;

        public static int wifi_reset_q;

        public static int wifi_reset_remove;

        public static int wled_device;

        static {
            R.string.action_apply = 0x7F10001B;

            R.string.action_back = 0x7F10001C;

            R.string.action_cancel = 0x7F10001D;

            R.string.action_close = 0x7F10001E;

            R.string.action_connect = 0x7F10001F;

            R.string.action_delete = 0x7F100020;

            R.string.action_done = 0x7F100021;

            R.string.action_edit = 0x7F100022;

            R.string.action_new = 0x7F100023;

            R.string.action_next = 0x7F100024;

            R.string.action_remove = 0x7F100025;

            R.string.action_rename = 0x7F100026;

            R.string.action_retry = 0x7F100027;

            R.string.action_save = 0x7F100028;

            R.string.action_undo = 0x7F100029;

            R.string.add_color = 0x7F10002A;

            R.string.alarm_bright_at = 0x7F10002B;

            R.string.alarm_brightness = 0x7F10002C;

            R.string.alarm_change_time = 0x7F10002D;

            R.string.alarm_clock_drift = 0x7F10002E;

            R.string.alarm_clock_fixed = 0x7F10002F;

            R.string.alarm_clock_help = 0x7F100030;

            R.string.alarm_clock_ok = 0x7F100031;

            R.string.alarm_clock_unset = 0x7F100032;

            R.string.alarm_copy_timers = 0x7F100033;

            R.string.alarm_daily = 0x7F100034;

            R.string.alarm_days = 0x7F100035;

            R.string.alarm_duplicate_hint = 0x7F100036;

            R.string.alarm_duration = 0x7F100037;

            R.string.alarm_err_full = 0x7F100038;

            R.string.alarm_err_no_preset = 0x7F100039;

            R.string.alarm_err_not_taken = 0x7F10003A;

            R.string.alarm_failed = 0x7F10003B;

            R.string.alarm_fix_clock = 0x7F10003C;

            R.string.alarm_for_lamp = 0x7F10003D;

            R.string.alarm_hint = 0x7F10003E;

            R.string.alarm_lamps = 0x7F10003F;

            R.string.alarm_need_day = 0x7F100040;

            R.string.alarm_not_on_lamp = 0x7F100041;

            R.string.alarm_ntp_off = 0x7F100042;

            R.string.alarm_off_saved = 0x7F100043;

            R.string.alarm_on_lamp = 0x7F100044;

            R.string.alarm_on_lamp_no_days = 0x7F100045;

            R.string.alarm_on_lamp_off = 0x7F100046;

            R.string.alarm_reading = 0x7F100047;

            R.string.alarm_remove_entry = 0x7F100048;

            R.string.alarm_repair = 0x7F100049;

            R.string.alarm_row_desc = 0x7F10004A;

            R.string.alarm_save = 0x7F10004B;

            R.string.alarm_saved = 0x7F10004C;

            R.string.alarm_saved_partial = 0x7F10004D;

            R.string.alarm_sub = 0x7F10004E;

            R.string.alarm_test = 0x7F10004F;

            R.string.alarm_timers_copied = 0x7F100050;

            R.string.alarm_timers_label = 0x7F100051;

            R.string.alarm_title = 0x7F100052;

            R.string.alarm_unarmed_hint = 0x7F100053;

            R.string.alarm_unreachable_only = 0x7F100054;

            R.string.alarm_wrong_zone = 0x7F100055;

            R.string.app_name = 0x7F100056;

            R.string.appearance_dark = 0x7F100057;

            R.string.appearance_light = 0x7F100058;

            R.string.appearance_system = 0x7F100059;

            R.string.appearance_system_spoken = 0x7F10005A;

            R.string.apply_named = 0x7F10005B;

            R.string.apply_named_active = 0x7F10005C;

            R.string.apply_to_all = 0x7F10005D;

            R.string.apply_to_both = 0x7F10005E;

            R.string.apply_to_lamp = 0x7F10005F;

            R.string.aurora_colors = 0x7F100060;

            R.string.aurora_interval_normal = 0x7F100061;

            R.string.aurora_interval_off = 0x7F100062;

            R.string.aurora_interval_often = 0x7F100063;

            R.string.aurora_interval_rare = 0x7F100064;

            R.string.badge_active = 0x7F100065;

            R.string.banner_join = 0x7F100066;

            R.string.banner_tail_check = 0x7F100067;

            R.string.banner_tail_only = 0x7F100068;

            R.string.banner_unreachable_many = 0x7F100069;

            R.string.banner_unreachable_one = 0x7F10006A;

            R.string.brightness = 0x7F10006B;

            R.string.change_ip = 0x7F10006C;

            R.string.check_24ghz = 0x7F10006D;

            R.string.check_power = 0x7F10006E;

            R.string.check_same_wifi = 0x7F10006F;

            R.string.checking = 0x7F100070;

            R.string.checking_spoken = 0x7F100071;

            R.string.choose_relief = 0x7F100072;

            R.string.choose_relief_body = 0x7F100073;

            R.string.color_aurora_green = 0x7F100074;

            R.string.color_chip_desc = 0x7F100075;

            R.string.color_ice_blue = 0x7F100076;

            R.string.color_mint = 0x7F100077;

            R.string.color_pick = 0x7F100078;

            R.string.color_polar_pink = 0x7F100079;

            R.string.color_slots = 0x7F10007A;

            R.string.color_start_close = 0x7F10007B;

            R.string.color_start_own = 0x7F10007C;

            R.string.color_start_own_sub = 0x7F10007D;

            R.string.color_start_photo = 0x7F10007E;

            R.string.color_start_photo_sub = 0x7F10007F;

            R.string.color_start_title = 0x7F100080;

            R.string.color_turquoise = 0x7F100081;

            R.string.color_violet = 0x7F100082;

            R.string.colors_light_ground = 0x7F100083;

            R.string.connecting = 0x7F100084;

            R.string.crash_log = 0x7F100085;

            R.string.crash_log_copied = 0x7F100086;

            R.string.crash_log_copy = 0x7F100087;

            R.string.crash_log_empty = 0x7F100088;

            R.string.crash_log_none = 0x7F100089;

            R.string.crash_report_hint = 0x7F10008A;

            R.string.crash_report_title = 0x7F10008B;

            R.string.custom_recipe_loop_line = 0x7F10008C;

            R.string.custom_recipe_once_line = 0x7F10008D;

            R.string.custom_setting = 0x7F10008E;

            R.string.default_restored = 0x7F10008F;

            R.string.degrees_spoken = 0x7F100090;

            R.string.delete_q = 0x7F100091;

            R.string.delete_recipe_body = 0x7F100092;

            R.string.drag_handle = 0x7F100093;

            R.string.drag_sets_same = 0x7F100094;

            R.string.effect_alters_colors = 0x7F100095;

            R.string.effect_alters_colors_warn = 0x7F100096;

            R.string.effect_aurora_hint = 0x7F100097;

            R.string.effect_aurora_word = 0x7F100098;

            R.string.effect_breathe_hint = 0x7F100099;

            R.string.effect_breathe_word = 0x7F10009A;

            R.string.effect_colorwaves_hint = 0x7F10009B;

            R.string.effect_colorwaves_word = 0x7F10009C;

            R.string.effect_flow_hint = 0x7F10009D;

            R.string.effect_flow_stripes_hint = 0x7F10009E;

            R.string.effect_flow_stripes_word = 0x7F10009F;

            R.string.effect_flow_word = 0x7F1000A0;

            R.string.effect_lake_hint = 0x7F1000A1;

            R.string.effect_lake_word = 0x7F1000A2;

            R.string.effect_list_note = 0x7F1000A3;

            R.string.effect_none_hint = 0x7F1000A4;

            R.string.effect_none_word = 0x7F1000A5;

            R.string.effect_old_prefix = 0x7F1000A6;

            R.string.effect_pacifica_hint = 0x7F1000A7;

            R.string.effect_pacifica_word = 0x7F1000A8;

            R.string.effect_running_hint = 0x7F1000A9;

            R.string.effect_running_word = 0x7F1000AA;

            R.string.effect_sinelon_hint = 0x7F1000AB;

            R.string.effect_sinelon_word = 0x7F1000AC;

            R.string.effect_twinkle_hint = 0x7F1000AD;

            R.string.effect_twinkle_word = 0x7F1000AE;

            R.string.effect_wled = 0x7F1000AF;

            R.string.enter_ip = 0x7F1000B0;

            R.string.enter_ip_manually = 0x7F1000B1;

            R.string.err_bad_response = 0x7F1000B2;

            R.string.err_http = 0x7F1000B3;

            R.string.err_led_config = 0x7F1000B4;

            R.string.err_timeout = 0x7F1000B5;

            R.string.err_unreachable = 0x7F1000B6;

            R.string.error_name_empty = 0x7F1000B7;

            R.string.error_number_empty = 0x7F1000B8;

            R.string.error_number_range = 0x7F1000B9;

            R.string.error_number_whole = 0x7F1000BA;

            R.string.fade_hint = 0x7F1000BB;

            R.string.fade_seconds = 0x7F1000BC;

            R.string.fade_seconds_spoken = 0x7F1000BD;

            R.string.field_name = 0x7F1000BE;

            R.string.free_color = 0x7F1000BF;

            R.string.fw_check = 0x7F1000C0;

            R.string.fw_checking = 0x7F1000C1;

            R.string.fw_chip = 0x7F1000C2;

            R.string.fw_current = 0x7F1000C3;

            R.string.fw_error = 0x7F1000C4;

            R.string.fw_hint_brand = 0x7F1000C5;

            R.string.fw_hint_file = 0x7F1000C6;

            R.string.fw_hint_major = 0x7F1000C7;

            R.string.fw_hint_unknown = 0x7F1000C8;

            R.string.fw_hint_variants = 0x7F1000C9;

            R.string.fw_installed = 0x7F1000CA;

            R.string.fw_line = 0x7F1000CB;

            R.string.fw_new = 0x7F1000CC;

            R.string.fw_no_browser = 0x7F1000CD;

            R.string.fw_not_comparable = 0x7F1000CE;

            R.string.fw_offline = 0x7F1000CF;

            R.string.fw_open_notes = 0x7F1000D0;

            R.string.fw_open_update = 0x7F1000D1;

            R.string.fw_rate_limit = 0x7F1000D2;

            R.string.fw_reading = 0x7F1000D3;

            R.string.fw_title = 0x7F1000D4;

            R.string.fw_unknown = 0x7F1000D5;

            R.string.goes_to = 0x7F1000D6;

            R.string.group_all = 0x7F1000D7;

            R.string.group_all_lamps = 0x7F1000D8;

            R.string.group_all_word = 0x7F1000D9;

            R.string.group_both = 0x7F1000DA;

            R.string.group_both_lamps = 0x7F1000DB;

            R.string.group_both_word = 0x7F1000DC;

            R.string.hex = 0x7F1000DD;

            R.string.hex_desc = 0x7F1000DE;

            R.string.hex_error = 0x7F1000DF;

            R.string.hue = 0x7F1000E0;

            R.string.hue_black = 0x7F1000E1;

            R.string.hue_blue = 0x7F1000E2;

            R.string.hue_cyan = 0x7F1000E3;

            R.string.hue_gray = 0x7F1000E4;

            R.string.hue_green = 0x7F1000E5;

            R.string.hue_magenta = 0x7F1000E6;

            R.string.hue_orange = 0x7F1000E7;

            R.string.hue_red = 0x7F1000E8;

            R.string.hue_violet = 0x7F1000E9;

            R.string.hue_white = 0x7F1000EA;

            R.string.hue_yellow = 0x7F1000EB;

            R.string.image_color = 0x7F1000EC;

            R.string.image_color_add = 0x7F1000ED;

            R.string.image_color_all = 0x7F1000EE;

            R.string.image_color_all_cd = 0x7F1000EF;

            R.string.image_color_allow = 0x7F1000F0;

            R.string.image_color_applied_slot = 0x7F1000F1;

            R.string.image_color_apply = 0x7F1000F2;

            R.string.image_color_back_camera = 0x7F1000F3;

            R.string.image_color_back_picker = 0x7F1000F4;

            R.string.image_color_body = 0x7F1000F5;

            R.string.image_color_cam_busy = 0x7F1000F6;

            R.string.image_color_camera = 0x7F1000F7;

            R.string.image_color_capture_fail = 0x7F1000F8;

            R.string.image_color_captured_announce = 0x7F1000F9;

            R.string.image_color_cd = 0x7F1000FA;

            R.string.image_color_denied = 0x7F1000FB;

            R.string.image_color_denied_body = 0x7F1000FC;

            R.string.image_color_denied_body2 = 0x7F1000FD;

            R.string.image_color_denied_title = 0x7F1000FE;

            R.string.image_color_discard = 0x7F1000FF;

            R.string.image_color_discard_body = 0x7F100100;

            R.string.image_color_discard_title = 0x7F100101;

            R.string.image_color_done = 0x7F100102;

            R.string.image_color_drop_cd = 0x7F100103;

            R.string.image_color_error_title = 0x7F100104;

            R.string.image_color_fail = 0x7F100105;

            R.string.image_color_farben = 0x7F100106;

            R.string.image_color_field = 0x7F100107;

            R.string.image_color_field_active = 0x7F100108;

            R.string.image_color_field_cd = 0x7F100109;

            R.string.image_color_field_cd_empty = 0x7F10010A;

            R.string.image_color_field_cd_empty_active = 0x7F10010B;

            R.string.image_color_field_cleared = 0x7F10010C;

            R.string.image_color_field_empty = 0x7F10010D;

            R.string.image_color_field_set = 0x7F10010E;

            R.string.image_color_finder_cd = 0x7F10010F;

            R.string.image_color_flash_auto = 0x7F100110;

            R.string.image_color_flash_cd = 0x7F100111;

            R.string.image_color_flash_cd_front = 0x7F100112;

            R.string.image_color_flash_cd_off = 0x7F100113;

            R.string.image_color_flash_cd_on = 0x7F100114;

            R.string.image_color_flash_front_hint = 0x7F100115;

            R.string.image_color_flash_off = 0x7F100116;

            R.string.image_color_flash_on = 0x7F100117;

            R.string.image_color_focus_hint = 0x7F100118;

            R.string.image_color_focus_set = 0x7F100119;

            R.string.image_color_freeze = 0x7F10011A;

            R.string.image_color_from_gallery = 0x7F10011B;

            R.string.image_color_from_system = 0x7F10011C;

            R.string.image_color_gallery = 0x7F10011D;

            R.string.image_color_gallery_cd = 0x7F10011E;

            R.string.image_color_gallery_no_perm = 0x7F10011F;

            R.string.image_color_gallery_pick = 0x7F100120;

            R.string.image_color_hint = 0x7F100121;

            R.string.image_color_hint_full = 0x7F100122;

            R.string.image_color_hint_tap = 0x7F100123;

            R.string.image_color_idle_hint = 0x7F100124;

            R.string.image_color_keep = 0x7F100125;

            R.string.image_color_lamp_cd = 0x7F100126;

            R.string.image_color_live_announce = 0x7F100127;

            R.string.image_color_live_cd = 0x7F100128;

            R.string.image_color_live_on_cd = 0x7F100129;

            R.string.image_color_live_pill = 0x7F10012A;

            R.string.image_color_live_unreachable = 0x7F10012B;

            R.string.image_color_no_camera = 0x7F10012C;

            R.string.image_color_no_gallery = 0x7F10012D;

            R.string.image_color_open = 0x7F10012E;

            R.string.image_color_open_cd = 0x7F10012F;

            R.string.image_color_open_settings = 0x7F100130;

            R.string.image_color_orig = 0x7F100131;

            R.string.image_color_other = 0x7F100132;

            R.string.image_color_other_cd = 0x7F100133;

            R.string.image_color_other_photo = 0x7F100134;

            R.string.image_color_pick_title = 0x7F100135;

            R.string.image_color_picked = 0x7F100136;

            R.string.image_color_preparing = 0x7F100137;

            R.string.image_color_preview = 0x7F100138;

            R.string.image_color_restore_announce = 0x7F100139;

            R.string.image_color_retake = 0x7F10013A;

            R.string.image_color_retake_cd = 0x7F10013B;

            R.string.image_color_retry = 0x7F10013C;

            R.string.image_color_retry_cam = 0x7F10013D;

            R.string.image_color_row_cd = 0x7F10013E;

            R.string.image_color_row_sub = 0x7F10013F;

            R.string.image_color_shuffle_cd = 0x7F100140;

            R.string.image_color_shutter_cd = 0x7F100141;

            R.string.image_color_suggestion_cd = 0x7F100142;

            R.string.image_color_suggestions = 0x7F100143;

            R.string.image_color_switch_back = 0x7F100144;

            R.string.image_color_switch_front = 0x7F100145;

            R.string.image_color_system = 0x7F100146;

            R.string.image_color_system_cd = 0x7F100147;

            R.string.image_color_system_fail = 0x7F100148;

            R.string.image_color_system_use = 0x7F100149;

            R.string.image_color_title = 0x7F10014A;

            R.string.image_color_unfreeze = 0x7F10014B;

            R.string.image_color_use = 0x7F10014C;

            R.string.image_color_use_cd = 0x7F10014D;

            R.string.image_color_zoom_cd = 0x7F10014E;

            R.string.image_color_zoom_cd_sel = 0x7F10014F;

            R.string.image_color_zoom_chip = 0x7F100150;

            R.string.image_color_zoom_pill = 0x7F100151;

            R.string.intensity = 0x7F100152;

            R.string.internal_ix = 0x7F100153;

            R.string.internal_sx = 0x7F100154;

            R.string.ip_address = 0x7F100155;

            R.string.ip_invalid = 0x7F100156;

            R.string.ip_no_answer = 0x7F100157;

            R.string.ip_no_wled = 0x7F100158;

            R.string.ip_of = 0x7F100159;

            R.string.ip_other_lamp = 0x7F10015A;

            R.string.ip_where = 0x7F10015B;

            R.string.label_for_lamp = 0x7F10015C;

            R.string.label_with_group = 0x7F10015D;

            R.string.lamp_added = 0x7F10015E;

            R.string.lamp_address = 0x7F10015F;

            R.string.lamp_by_ip = 0x7F100160;

            R.string.lamp_found_new_ip = 0x7F100161;

            R.string.lamp_is_connected = 0x7F100162;

            R.string.lamp_is_unreachable = 0x7F100163;

            R.string.lamp_selection = 0x7F100164;

            R.string.lamp_state_off = 0x7F100165;

            R.string.lamp_state_on = 0x7F100166;

            R.string.lamp_state_searching = 0x7F100167;

            R.string.lamp_state_unreachable = 0x7F100168;

            R.string.langsam_adjusted = 0x7F100169;

            R.string.langsam_default = 0x7F10016A;

            R.string.langsam_duration = 0x7F10016B;

            R.string.langsam_hint = 0x7F10016C;

            R.string.led_count = 0x7F10016D;

            R.string.led_dialog_body = 0x7F10016E;

            R.string.led_field = 0x7F10016F;

            R.string.leds_saved = 0x7F100170;

            R.string.light = 0x7F100171;

            R.string.light_and_ground = 0x7F100172;

            R.string.light_of_all = 0x7F100173;

            R.string.light_of_both = 0x7F100174;

            R.string.light_of_lamp = 0x7F100175;

            R.string.light_recipes = 0x7F100176;

            R.string.list_last = 0x7F100177;

            R.string.list_sep = 0x7F100178;

            R.string.live_test = 0x7F100179;

            R.string.live_test_sub = 0x7F10017A;

            R.string.lofoten = 0x7F10017B;

            R.string.mixed_value = 0x7F10017C;

            R.string.mood_n = 0x7F10017D;

            R.string.more_for = 0x7F10017E;

            R.string.more_lamp_ip = 0x7F10017F;

            R.string.msg_command_rejected = 0x7F100180;

            R.string.msg_recipe_not_taken = 0x7F100181;

            R.string.msg_recipe_running_all = 0x7F100182;

            R.string.msg_recipe_running_both = 0x7F100183;

            R.string.msg_recipe_running_on = 0x7F100184;

            R.string.msg_sunrise_running = 0x7F100185;

            R.string.msg_timer_set = 0x7F100186;

            R.string.nav_alarm = 0x7F100187;

            R.string.nav_bar = 0x7F100188;

            R.string.nav_go = 0x7F100189;

            R.string.nav_relief = 0x7F10018A;

            R.string.nav_scenes = 0x7F10018B;

            R.string.nav_settings = 0x7F10018C;

            R.string.nav_start = 0x7F10018D;

            R.string.new_own_recipe = 0x7F10018E;

            R.string.no_lamp_found = 0x7F10018F;

            R.string.no_lamp_saved = 0x7F100190;

            R.string.no_own_recipes = 0x7F100191;

            R.string.nordlicht_langsam_line = 0x7F100192;

            R.string.nordlicht_langsam_line_min = 0x7F100193;

            R.string.own_color = 0x7F100194;

            R.string.own_color_mix = 0x7F100195;

            R.string.own_colors = 0x7F100196;

            R.string.own_copy_name = 0x7F100197;

            R.string.own_recipes = 0x7F100198;

            R.string.own_short = 0x7F100199;

            R.string.palette = 0x7F10019A;

            R.string.palette_desc = 0x7F10019B;

            R.string.palette_desc_selected = 0x7F10019C;

            R.string.pattern = 0x7F10019D;

            R.string.per_lamp = 0x7F10019E;

            R.string.per_lamp_collapsed = 0x7F10019F;

            R.string.per_lamp_expanded = 0x7F1001A0;

            R.string.percent = 0x7F1001A1;

            R.string.percent_spoken = 0x7F1001A2;

            R.string.photo_grid_bc = 0x7F1001A3;

            R.string.photo_grid_bl = 0x7F1001A4;

            R.string.photo_grid_br = 0x7F1001A5;

            R.string.photo_grid_cd = 0x7F1001A6;

            R.string.photo_grid_mc = 0x7F1001A7;

            R.string.photo_grid_ml = 0x7F1001A8;

            R.string.photo_grid_mr = 0x7F1001A9;

            R.string.photo_grid_tc = 0x7F1001AA;

            R.string.photo_grid_tl = 0x7F1001AB;

            R.string.photo_grid_tr = 0x7F1001AC;

            R.string.place_hamnoy = 0x7F1001AD;

            R.string.place_haukland = 0x7F1001AE;

            R.string.place_lyngen = 0x7F1001AF;

            R.string.place_reinebringen = 0x7F1001B0;

            R.string.place_skagsanden = 0x7F1001B1;

            R.string.power_desc_off = 0x7F1001B2;

            R.string.power_desc_offline = 0x7F1001B3;

            R.string.power_desc_on = 0x7F1001B4;

            R.string.power_desc_partial = 0x7F1001B5;

            R.string.power_desc_setup = 0x7F1001B6;

            R.string.power_off = 0x7F1001B7;

            R.string.power_on = 0x7F1001B8;

            R.string.power_partial = 0x7F1001B9;

            R.string.power_state_off = 0x7F1001BA;

            R.string.power_state_on = 0x7F1001BB;

            R.string.power_state_partial = 0x7F1001BC;

            R.string.recipe_atmen = 0x7F1001BD;

            R.string.recipe_deleted = 0x7F1001BE;

            R.string.recipe_klassisk = 0x7F1001BF;

            R.string.recipe_langsam_test = 0x7F1001C0;

            R.string.recipe_midnattssol = 0x7F1001C1;

            R.string.recipe_mixed = 0x7F1001C2;

            R.string.recipe_nordlicht_baender = 0x7F1001C3;

            R.string.recipe_nordlicht_dezent = 0x7F1001C4;

            R.string.recipe_nordlicht_gruen = 0x7F1001C5;

            R.string.recipe_nordlicht_korona = 0x7F1001C6;

            R.string.recipe_nordlicht_langsam = 0x7F1001C7;

            R.string.recipe_nordlicht_tanz = 0x7F1001C8;

            R.string.recipe_nordlicht_violett = 0x7F1001C9;

            R.string.recipe_polarnacht = 0x7F1001CA;

            R.string.recipe_sonnenaufgang = 0x7F1001CB;

            R.string.recipe_sonnenuntergang = 0x7F1001CC;

            R.string.recipe_vorhang = 0x7F1001CD;

            R.string.recipe_wellen = 0x7F1001CE;

            R.string.relief_choice = 0x7F1001CF;

            R.string.relief_hamnoy = 0x7F1001D0;

            R.string.relief_haukland = 0x7F1001D1;

            R.string.relief_lyngen = 0x7F1001D2;

            R.string.relief_reinebringen = 0x7F1001D3;

            R.string.relief_scenes = 0x7F1001D4;

            R.string.relief_scenes_desc = 0x7F1001D5;

            R.string.relief_skagsanden = 0x7F1001D6;

            R.string.relief_tempo = 0x7F1001D7;

            R.string.remove_color = 0x7F1001D8;

            R.string.remove_lamp_body = 0x7F1001D9;

            R.string.remove_lamp_q = 0x7F1001DA;

            R.string.reset = 0x7F1001DB;

            R.string.row_desc_active = 0x7F1001DC;

            R.string.row_desc_on_lamp = 0x7F1001DD;

            R.string.row_desc_start = 0x7F1001DE;

            R.string.saturation = 0x7F1001DF;

            R.string.save_as_own = 0x7F1001E0;

            R.string.save_as_recipe = 0x7F1001E1;

            R.string.save_recipe_body = 0x7F1001E2;

            R.string.saved_named = 0x7F1001E3;

            R.string.search_again = 0x7F1001E4;

            R.string.search_invalid_address = 0x7F1001E5;

            R.string.search_lamps = 0x7F1001E6;

            R.string.search_no_wled = 0x7F1001E8;

            R.string.searching_lamps = 0x7F1001E9;

            R.string.searching_wifi = 0x7F1001EA;

            R.string.settings = 0x7F1001EB;

            R.string.settings_about = 0x7F1001EC;

            R.string.settings_add_ip = 0x7F1001ED;

            R.string.settings_appearance = 0x7F1001EE;

            R.string.settings_aurora_events = 0x7F1001EF;

            R.string.settings_aurora_events_sub = 0x7F1001F0;

            R.string.settings_auto_search = 0x7F1001F1;

            R.string.settings_auto_search_sub = 0x7F1001F2;

            R.string.settings_boot_nordlicht = 0x7F1001F3;

            R.string.settings_boot_nordlicht_sub = 0x7F1001F4;

            R.string.settings_boot_save_failed = 0x7F1001F5;

            R.string.settings_connection = 0x7F1001F6;

            R.string.settings_display = 0x7F1001F7;

            R.string.settings_fade = 0x7F1001F8;

            R.string.settings_lamps = 0x7F1001F9;

            R.string.settings_language = 0x7F1001FA;

            R.string.settings_language_sub = 0x7F1001FB;

            R.string.settings_licenses = 0x7F1001FC;

            R.string.settings_licenses_sub = 0x7F1001FD;

            R.string.settings_light = 0x7F1001FE;

            R.string.settings_local_only = 0x7F1001FF;

            R.string.settings_local_only_sub = 0x7F100200;

            R.string.settings_move_previews = 0x7F100201;

            R.string.settings_move_previews_sub = 0x7F100202;

            R.string.settings_search_wifi = 0x7F100203;

            R.string.settings_setup_leds = 0x7F100204;

            R.string.settings_setup_leds_dialog = 0x7F100205;

            R.string.settings_setup_leds_sub = 0x7F100206;

            R.string.settings_widgets_follow = 0x7F100207;

            R.string.setup_already_connected = 0x7F100208;

            R.string.setup_alt_guide = 0x7F100209;

            R.string.setup_alt_search = 0x7F10020A;

            R.string.setup_ap_psk = 0x7F10020B;

            R.string.setup_ap_psk_hint = 0x7F10020C;

            R.string.setup_attempt = 0x7F10020D;

            R.string.setup_boot_not_saved = 0x7F10020E;

            R.string.setup_check_again = 0x7F10020F;

            R.string.setup_checking = 0x7F100210;

            R.string.setup_checking_hint = 0x7F100211;

            R.string.setup_choose_body = 0x7F100212;

            R.string.setup_choose_title = 0x7F100213;

            R.string.setup_clip1_cd = 0x7F100214;

            R.string.setup_clip2_cd = 0x7F100215;

            R.string.setup_clip2b_cd = 0x7F100216;

            R.string.setup_clip3_cd = 0x7F100217;

            R.string.setup_clip3b_cd = 0x7F100218;

            R.string.setup_clip4_cd = 0x7F100219;

            R.string.setup_clip5_cd = 0x7F10021A;

            R.string.setup_clip_pause = 0x7F10021B;

            R.string.setup_clip_replay = 0x7F10021C;

            R.string.setup_connect_body = 0x7F10021D;

            R.string.setup_connect_go = 0x7F10021E;

            R.string.setup_connect_title = 0x7F10021F;

            R.string.setup_cred_body = 0x7F100220;

            R.string.setup_cred_hint = 0x7F100221;

            R.string.setup_cred_title = 0x7F100222;

            R.string.setup_defaults_not_saved = 0x7F100223;

            R.string.setup_done_body = 0x7F100224;

            R.string.setup_done_title = 0x7F100225;

            R.string.setup_empty_body = 0x7F100226;

            R.string.setup_err_psk_long = 0x7F100227;

            R.string.setup_err_psk_short = 0x7F100228;

            R.string.setup_err_ssid_empty = 0x7F100229;

            R.string.setup_err_ssid_long = 0x7F10022A;

            R.string.setup_err_ssid_placeholder = 0x7F10022B;

            R.string.setup_fail_no_wled = 0x7F10022C;

            R.string.setup_fail_no_wled_body = 0x7F10022D;

            R.string.setup_fail_no_wled_hint = 0x7F10022E;

            R.string.setup_fail_not_found = 0x7F10022F;

            R.string.setup_fail_not_found_body = 0x7F100230;

            R.string.setup_fail_not_on_lamp = 0x7F100231;

            R.string.setup_fail_not_on_lamp_body = 0x7F100232;

            R.string.setup_fail_rejected = 0x7F100233;

            R.string.setup_fail_rejected_body = 0x7F100234;

            R.string.setup_fail_rejected_list_body = 0x7F100235;

            R.string.setup_fail_send = 0x7F100236;

            R.string.setup_fail_send_body = 0x7F100237;

            R.string.setup_finish = 0x7F100238;

            R.string.setup_found_ap = 0x7F100239;

            R.string.setup_g1_body = 0x7F10023A;

            R.string.setup_g1_title = 0x7F10023B;

            R.string.setup_g2_body = 0x7F10023C;

            R.string.setup_g2_title = 0x7F10023D;

            R.string.setup_g3_body = 0x7F10023E;

            R.string.setup_g3_title = 0x7F10023F;

            R.string.setup_g4_body = 0x7F100240;

            R.string.setup_g4_title = 0x7F100241;

            R.string.setup_g5_body = 0x7F100242;

            R.string.setup_g5_title = 0x7F100243;

            R.string.setup_guide = 0x7F100244;

            R.string.setup_help_24ghz = 0x7F100245;

            R.string.setup_help_isolation = 0x7F100246;

            R.string.setup_help_no_ap = 0x7F100247;

            R.string.setup_help_no_internet = 0x7F100248;

            R.string.setup_help_page = 0x7F100249;

            R.string.setup_help_rejected = 0x7F10024A;

            R.string.setup_help_reset = 0x7F10024B;

            R.string.setup_help_toggle = 0x7F10024C;

            R.string.setup_help_wrong_pw = 0x7F10024D;

            R.string.setup_hyperos_hint = 0x7F10024E;

            R.string.setup_in_app = 0x7F10024F;

            R.string.setup_in_app_needs_10 = 0x7F100250;

            R.string.setup_in_app_sub = 0x7F100251;

            R.string.setup_new_lamp = 0x7F100252;

            R.string.setup_no_settings = 0x7F100253;

            R.string.setup_open_page = 0x7F100254;

            R.string.setup_open_wifi = 0x7F100255;

            R.string.setup_other_ways = 0x7F100256;

            R.string.setup_pick_other_ap = 0x7F100257;

            R.string.setup_psk = 0x7F100258;

            R.string.setup_reset_no_lamp = 0x7F100259;

            R.string.setup_retry = 0x7F10025A;

            R.string.setup_search_now = 0x7F10025B;

            R.string.setup_searching = 0x7F10025C;

            R.string.setup_searching_body = 0x7F10025D;

            R.string.setup_seen_networks = 0x7F10025E;

            R.string.setup_send = 0x7F10025F;

            R.string.setup_sending = 0x7F100260;

            R.string.setup_ssid = 0x7F100261;

            R.string.setup_start = 0x7F100262;

            R.string.setup_step_of = 0x7F100263;

            R.string.setup_title = 0x7F100264;

            R.string.setup_wait = 0x7F100265;

            R.string.short_atmen = 0x7F100266;

            R.string.short_klassisk = 0x7F100267;

            R.string.short_midnattssol = 0x7F100268;

            R.string.short_nordlicht_baender = 0x7F100269;

            R.string.short_nordlicht_dezent = 0x7F10026A;

            R.string.short_nordlicht_gruen = 0x7F10026B;

            R.string.short_nordlicht_korona = 0x7F10026C;

            R.string.short_nordlicht_tanz = 0x7F10026D;

            R.string.short_nordlicht_violett = 0x7F10026E;

            R.string.short_polarnacht = 0x7F10026F;

            R.string.short_sonnenaufgang = 0x7F100270;

            R.string.short_sonnenuntergang = 0x7F100271;

            R.string.short_vorhang = 0x7F100272;

            R.string.short_wellen = 0x7F100273;

            R.string.sleep_timer = 0x7F100274;

            R.string.slider_less = 0x7F100275;

            R.string.slider_more = 0x7F100276;

            R.string.slot_color = 0x7F100277;

            R.string.slot_desc_change = 0x7F100278;

            R.string.slot_desc_empty = 0x7F100279;

            R.string.slot_desc_selected = 0x7F10027A;

            R.string.slot_empty = 0x7F10027B;

            R.string.slot_ground = 0x7F10027C;

            R.string.slot_light = 0x7F10027D;

            R.string.slot_title = 0x7F10027E;

            R.string.slow_effect_word = 0x7F10027F;

            R.string.slow_err_presets = 0x7F100280;

            R.string.slow_err_slots = 0x7F100281;

            R.string.speed = 0x7F100282;

            R.string.speed_still = 0x7F100283;

            R.string.start_line = 0x7F100284;

            R.string.start_line_adjusted = 0x7F100285;

            R.string.status_connected = 0x7F100287;

            R.string.status_connected_group = 0x7F100288;

            R.string.status_offline = 0x7F100289;

            R.string.status_searching = 0x7F10028A;

            R.string.status_unreachable = 0x7F10028B;

            R.string.still_hint = 0x7F10028C;

            R.string.stripes = 0x7F10028D;

            R.string.sun_fade_line = 0x7F10028E;

            R.string.switch_desc_off = 0x7F10028F;

            R.string.switch_desc_on = 0x7F100290;

            R.string.switch_desc_partial = 0x7F100291;

            R.string.take_color = 0x7F100292;

            R.string.tech_command = 0x7F100293;

            R.string.tech_not_connected = 0x7F100294;

            R.string.test_connection = 0x7F100295;

            R.string.timer_announce_off = 0x7F100296;

            R.string.timer_hint = 0x7F100297;

            R.string.timer_minutes_short = 0x7F100298;

            R.string.timer_off_in = 0x7F100299;

            R.string.timer_off_lower = 0x7F10029A;

            R.string.timer_remaining = 0x7F10029B;

            R.string.tune_named = 0x7F10029C;

            R.string.unknown_effect = 0x7F10029D;

            R.string.unknown_palette = 0x7F10029E;

            R.string.unreachable_named = 0x7F10029F;

            R.string.w_1x2 = 0x7F1002A0;

            R.string.w_2x2 = 0x7F1002A1;

            R.string.w_4x1 = 0x7F1002A2;

            R.string.w_4x2 = 0x7F1002A3;

            R.string.w_desc = 0x7F1002A4;

            R.string.widget_connect_desc = 0x7F1002A5;

            R.string.widget_desc_off = 0x7F1002A6;

            R.string.widget_desc_on = 0x7F1002A7;

            R.string.widget_desc_unreachable_off = 0x7F1002A8;

            R.string.widget_desc_unreachable_on = 0x7F1002A9;

            R.string.widget_lamp_choice = 0x7F1002AA;

            R.string.widget_lamp_not_found = 0x7F1002AB;

            R.string.widget_lamp_word = 0x7F1002AC;

            R.string.widget_mixed = 0x7F1002AD;

            R.string.widget_no_lamp = 0x7F1002AE;

            R.string.widget_no_lamp_setup = 0x7F1002AF;

            R.string.widget_pick_lamp_q = 0x7F1002B0;

            R.string.widget_pick_lamp_title = 0x7F1002B1;

            R.string.widget_power = 0x7F1002B2;

            R.string.widget_set_up_word = 0x7F1002B3;

            R.string.widget_setup = 0x7F1002B4;

            R.string.widget_tap_connect = 0x7F1002B5;

            R.string.widget_tap_setup = 0x7F1002B6;

            R.string.widget_timer = 0x7F1002B7;

            R.string.widget_unreachable_since = 0x7F1002B8;

            R.string.widgets_add_2x2 = 0x7F1002B9;

            R.string.widgets_add_4x2 = 0x7F1002BA;

            R.string.widgets_how_long = 0x7F1002BB;

            R.string.widgets_how_short = 0x7F1002BC;

            R.string.widgets_title = 0x7F1002BD;

            R.string.wifi_reset = 0x7F1002BE;

            R.string.wifi_reset_body = 0x7F1002BF;

            R.string.wifi_reset_done = 0x7F1002C0;

            R.string.wifi_reset_done_body = 0x7F1002C1;

            R.string.wifi_reset_failed = 0x7F1002C2;

            R.string.wifi_reset_go = 0x7F1002C3;

            R.string.wifi_reset_q = 0x7F1002C4;

            R.string.wifi_reset_remove = 0x7F1002C5;

            R.string.wled_device = 0x7F1002C6;
        }
    }

    public static final class style {
        private style() {}

        public static int Nordlys;

        public static int Nordlys_Anim;

        public static int Nordlys_Base;

        public static int Nordlys_Dialog;

        public static int Nordlys_DialogBase;

        static {
            R.style.Nordlys = 0x7F1100A1;

            R.style.Nordlys_Anim = 0x7F1100A2;

            R.style.Nordlys_Base = 0x7F1100A3;

            R.style.Nordlys_Dialog = 0x7F1100A4;

            R.style.Nordlys_DialogBase = 0x7F1100A5;
        }
    }

    public static final class xml {
        private xml() {}

        public static int locales_config;

        public static int network_security_config;

        public static int widget_1x1;

        public static int widget_1x2;

        public static int widget_2x2;

        public static int widget_4x1;

        public static int widget_4x2;

        static {
            R.xml.locales_config = 0x7F130000;

            R.xml.network_security_config = 0x7F130001;

            R.xml.widget_1x1 = 0x7F130002;

            R.xml.widget_1x2 = 0x7F130003;

            R.xml.widget_2x2 = 0x7F130004;

            R.xml.widget_4x1 = 0x7F130005;

            R.xml.widget_4x2 = 0x7F130006;
        }
    }
}
