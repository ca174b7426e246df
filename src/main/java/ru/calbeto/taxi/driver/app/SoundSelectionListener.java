/*
 * State listener that previews a sound when a choice is picked. It maps the chosen index to an
 * entry of the application's sound path list and loads either a built-in resource or a file from
 * the storage sounds folder into slot 1000. It then schedules PlaySoundTask on the screen. Only
 * onStateChoice does work, and it returns false on every path.
 */
package ru.calbeto.taxi.driver.app;

import java.io.File;
import java.util.Vector;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.controller.CallbackState;
import ru.calbeto.app.controller.StateListener;
import ru.calbeto.file.FileUtils;
import ru.calbeto.support.Logger;
import ru.calbeto.support.misc.SoundManager;
import ru.calbeto.taxi.driver.alerts.SignalManager;

final class SoundSelectionListener implements StateListener
{
    private TaxiDriverApplication  application;

    SoundSelectionListener( TaxiDriverApplication application )
    {
        this.application = application;
    }
     
    @Override
    public final void onStateChanged( CallbackState sender )
    {
        ;
    }
    
    @Override
    public final void onStateItems( CallbackState sender, Vector items )
    {
        ;
    }
    
    @Override
    public final boolean onStateChoice( CallbackState sender, int index )
    {
        // Negative indexes carry no choice, so nothing is loaded.
        if( index < 0 )
        {
            return false;
        }
        
        SoundManager signalManager = BaseApplication.getInstance().getSignalManager();
        
        String soundFileName = (String)application.soundPathList.get(index);
        // "-1" marks the entry without a sound
        if( soundFileName.equals("-1") )
        {
            return false;
        }
        
        int soundIndex = TaxiDriverApplication.parseIntOrDefault(soundFileName);
        // A positive number selects a built-in sound, e.g. entry "3" loads SignalManager's
        // resource for 3; anything else is treated as a file name.
        if( soundIndex > 0 )
        {
            signalManager.loadResource(1000, SignalManager.getSoundResource(soundIndex));
        }
        else
        {
            String soundPath = FileUtils.getStoragePath() + TaxiDriverApplication.SOUNDS_FOLDER;
            // fullPath only feeds the log message; the check avoids doubling the separator.
            String fullPath = soundPath != null && soundPath.endsWith(File.separator) ? soundPath + soundFileName : soundPath + File.separator + soundFileName;
            if( !FileUtils.fileExists(soundPath, soundFileName) )
            {
                Logger.info(String.format("Звуковой файл отсутствует: id=%d type=%s path=%s", 1000, soundFileName, fullPath));
                return false;
            }
            
            BuildFlags.isEnabled();
            signalManager.loadFile(1000, soundPath, soundFileName);
        }        
        // Playback is scheduled only after a successful load.
        TaxiDriverApplication.appService.runOnScreen(new PlaySoundTask(this));
        return false;
    }
}
