/*
 * Checks under Robolectric that each layout named in LOOKUPS inflates in the AppTheme style and
 * contains every listed view id, each an instance of the class listed before it, and that every
 * name in DRAWABLES resolves to a drawable. Each LOOKUPS entry is parsed word by word. A
 * capitalised word switches the expected class through viewClass, and each lowercase word is
 * resolved to an id by reflection on R.id and checked against that class. Drawables are resolved
 * the same way through R.drawable.
 */
package com.brarifen.fort;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each layout the code inflates opens in the app's theme, and holds each view the code looks up
 * in it, of the type the code casts it to; each drawable the code uses is in the apk.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** layout: Type id id ... Type id ... (types from android.widget, android.webkit or android.view) */
    private static final String[] LOOKUPS = {
            "action_bar:",
            "activity_alert: TextView tv_alerts ImageButton btn_delete",
            "activity_self_service: WebView webView",
            "app_details: TextView app_name app_package ImageView app_icon",
            "certificate_list: ImageButton btn_done ListView list_of_certificates",
            "custom_grid_view_element: TextView tv_custom_grid_label ImageView iv_custom_grid_logo",
            "custom_list_view_element: TextView tv_customl_list_label ImageView iv_custom_list_logo",
            "enroll_choose_profile: ImageButton btn_enroll RadioGroup enroll_profile_radio_group",
            "enroll_initial_screen_v3: View qr_enrollment EditText email_edit_text enter_config_url_edit_text"
                    + " TextView android_id_label ImageButton btn_cancel btn_next"
                    + " LinearLayout enter_config_url_container CheckBox checkBox_autoconfiguration",
            "enroll_web_view: WebView webView",
            "enrollment_accept_terms: ImageButton btn_back btn_accept TextView consent_message_text",
            "enrollment_final: ImageButton btn_done",
            "home: " + homeViews(),
            "home_landscape: " + homeViews(),
            "launcher: Button btn_media ListView listView",
            "managed_content_view: GridView grid_view ListView list_view",
            "new_password_required: TextView password_status_instructions ImageButton btn_update_password doneBtnBasicPass",
            "open_vpn_config_list: ListView listView1 TextView textVpnLoc",
            "play_lost_mode_sound: ImageButton btn_find",
            "profile_list: ImageButton btn_done ListView list_of_profiles",
    };

    /**
     * Space-separated field names of R.drawable; a name with no such field makes getField throw
     * NoSuchFieldException, failing the test before the assertion runs.
     */
    private static final String DRAWABLES = "box icon folder icon_new_fort zavrsi odustani azuriraj_lozinku dalje"
            + " kreiraj_obrisi_wp obrisi_obavijest prihvati prijavi default_file doc docx gif jpeg jpg pdf png"
            + " ppt pptx rtf txt xls xlsx";

    /**
     * Shared by the home and home_landscape entries, so both layouts are held to the same ids and
     * types.
     */
    private static String homeViews() {
        return "View buttonsLayout ImageButton contactServerBtn deviceInformationBtn installedCertBtn mdmRightsBtn"
                + " privacyPolicyBtn reRegisterFcmBtn viewProfilesBtn doneBtn create_workspace btn_do_enrollment"
                + " doneBtnBasic TextView info_text verison_label Button debug_button btn_openvpn"
                + " LinearLayout debug_btn_menu";
    }

    @Test
    public void layoutsInflateWithTheViewsTheCodeLooksUp() throws Exception {
        // Wrapping the application in R.style.AppTheme makes attributes that the layouts take from
        // the theme resolve against the app's own theme during inflation.
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(themed);
        for (String lookup : LOOKUPS) {
            // The layout name is everything before the first colon, e.g. "launcher" from
            // "launcher: Button btn_media ListView listView", and it must match a field of
            // R.layout.
            String layout = lookup.substring(0, lookup.indexOf(':'));
            View root = inflater.inflate(R.layout.class.getField(layout).getInt(null), null);
            // View is the default, so an id before any type word only has to exist; a type word
            // applies to every later id until the next type word, e.g. both btn_cancel and
            // btn_next must be ImageButtons.
            Class<?> type = View.class;
            // For "action_bar:" the rest trims to an empty string, whose split yields one empty
            // word that the next check skips, so that layout is only checked to inflate.
            for (String word : lookup.substring(layout.length() + 1).trim().split(" +")) {
                if (word.isEmpty()) {
                    continue;
                }
                // A capital first letter marks a class name; every id in the tables starts
                // lowercase.
                if (Character.isUpperCase(word.charAt(0))) {
                    type = viewClass(word);
                    continue;
                }
                // findViewById searches the root and all its descendants; a null result means the
                // layout lacks the id.
                View view = root.findViewById(R.id.class.getField(word).getInt(null));
                assertNotNull(layout + " has " + word, view);
                // isInstance also accepts subclasses, so a layout may use a subclass of the listed
                // type.
                assertTrue(layout + ": " + word + " is a " + type.getSimpleName(), type.isInstance(view));
            }
        }
    }

    @Test
    public void drawablesTheCodeUsesAreInTheApk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String name : DRAWABLES.split(" ")) {
            assertNotNull(name, context.getDrawable(R.drawable.class.getField(name).getInt(null)));
        }
    }

    /**
     * Tries each package prefix in order and returns the first class that loads, e.g. "WebView"
     * fails under android.widget and loads from android.webkit, while "View" only loads from
     * android.view.
     */
    private static Class<?> viewClass(String simpleName) throws ClassNotFoundException {
        for (String pkg : new String[] {"android.widget.", "android.webkit.", "android.view."}) {
            try {
                return Class.forName(pkg + simpleName);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        // Reached only when the name loads from none of the three packages.
        throw new ClassNotFoundException(simpleName);
    }
}
