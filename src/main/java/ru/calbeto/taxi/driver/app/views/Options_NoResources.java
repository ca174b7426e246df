package ru.calbeto.taxi.driver.app.views;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.calbeto.app.ResetPreferenceActivity;
import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.packet.ErrorListener;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;

/**
 * Preferences screen for the no-resources case; it adds a reconnect row under the list and handles
 * the back key itself. application is static and may be null.
 */
public class Options_NoResources extends ResetPreferenceActivity implements ErrorListener {
    public static Controller application;

    /**
     * Gives the click listener a reference back to this activity.
     */
    Options_NoResources self = this;

    @Override
    public final void onError(Throwable error) {
        // On a connection error the controller is finished first, then given a handler that
        // reports the error. The list turns round, so the next Connect tries the next address. A
        // reconnect in the background (not open) is left to the monitor, which turns the list itself.
        if (application.isOpen()) {
            application.finish();
            application.getText();
        }
        application.runOnScreen(new ConnectFailureAction(this, error));
    }

    @Override
    protected final int getPreferencesResId() {
        return R.layout.activity_disconnected_no_resources;
    }

    @Override
    protected final String getRequiredValue() {
        return this.getString(R.string.reset_item_key);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Команда "Переподключиться" */
        RelativeLayout reconnect = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_item_command, null, true);
        // List layout params let the inflated row sit as a footer under the preferences list.
        reconnect.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        ((ImageView) reconnect.findViewById(R.id.id_lim_image)).setImageResource(R.drawable.connect_48_on_64);
        ((TextView) reconnect.findViewById(R.id.id_lim_text)).setText(ResourceStore.getString((short) 205));
        reconnect.setOnClickListener(new ReconnectClickListener(this));
        getListView().addFooterView(reconnect);
        
        initPreferences();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed;
        // On the back key the controller is reset when present, then the whole process
        // ends, so no further lifecycle callbacks run.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
	        if(application != null) {
                application.reset();
    	    }
	        
            System.exit(0);
            processed = true;
        } 
        else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }
}
