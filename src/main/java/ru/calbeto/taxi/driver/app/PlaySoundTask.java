/*
 * Plays the sound loaded into slot 1000, the slot SoundSelectionListener fills, through the
 * application service; the listener argument is not kept.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.Action;
import ru.calbeto.app.BaseApplication;

final class PlaySoundTask extends Action
{
    PlaySoundTask( SoundSelectionListener listener )
    {
        super();
    }

    @Override
    public final void perform()
    {
        BaseApplication.getInstance().getSignalManager().playSound(TaxiDriverApplication.appService, 1000, false); 
    }
}
