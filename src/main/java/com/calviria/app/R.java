package com.calviria.app;

public final class R {
    public static final class color {
        public static int black = 2131099682;
        public static int white = 2131099761;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230918;
        public static int ic_launcher_foreground = 2131230919;
        public static int widget_album_art_bg = 2131230946;
        private drawable() {
        }
    }

    public static final class id {
        public static int widget_album_art = 2131362060;
        public static int widget_btn_next = 2131362061;
        public static int widget_btn_play_pause = 2131362062;
        public static int widget_btn_previous = 2131362063;
        public static int widget_image = 2131362064;
        public static int widget_song_artist = 2131362065;
        public static int widget_song_title = 2131362066;
        public static int widget_text = 2131362067;
        private id() {
        }
    }

    public static final class layout {
        public static int gallery_widget = 2131558440;
        public static int music_widget = 2131558443;
        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
        private mipmap() {
        }
    }

    public static final class string {
        public static int about = 2131755035;
        public static int albums = 2131755036;
        public static int app_name = 2131755038;
        public static int audio_extracted_success = 2131755039;
        public static int auto_wallpaper = 2131755041;
        public static int auto_wallpaper_subtitle = 2131755042;
        public static int bangla = 2131755043;
        public static int camera = 2131755053;
        public static int camera_subtitle = 2131755054;
        public static int cancel = 2131755055;
        public static int choose_language = 2131755056;
        public static int choose_theme = 2131755057;
        public static int dark = 2131755079;
        public static int duplicate_finder = 2131755085;
        public static int duplicate_finder_subtitle = 2131755086;
        public static int editor = 2131755087;
        public static int english = 2131755088;
        public static int event = 2131755089;
        public static int favorites = 2131755145;
        public static int favorites_subtitle = 2131755146;
        public static int gallery = 2131755157;
        public static int general = 2131755158;
        public static int hidden_folders = 2131755162;
        public static int hidden_folders_subtitle = 2131755163;
        public static int language = 2131755166;
        public static int light = 2131755167;
        public static int music = 2131755230;
        public static int music_subtitle = 2131755231;
        public static int music_widget_album_art = 2131755232;
        public static int music_widget_description = 2131755233;
        public static int music_widget_next = 2131755234;
        public static int music_widget_no_song = 2131755235;
        public static int music_widget_play_pause = 2131755236;
        public static int music_widget_previous = 2131755237;
        public static int music_widget_tap_to_play = 2131755238;
        public static int my_albums = 2131755239;
        public static int ok = 2131755243;
        public static int open = 2131755245;
        public static int people = 2131755246;
        public static int photos_count = 2131755247;
        public static int place = 2131755248;
        public static int privacy_policy = 2131755249;
        public static int privacy_policy_text = 2131755250;
        public static int privacy_security = 2131755251;
        public static int recycle_bin = 2131755254;
        public static int recycle_bin_subtitle = 2131755255;
        public static int screenshots = 2131755257;
        public static int screenshots_subtitle = 2131755258;
        public static int secure_vault = 2131755260;
        public static int secure_vault_full_subtitle = 2131755261;
        public static int secure_vault_subtitle = 2131755262;
        public static int secure_vault_title = 2131755263;
        public static int select_photos = 2131755264;
        public static int settings = 2131755266;
        public static int smart_collections = 2131755267;
        public static int sort_date_newest = 2131755268;
        public static int sort_date_oldest = 2131755269;
        public static int sort_name = 2131755270;
        public static int sort_size = 2131755271;
        public static int system_albums = 2131755274;
        public static int system_default = 2131755275;
        public static int theme = 2131755278;
        public static int version = 2131755288;
        public static int video_saved_success = 2131755289;
        public static int videos = 2131755290;
        public static int videos_subtitle = 2131755291;
        public static int widget_description = 2131755292;
        public static int widget_image_description = 2131755293;
        public static int widget_tap_to_select = 2131755294;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_App_Starting = 2131820835;
        public static int Theme_CalviRia = 2131820858;
        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int gallery_widget_info = 2131951618;
        public static int locales_config = 2131951619;
        public static int music_widget_info = 2131951620;
        private xml() {
        }
    }

    private R() {
    }
}
