package br.pessoal.cifra.push;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import unnamed.WidgetHelper;

/**
 * Receptor do widget da tela inicial.
 *
 * Toda a lógica de construção/atualização da view fica em {@link WidgetHelper},
 * compartilhada com o plugin do Tauri. Aqui só recebemos o callback de sistema
 * ({@code onUpdate}) e delegamos.
 */
public final class CifraWidget extends AppWidgetProvider {
    // Atribuído no bloco estático, então não é constante de compilação: lê-lo carrega a classe.
    public static final int COMPANION;

    static {
        COMPANION = 0;
    }

    /**
     * Each id in appWidgetIds is refreshed on its own through WidgetHelper, one call per widget
     * instance. An empty array updates nothing.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            WidgetHelper.updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
