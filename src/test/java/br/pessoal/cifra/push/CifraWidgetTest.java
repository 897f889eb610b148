package br.pessoal.cifra.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import br.pessoal.cifra.HostRun;
import br.pessoal.cifra.MainActivity;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.R;

@RunWith(RobolectricTestRunner.class)
public class CifraWidgetTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final int widgetId = HostRun.placeWidget(activity);

    private View show(String day, String label) throws Exception {
        HostRun.call(activity.pushPlugin, "updateWidget", "{\"day\":\"" + day + "\",\"label\":\"" + label
            + "\",\"value\":\"R$ 5\",\"tone\":\"bad\",\"line1\":\"um\",\"line2\":\"dois\",\"updated\":\"09:30\"}");
        return shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widgetId);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void todaysDataIsDrawn() throws Exception {
        View view = show(LocalDate.now().toString(), "Saldo");
        assertEquals("Saldo", text(view, R.id.widget_label));
        assertEquals("R$ 5", text(view, R.id.widget_value));
        assertEquals(Color.parseColor("#E38A73"), ((TextView) view.findViewById(R.id.widget_value)).getCurrentTextColor());
        assertEquals("um", text(view, R.id.widget_line1));
        assertEquals("dois", text(view, R.id.widget_line2));
        assertEquals("09:30", text(view, R.id.widget_stamp));
    }

    @Test
    public void staleDataShowsPlaceholdersAndEmptyLabelTheDefault() throws Exception {
        View view = show("2020-01-01", "");
        assertEquals(activity.getString(R.string.widget_default_label), text(view, R.id.widget_label));
        assertEquals("—", text(view, R.id.widget_value));
        assertEquals(activity.getString(R.string.widget_stale), text(view, R.id.widget_line1));
        assertEquals("", text(view, R.id.widget_line2));
    }

    @Test
    public void tapOpensTheAppAtRoot() throws Exception {
        show("2020-01-01", "Saldo").findViewById(R.id.widget_root).performClick();
        Intent open = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/", open.getStringExtra("route"));
    }
}
