/*
 * Parses TABLE and draws one PNG per listed name. main splits each row into size, shape, word and
 * names, gives the row a hue, picks a shade from each name's suffix, and calls write once per
 * name; it then adds the hue-sweep frames. write fills the shape at three pixels a dp, chooses
 * black or white text by the fill's luminance, shrinks a bold sans-serif font until the widest row
 * fits, and stacks the rows centred. The calls share only the output directory, and ImageIO writes
 * each file whole, so a rerun replaces files of the same names.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Writes the app's placeholder art into src/main/res/drawable-xxhdpi: one solid shape a drawable,
 * in a colour of its own, with a short word on the icons of buttons that have no text. A tool, not
 * part of the build; run from the project root: {@code java src/build/Placeholders.java}.
 */
public class Placeholders {

    /**
     * One line a thing: size in dp, shape (o circle, s rounded square), word ('/' breaks a line,
     * '-' none), then its drawables. Each line has a hue of its own; the suffix of a name sets the
     * shade of its state: "_enabled" (the current choice) light, "_disabled" grey,
     * "_no_background" a lighter circle, any other dark.
     */
    static final String TABLE = """
        32 s FLASH/AUTO icon_flash_auto icon_flash_auto_enabled icon_sub_flash_auto
        32 s FLASH/ON icon_flash_on icon_flash_on_enabled icon_sub_flash_on
        32 s FLASH/OFF icon_flash_off icon_flash_off_enabled icon_sub_flash_off
        32 s FLASH icon_flash_disabled
        32 s TIMER/OFF icon_self_timer_0s icon_self_timer_0s_enabled icon_sub_panel_self_timer_0s icon_sub_panel_self_timer_0s_no_background
        32 s TIMER/3s icon_self_timer_3s icon_self_timer_3s_enabled icon_sub_panel_self_timer_3s icon_sub_panel_self_timer_3s_no_background
        32 s TIMER/5s icon_self_timer_5s icon_self_timer_5s_enabled icon_sub_panel_self_timer_5s icon_sub_panel_self_timer_5s_no_background
        32 s TIMER/10s icon_self_timer_10s icon_self_timer_10s_enabled icon_sub_panel_self_timer_10s icon_sub_panel_self_timer_10s_no_background
        32 s BEAUTY/OFF icon_face_beauty_off icon_face_beauty_off_enabled icon_sub_face_beauty_off
        32 s BEAUTY/1 icon_face_beauty_level_1 icon_face_beauty_level_1_enabled icon_sub_face_beauty_level_1
        32 s BEAUTY/2 icon_face_beauty_level_2 icon_face_beauty_level_2_enabled icon_sub_face_beauty_level_2
        32 s BEAUTY/3 icon_face_beauty_level_3 icon_face_beauty_level_3_enabled icon_sub_face_beauty_level_3
        32 s BEAUTY/OFF icon_face_beauty_back_cam_off
        32 s BEAUTY/ON icon_face_beauty_back_cam_on
        32 s 4:3 icon_photo_4x3 icon_photo_4x3_enabled icon_sub_panel_photo_aspect_ratio_4x3 icon_sub_panel_photo_aspect_ratio_4x3_no_background
        32 s 1:1 icon_photo_1x1 icon_photo_1x1_enabled icon_sub_panel_photo_aspect_ratio_1x1 icon_sub_panel_photo_aspect_ratio_1x1_no_background
        32 s FULL icon_photo_full_screen icon_photo_full_screen_enabled icon_sub_panel_photo_aspect_full icon_sub_panel_photo_aspect_full_no_background
        32 s 12MP icon_photo_12mp icon_photo_12mp_disabled icon_sub_panel_photo_12mp icon_sub_panel_photo_12mp_no_background
        32 s 16MP icon_photo_16mp icon_photo_16mp_disabled icon_sub_panel_photo_16mp icon_sub_panel_photo_16mp_no_background
        32 s 48MP icon_photo_48mp icon_sub_panel_photo_48mp icon_sub_panel_photo_48mp_disabled icon_sub_panel_photo_48mp_no_background
        32 s 64MP icon_photo_64mp icon_sub_panel_photo_64mp icon_sub_panel_photo_64mp_no_background
        32 s 4K icon_video_4k icon_video_4k_enabled
        32 s 4K/60 icon_video_4k_60fps icon_video_4k_60fps_enabled
        32 s 1080P icon_video_1080p icon_video_1080p_enabled
        32 s 1080P/60 icon_video_1080p_60fps icon_video_1080p_60fps_enabled
        32 s 1080P/240 icon_video_1080p_240fps icon_video_1080p_240fps_enabled icon_sub_panel_video_resolution_1080p_240fps icon_sub_panel_video_resolution_1080p_240fps_no_background
        32 s 720P icon_video_720p icon_video_720p_enabled
        32 s 720P/480 icon_video_720p_480fps icon_video_720p_480fps_enabled icon_sub_panel_video_resolution_720p_480fps icon_sub_panel_video_resolution_720p_480fps_no_background
        32 s 720P/960 icon_video_720p_960fps icon_video_720p_960fps_enabled
        32 s SIZE/4K icon_video_size_4k icon_sub_panel_video_size_4k icon_sub_panel_video_size_4k_disabled icon_sub_panel_video_size_4k_no_background
        32 s SIZE/1080P icon_video_size_1080p icon_sub_panel_video_size_1080p icon_sub_panel_video_size_1080p_disabled icon_sub_panel_video_size_1080p_no_background
        32 s 30/FPS icon_video_capture_rate_30fps icon_sub_panel_video_capture_rate_30fps icon_sub_panel_video_capture_rate_30fps_disabled icon_sub_panel_video_capture_rate_30fps_no_background
        32 s 60/FPS icon_video_capture_rate_60fps icon_sub_panel_video_capture_rate_60fps icon_sub_panel_video_capture_rate_60fps_disabled icon_sub_panel_video_capture_rate_60fps_no_background
        32 s 16:9 icon_video_aspect_ratio_16_9 icon_sub_panel_video_aspect_ratio_16_9 icon_sub_panel_video_aspect_ratio_16_9_disabled icon_sub_panel_video_aspect_ratio_16_9_no_background
        32 s 21:9 icon_video_aspect_ratio_21_9 icon_sub_panel_video_aspect_ratio_21_9 icon_sub_panel_video_aspect_ratio_21_9_disabled icon_sub_panel_video_aspect_ratio_21_9_no_background
        32 s HDR/ON icon_hdr_on icon_sub_panel_video_hdr_on
        32 s HDR/OFF icon_hdr_off icon_sub_panel_video_hdr_off
        32 s MACRO/ON icon_macro_on icon_macro_on_enabled
        32 s MACRO/OFF icon_macro_off
        32 s STAB icon_hyper_image_stabilization_enabled icon_hyper_image_stabilization_disabled
        32 s NIGHT/ON icon_video_night_on
        32 s NIGHT/OFF icon_video_night_off
        32 s BOKEH/ON icon_video_bokeh_on
        32 s BOKEH/OFF icon_video_bokeh_off
        32 s TRIPOD/ON icon_tripod_on icon_tripod_on_enabled
        32 s TRIPOD/OFF icon_tripod_off
        32 s FILTER/ON icon_filter_on
        32 s FILTER/OFF icon_filter_off
        32 s CUSTOM/OFF icon_manual_custom_none icon_manual_custom_none_enabled icon_sub_manual_custom_none
        32 s CUSTOM/1 icon_manual_custom_1 icon_manual_custom_1_enabled icon_sub_manual_custom_1
        32 s CUSTOM/2 icon_manual_custom_2 icon_manual_custom_2_enabled icon_sub_manual_custom_2
        32 s SAVE/1 icon_manual_save_settings_1
        32 s SAVE/2 icon_manual_save_settings_2
        32 s JPG icon_manual_jpg icon_manual_jpg_enabled icon_sub_manual_jpg
        32 s RAW icon_manual_raw icon_manual_raw_enabled icon_sub_manual_raw
        32 s JPG/FULL icon_manual_full_size_jpg icon_manual_full_size_jpg_enabled icon_sub_manual_full_size_jpg
        32 s JPG/64MP icon_manual_full_size_jpg_64mp icon_manual_full_size_jpg_64mp_enabled icon_sub_manual_full_size_jpg_64mp
        32 s NEAR icon_manual_focus_near
        32 s FAR icon_manual_focus_far
        32 s 5X icon_speed_ratio_5
        32 s 15X icon_speed_ratio_15
        32 s 60X icon_speed_ratio_60
        32 s 120X icon_speed_ratio_120
        32 s 480X icon_speed_ratio_480
        32 s PEOPLE icon_scene_people
        32 s DOC icon_scene_file
        32 s CITY icon_scene_building
        32 s VIEW icon_scene_scenery
        32 s PLANT icon_scene_plant
        32 s FIRE/WORK icon_scene_firework
        32 s SNOW icon_scene_snow
        32 s SET capture_modes_panel_icon_settings
        32 s MORE oos11_sub_panel_icon_01
        32 s X icon_close
        32 s AE/AF ae_af_lock_icon_unlocked
        32 s LOCK ae_af_lock
        32 o X icon_cancel_button
        24 o MIC icon_microphone
        48 o - capture_modes_panel_icon_photo
        48 o - capture_modes_panel_icon_video
        48 o - capture_modes_panel_icon_timelapse
        48 o - capture_modes_panel_icon_manual
        48 o - capture_modes_panel_icon_bokeh
        48 o - capture_modes_panel_icon_night capture_mode_panel_icon_night_mode_selector capture_modes_switch_mode_nigh
        48 o - capture_modes_panel_icon_slow_motion
        48 o - capture_modes_panel_icon_document
        48 o - capture_modes_panel_icon_quick_snapshot
        24 o - icon_hint_flash
        24 o - icon_hint_hdr
        24 o - icon_hint_bokeh
        24 o - icon_hint_tips
        24 o - smart_hint_icon_extra_wide
        24 o - smart_hint_wide_selfie
        24 o - toast_night_mode_hint
        24 s - watermark_logo_jcc
        24 s - icon_panorama_arrow
        24 o - exposure_indicator
        64 o - focus_indicator
        72 o - capture_button_primary_button_background_recording
        72 o - capture_button_primary_button_progress_background
        48 o - blank
        48 o - processing_running
        40 o - zoom_switcher_item_default_icon
        40 o - zoom_switcher_item_wide_icon
        40 o - zoom_switcher_item_tele_icon
        40 o - zoom_switcher_item_default_front_icon
        40 o - zoom_switcher_item_wide_front_icon
        40 o - zoom_switcher_item_wide_bokeh_icon
        40 o - zoom_switcher_item_tele_bokeh_icon
        64 s NONE filter_none
        64 s MONO filter_mono
        64 s B&W filter_black_white
        64 s POP filter_photo_pop filter_video_pop
        64 s NIGHT filter_video_night
        64 s CITY filter_photo_night_city filter_video_night_city
        64 s N.CAL filter_photo_north_california filter_video_north_california
        64 s TASTY filter_video_tasty
        64 s VINTAGE filter_video_vintage
        64 s SOFT filter_photo_soft
        64 s IR filter_photo_infrared
        64 s B612 filter_photo_b612
        64 s BEAUTY filter_photo_beautyplus
        64 s FACE filter_photo_faceapp
        64 s CLAREN filter_photo_insclarendon
        64 s JUNO filter_photo_insjuno
        64 s VALENC filter_photo_insvalencia
        64 s SAREK filter_photo_sarek
        64 s SNAP filter_photo_snapseed
        64 s SWEET filter_photo_sweetsnap
        64 s VAEROY filter_photo_vaeroy
        64 s YLLAAS filter_photo_yllaas
        64 s YOUCAM filter_photo_youcam
        48 o NONE nightmode_none
        48 o GOLD nightmode_blackgold
        48 o MATTE nightmode_matte
        48 o CITY nightmode_nightcity
        48 o PINK nightmode_pinkcyberpunk
        48 o VIVID nightmode_vivid
        48 o Y/B nightmode_yellowblue
        48 o - capture_modes_panel_icon_panorama
        32 s MOVE icon_custom_modes_edit
        32 o REMOVE icon_custom_modes_remove
        32 o ADD icon_custom_modes_add_enabled icon_custom_modes_add_disabled
        """;

    /**
     * Runs every row in table order, so a name that appeared on two rows would end up with the
     * later row's image. A row whose size is not a number stops the run with a
     * NumberFormatException, leaving the files already written in place.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File("src/main/res/drawable-xxhdpi");
        // The result is not checked: if the directory cannot be made, the first ImageIO.write
        // fails instead.
        dir.mkdirs();
        // strip drops the text block's closing newline and its indentation at both ends, so the
        // split yields no empty last row.
        String[] lines = TABLE.strip().split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Trimming removes each row's indentation before splitting on runs of spaces; f[0] is
            // the size, f[1] the shape, f[2] the word, and f[3] onward the names. A row needs at
            // least three fields, or f[2] throws; a row with exactly three writes nothing.
            String[] f = lines[i].trim().split(" +");
            // Stepping the hue by 0.618034 and wrapping at 1 keeps neighbouring rows far apart in
            // colour: rows 0, 1, 2 and 3 get hues 0, 0.618, 0.236 and 0.854.
            float hue = i * 0.618034f % 1f;
            for (int j = 3; j < f.length; j++) {
                String name = f[j];
                // The suffixes cannot overlap, so at most one branch matches. With row hue 0,
                // "_enabled" gives HSB (0, 0.55, 1), about RGB (1, 0.45, 0.45); a plain name gives
                // (0, 0.8, 0.5), about (0.5, 0.1, 0.1).
                Color color = name.endsWith("_enabled") ? Color.getHSBColor(hue, 0.55f, 1f)
                    : name.endsWith("_disabled") ? Color.GRAY
                    : name.endsWith("_no_background") ? Color.getHSBColor(hue, 0.6f, 0.8f)
                    : Color.getHSBColor(hue, 0.8f, 0.5f);
                // A "_no_background" variant is always drawn as a circle, even on a row marked s.
                char shape = name.endsWith("_no_background") ? 'o' : f[1].charAt(0);
                write(dir, name, Integer.parseInt(f[0]), shape, f[2], color);
            }
        }
        // The 100 frames of the night loading animation (the waiting night/NightUI): a sweep of hues.
        for (int k = 0; k < 100; k++)
            write(dir, String.format("camera_night_loading_%02d", k), 48, 'o', "-", Color.getHSBColor(k / 100f, 0.8f, 0.5f));
    }

    /** Writes one PNG of dp x dp at xxhdpi (3 px a dp): the shape in the colour, the word centred. */
    static void write(File dir, String name, int dp, char shape, String word, Color color) throws Exception {
        // At 3 px a dp, a 32 dp icon becomes 96 x 96 pixels, a 48 dp one 144 x 144.
        int px = dp * 3;
        // ARGB starts fully transparent, so the corners outside the circle or rounded square stay
        // see-through.
        BufferedImage image = new BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(color);
        // The rounded square's corner arc is a third of the side: 32 pixels on a 96-pixel icon.
        if (shape == 'o')
            g.fillOval(0, 0, px, px);
        else
            g.fillRoundRect(0, 0, px, px, px / 3, px / 3);
        // "-" means no word. A word with several '/' gives that many plus one rows.
        if (!word.equals("-")) {
            // Black or white, whichever stands out more from the shape's colour.
            float[] c = color.getRGBColorComponents(null);
            // Uses the Rec. 709 weights on channels raised to the power 2.2. Color.GRAY has every
            // channel near 0.502, giving about 0.22, above 0.18, so its text is black. The dark
            // red (0.5, 0.1, 0.1) gives about 0.05, so its text is white.
            double luminance = 0.2126 * Math.pow(c[0], 2.2) + 0.7152 * Math.pow(c[1], 2.2) + 0.0722 * Math.pow(c[2], 2.2);
            g.setColor(luminance > 0.18 ? Color.BLACK : Color.WHITE);
            String[] rows = word.split("/");
            // The starting size shrinks as rows are added: on 96 pixels, one row starts at 192 / 4
            // = 48 and two rows at 192 / 7 = 27.
            int size = px * 2 / (3 * rows.length + 1);
            // Lowers the size one point at a time until the widest row fits: at most 70 percent of
            // the side for a circle, which loses width towards its edges, and 85 percent for a
            // square. On 96 pixels those limits are 67.2 and 81.6.
            for (;; size--) {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
                int widest = 0;
                for (String row : rows)
                    widest = Math.max(widest, g.getFontMetrics().stringWidth(row));
                if (widest <= px * (shape == 'o' ? 0.7 : 0.85))
                    break;
            }
            // Three quarters of the font's ascent is taken as the height of a row's letters; only
            // this value, not the full ascent, enters the centring.
            int ascent = g.getFontMetrics().getAscent() * 3 / 4;
            // Successive rows are one full line height apart.
            int step = g.getFontMetrics().getHeight();
            for (int r = 0; r < rows.length; r++) {
                // Places the baselines so the block runs from the first row's letter tops to the
                // last baseline, centred on the image. For example, with px 96, step 30 and scaled
                // ascent 18, two rows get baselines 42 and 72, and the letters span 24 to 72,
                // centred on 48. One row alone sits at (px + ascent) / 2.
                int y = (px - step * (rows.length - 1) + ascent) / 2 + r * step;
                // Centres each row on its own width, so rows of different lengths all share the
                // image's middle.
                g.drawString(rows[r], (px - g.getFontMetrics().stringWidth(rows[r])) / 2, y);
            }
        }
        // Frees the drawing context before the image is encoded; nothing more is drawn after this
        // point.
        g.dispose();
        // The file is the drawable's name plus ".png", so the name in TABLE becomes the resource
        // name directly.
        ImageIO.write(image, "png", new File(dir, name + ".png"));
    }
}
