/*
 * Routes command results from a state back to the driver main screen: code 2 ends the current flow
 * and returns the owner to a fresh idle state, and every other code goes to the owner's checkItem.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.commands.Command;
import ru.calbeto.app.commands.CommandHandler;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.taxi.driver.app.states.IdleState;

final class ActionResultListener implements CommandHandler {

	private DriverMainScreen screen;
	

	ActionResultListener(DriverMainScreen driverMainScreen) {
		this.screen=driverMainScreen;
	}

	@Override
	public final boolean handleCommand(Command command, ScreenState state) {

		if(command!=null) switch(command.code){
		case 2:
			
			TaxiDriverApplication.getInstance().getSignalManager().clearSignals();
			 screen.secondaryScreen=state.getController();
				screen.secondaryScreen.refresh();
				screen.secondaryScreen=null;
				screen.owner.setState(null);
				
				screen.owner.setState(new IdleState(screen.owner));
				screen.owner.updatePresentation();
			break;
			default:
				// Only the low byte of the code is passed on, so 258 arrives as 2.
				screen.owner.checkItem(state.getController(), command.code&255);
				break;
		}
		
		return true;
	}

}
