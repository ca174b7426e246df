/*
 * Terminal monitor polled with the 15000 value given to its base class, doing three things per
 * poll: it may switch between day and night themes, asks the service for a location update, and
 * times how long the terminal has held content. Theme checks run at most once per minute of
 * adjusted time, and a theme is applied only when the state changes.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.ConnectionService;
import ru.calbeto.app.TerminalMonitor;
import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.SocketConnection;
import ru.calbeto.support.Logger;
import ru.calbeto.taxi.driver.R;

/**
 * Each poll may switch the day/night theme, calls the service's requestLocation, and tracks terminal
 * activity.
 */
public final class DayNightTask extends TerminalMonitor
{
    /**
     * Zero means no non-empty period is being timed; otherwise the wall-clock time when the
     * current one started or was last acted on.
     */
    private    long lastActiveTime = 0;
    private    long lastCheckTime;
    private    short lastHour;
    private    short lastMinute;
    /**
     * 0 before any switch, 1 after the day theme, 2 after the night theme; it stops the same theme
     * from being applied again.
     */
    private    int themeState = 0;
    
    private    TaxiDriverApplication application;
    
    public DayNightTask( Controller context, String text, int cnt )
    {
        super(context, text, 15000);
        application = (TaxiDriverApplication)BaseApplication.getInstance();
    }

    @Override
    protected final void poll()
    {
        BuildFlags.isEnabled();
        if( application.autoTheme )
        {
            long now = application.getAdjustedTime();
            if( now - lastCheckTime > 60000 )
            {
                lastCheckTime = now;
                // Index 2 is compared with hours and index 1 with minutes. Example with night at
                // 22:30: a check at 22:29 followed by one at 22:31 matches the same-hour test and
                // switches to night; night is tested first, so it wins when both match.
                int[] dateTime = BinaryUtils.splitDateTime(now);
                // switch the theme once the configured night or day time has been passed since the last check
                if( dateTime[2] > application.nightHour && lastHour < application.nightHour || dateTime[2] == application.nightHour && lastMinute <= application.nightMinute && dateTime[1] >= application.nightMinute )
                {
                    if( themeState != 2 )
                    {
                        terminal.applyTheme(R.style.AppTheme_Night);
                    }
                    themeState = 2;
                }
                else if( dateTime[2] > application.dayHour && lastHour < application.dayHour || dateTime[2] == application.dayHour && lastMinute <= application.dayMinute && dateTime[1] >= application.dayMinute )
                {
                    if( themeState != 1 )
                    {
                        terminal.applyTheme(R.style.AppTheme_Day);
                    }
                    themeState = 1;
                }
                // Saved so the next check can tell whether a boundary was crossed between the two
                // checks.
                lastHour = (short)dateTime[2];
                lastMinute = (short)dateTime[1];
            }
        }
        // Errors here are only logged, so the activity tracking below still runs.
        try
        {
            BaseApplication.getInstance().getService().requestLocation();
        }
        catch(Exception exception)
        {
            Logger.logError("Ошибка при отправке GPS данных на сервер (из монитора)", exception);            
        }
        if( terminal.isEmpty() || ConnectionService.updating )
        {
            if( lastActiveTime != 0L )
            {
                lastActiveTime = 0L;
            }
        }
        else if( lastActiveTime != 0L )
        {
            // abs counts a backward clock jump as elapsed time as well.
            long difference = Math.abs(System.currentTimeMillis() - lastActiveTime);
            if( difference > 5000L )
            {
                terminal.getText();
                lastActiveTime = System.currentTimeMillis();
                terminal.setVisibleFlag(false);                
            }
        }
        else
        {
            lastActiveTime = System.currentTimeMillis();
            terminal.setEnabledWith(false, SocketConnection.errorListener);
        }
    }
}
