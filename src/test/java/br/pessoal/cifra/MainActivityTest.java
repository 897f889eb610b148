package br.pessoal.cifra;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRouteIsTakenOnce() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("route", "/alertas");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("{\"route\":\"\\/alertas\"}", HostRun.call(activity.pushPlugin, "takeRoute", "{}").resolved.toString());
        assertEquals("{}", HostRun.call(activity.pushPlugin, "takeRoute", "{}").resolved.toString());
    }
}
