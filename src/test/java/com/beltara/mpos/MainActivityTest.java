/*
 * Starts the app's activities under Robolectric and checks what launching does. It covers the main
 * menu, the loaded operator catalog, the default preferences, navigation from each menu button,
 * the launcher entries, and whether each screen inflates its layout. Where other screens read the
 * defaults that MainActivity writes, the test builds MainActivity first.
 */
package com.beltara.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.beltara.catalog.products.tae.Operator;
import com.beltara.catalog.products.tae.Operators;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start, its main menu, and every screen opening with its layout.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTheMenuLoadsTheCatalogAndWritesOnlyMissingDefaults() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Set before launch so the test can show that an existing value survives while missing
        // ones are filled.
        prefs.edit().putString("user", "ana").commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(TestSupport.withText(main.findViewById(android.R.id.content), "Venta"));
        assertEquals(4, Operators.getOperators().size());
        Operator first = Operators.getOperators().get(0);
        assertEquals("Telefonia Norte", first.getName());
        // The keySet order is compared as a list, so the recharge amounts must come back in
        // exactly this ascending order.
        assertEquals(Arrays.asList(20, 50, 100, 200, 500), new ArrayList<>(first.getValidRecharges().keySet()));
        assertEquals("ana", prefs.getString("user", null));
        // Absent keys get their defaults; the switch URL default is a host and port with no
        // scheme.
        assertEquals("Infinite", prefs.getString("reader", null));
        assertEquals("203.0.113.10:8080", prefs.getString("SwitchWebServicesURL", null));
    }

    @Test
    public void eachMenuButtonOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each label is a button's text, paired with the activity that button must start.
        Object[][] buttons = {{"Venta", Sale.class}, {"Membresía", Membership.class}, {"Tiempo Aire", TiempoAire.class},
                {"Cancelar", ReportCancelation.class}, {"Devoluciones", ReportDevolution.class},
                {"Otros", Others.class}, {"Configuración", Preferences.class}};
        for (Object[] button : buttons) {
            TestSupport.withText(main.findViewById(android.R.id.content), (String) button[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the one
            // its own click produced.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals((String) button[0], ((Class<?>) button[1]).getName(), next.getComponent().getClassName());
        }
        TestSupport.withText(main.findViewById(android.R.id.content), "Salir").performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void launchersStartTheMenuLegacyAndMultimonedas() throws Exception {
        // Restricted to this package, so only the app's own launcher activities are started.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> started = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Robolectric.buildActivity(screen).setup().get();
            started.add(screen.getSimpleName());
        }
        // Sorted because the test does not fix the order the package manager returns.
        assertEquals(Arrays.asList("Legacy", "MainActivity", "Multimonedas"), started.stream().sorted().toList());
    }

    @Test
    public void everyScreenOpensWithItsLayout() {
        // Each screen is paired with a view id from its layout, so a non-null lookup shows that
        // the layout was loaded.
        Object[][] screens = {{Sale.class, R.id.etAmount}, {Preferences.class, R.id.spReader}, {Others.class, R.id.dlg_btnReport},
                {Membership.class, R.id.btnVerify}, {TiempoAire.class, R.id.spCpmpania}, {Multimonedas.class, R.id.fraCoins},
                {ReportTransaction.class, R.id.gvDetail}, {ReportCancelation.class, R.id.gvDetail},
                {ReportDevolution.class, R.id.gvDetail}, {Legacy.class, R.id.content_switcher}};
        // Built first so screens that read MainActivity's default preferences find them.
        Robolectric.buildActivity(MainActivity.class).setup();
        for (Object[] screen : screens) {
            Activity activity = Robolectric.buildActivity(((Class<?>) screen[0]).asSubclass(Activity.class)).setup().get();
            assertNotNull(((Class<?>) screen[0]).getSimpleName(), activity.findViewById((Integer) screen[1]));
        }
        // This screen is built with an explicit intent carrying operator and phone extras.
        Intent amounts = new Intent(RuntimeEnvironment.getApplication(), TiempoAireCantidades.class)
                .putExtra("operator", "Movil Sur").putExtra("phone", "5512345678");
        assertNotNull(Robolectric.buildActivity(TiempoAireCantidades.class, amounts).setup().get().findViewById(R.id.gvRecharges));
    }
}
