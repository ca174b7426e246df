/*
 * Runs as a worker thread that drains incoming packets from a SocketConnection and turns each one
 * into calls on the owning Controller. Each pass of the loop copies the registered views under
 * viewLock and waits up to 500 ms when there are no views and no queued packets. It then polls
 * packets one by one, skipping each while any view reports ready, and dispatches by type in
 * processMessage. After each packet it resets the owner's state unless the type is excluded, and
 * plays a sound for flagged binary packets. Some handlers reply over the same connection, and
 * subclasses hook in through the protected no-op methods.
 */
package ru.calbeto.connection;

import java.util.Iterator;
import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.controller.ItemListBackEntry;
import ru.calbeto.app.controller.ItemListEntry;
import ru.calbeto.app.controller.ItemListScreen;
import ru.calbeto.app.controller.ItemListStackEntry;
import ru.calbeto.app.controller.RequestFormScreen;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.app.controller.TimedRequestImpl;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.data.TableCache;
import ru.calbeto.app.views.ReadyCheck;
import ru.calbeto.connection.packet.AttributePacket;
import ru.calbeto.connection.packet.BinaryPacket;
import ru.calbeto.connection.packet.ConfirmationPacket;
import ru.calbeto.connection.packet.EntryListPacket;
import ru.calbeto.connection.packet.IntPacket;
import ru.calbeto.connection.packet.ItemList;
import ru.calbeto.connection.packet.ListScreenPacket;
import ru.calbeto.connection.packet.MessagePacket;
import ru.calbeto.connection.packet.NameStatusPacket;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.ProtocolException;
import ru.calbeto.connection.packet.ResultPacket;
import ru.calbeto.connection.packet.SettingPacket;
import ru.calbeto.connection.packet.SimplePacket;
import ru.calbeto.connection.packet.TimestampPacket;
import ru.calbeto.connection.packet.Topic;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public class PacketWorker implements Runnable {

	/**
	 * Controller that every handler acts on; all state changes, notices and screen pushes go
	 * through it.
	 */
	public Controller owner;
	
	/**
	 * Guards viewList while run copies it; every element is later cast to ReadyCheck.
	 */
	private Object viewLock = new Object();
	private Vector viewList = new Vector();
	/**
	 * Monitor the idle wait sleeps on, so a notify on it would wake the loop before its 500 ms
	 * timeout.
	 */
	private Object sleepLock = new Object();
	/**
	 * Volatile so that a stop call from another thread is seen by the loop thread, which checks it
	 * only at the top of each outer pass.
	 */
	private volatile boolean stopRequested = false;
	
	/**
	 * Source of incoming packets and also the channel for replies: IntPacket for type 32,
	 * SimplePacket for 4095 and SettingPacket for type 6.
	 */
	private SocketConnection messageQueue;
	private String threadName;
	private static Object classLock = new Object();
    
    public PacketWorker(Controller owner, SocketConnection connection, String threadName) {
    	this.owner = owner;
    	this.messageQueue = connection;
    	this.threadName = threadName;
    }

    /**
     * Only raises the flag. The worker first finishes draining the queue and may still sit in its
     * 500 ms wait, so it ends at the next outer check rather than at once.
     */
    public final void stop() {
    	stopRequested = true;
    	synchronized (classLock) {  
    		
    	}
    }

    /**
     * Called for type-18 packets with the confirmed code, the operation and its extra code. It does
     * nothing by default.
     */
    protected void onStateChanged(Controller controller, int confirmCode, int operation, int extraCode) {
    }

    /**
     * Called last when handling a type-32 packet. The result code picks the state set on owner,
     * and the code is passed on to that entry.
     */
    protected void handleResponse(ResultPacket packet) {
    	switch (packet.getCode()) {
    	// Code 2 disconnects first, then installs createIdleStack's result, then clears the
    	// activity.
    	case 2:
			owner.disconnect();
			// Null unless a subclass overrides createIdleStack.
			owner.setState(createIdleStack());
			owner.clearActivity();
    		break;
    	case 17:
    		owner.setState(new ItemListEntry(owner, packet.getDetails(), packet.getCode()));
    		break;
    	case 18:
    		owner.setState(new ItemListBackEntry(owner, packet.getDetails(), packet.getCode()));
    		break;
    	case 22:
    		owner.setState(new ItemListStackEntry(owner, packet.getDetails(), packet.getCode()));
    		break;
    	// Any other code leaves the owner's state as it was.
    	default:
    		if (BuildFlags.isEnabled()) {
    			
    		}
    		break;
    	}
	}
    
    /**
     * Returns the screen set on the owner after a response with code 2; none by default.
     */
    protected ScreenStack createIdleStack() {
        return null;
    }
    
    /**
     * Hook run after a type-60 packet's items have been set on the owner; empty by default.
     */
    protected void onServerNotice(ItemList itemList) {
    }
    
    /**
     * Hook run for a type-3 packet after the clock reset and before the service is made active;
     * empty by default.
     */
    protected void onAuthorized() {
    }
    
    /**
     * Processes queued packets until stopped.
     */
    @Override
    public void run() {
    	if (BuildFlags.isEnabled()) {

    	}
        while (!stopRequested) {
        	try {
	            // The copy is used only to decide whether to sit idle; the ready check further
	            // down walks viewList itself.
	            Vector viewsCopy = new Vector();
	            synchronized(viewLock) {
	                for (Iterator i = viewList.iterator(); i.hasNext(); ) {
	                    viewsCopy.add(i.next());
	                }
	            }
	            // The wait happens only with no views and an empty queue. An interrupt jumps back
	            // to the top via continue, so stopRequested is checked again.
	            if (viewsCopy.size() == 0 && messageQueue.getQueueSize() == 0) {
	                try {
	                    synchronized (sleepLock) {
	                        sleepLock.wait(500);
	                    }
	                } catch (InterruptedException e) {
	                	continue;
	                }
	            }
	            // Drains everything queued before stopRequested is looked at again.
	            while (messageQueue.getQueueSize() > 0) {
	                // Process packets sequentially (first to last)
	                Packet packet = null;
	                try {
	                	// The size is checked again just before polling, so a queue emptied in the
	                	// meantime leaves packet null.
	                	if (messageQueue.getQueueSize() > 0) {
	                        packet = messageQueue.pollPacket();
	                	}
	                } catch (ProtocolException h) {
	                	ProtocolException.showError(h);
	                	owner.setLabel(h.getMessage());
	                	if (h.isRetryable()) {
	                		throw h;
	                	}
	                }
	                if (packet != null) {
	                	if (BuildFlags.isEnabled()) {
	                		
	                	}
	                    // skip the packet if any registered view reports ready
	                    boolean viewReady = false;
	                    try {
	                        for (Iterator i = viewList.iterator(); i.hasNext(); ) {
	                            if (((ReadyCheck)i.next()).isReady()) {
	                                viewReady = true;
	                                break;
	                            }
	                        }
	                    } catch (ProtocolException e) {
	                    	ProtocolException.showError(e);
	                    	if (e.isRetryable()) {
	                    		throw e;
	                    	}
	                    }
	                    if (!viewReady) {
		                    try {	
		                        if (BuildFlags.isEnabled()) {

		                        }
		                        try {
		                            processMessage(packet);
		                        } finally {
		                            // Runs even when processing threw. Every type except 4095, 4,
		                            // 78 and 79 triggers owner.resetState.
		                            int packetType = packet.getType();
									if (packet != null
			                            && packetType != 4095
			                            && packetType != 4
			                            && packetType != 78
			                            && packetType != 79) {
		                            	owner.resetState();
		                            }
		                            // Runs after resetState: a BinaryPacket with non-zero flags
		                            // passes them to the signal manager to pick the sound.
		                            if (packet != null && (packet instanceof BinaryPacket)) {
		                            	if (((BinaryPacket)packet).getFlags() != 0) {
				                            BaseApplication.getInstance().getSignalManager().playSound(owner, ((BinaryPacket)packet).getFlags());
				                        }
		                            }
		                        }
		                    } catch (ProtocolException e) {
		                    	ProtocolException.showError(e);
		                    	if (e.isRetryable()) {
		                    		throw e;
		                    	}
		                    }
	                    }
	                }
	            }
        	}
        	catch (Throwable e) {
        		e.printStackTrace();
        		// Only with no connection at all does a failure also show an error built with code
        		// 215.
        		if (messageQueue == null) {
        			ProtocolException.showError(new ProtocolException(215, 0));
        		}
        	}
        }
    }

    /**
     * Processes packet.
     */
    protected void processMessage(Packet packet) {
        // Types not listed here fall to the default and are ignored, though run still calls
        // resetState for them.
        switch (packet.getType()) {
        case 3:
        {     
    		// Type 3 resets the application clock to the packet's timestamp, then runs
    		// onAuthorized, then activates the service, in that order.
    		BaseApplication.getInstance().resetClock(((TimestampPacket)packet).timestamp);
        	onAuthorized();
        	BaseApplication.getInstance().getService().setActive(true);
        	break;
        }
        case 15:
        {   
        	EntryListPacket o = (EntryListPacket)packet;
        	owner.onResourcesReceived(o.entries);
            break;
        }
        case 17:
        {    
        	// Type 17 only persists the cached tables; the packet carries nothing else that is
        	// used.
        	TableCache.saveTables();
        	break;
        }
        case 18:
        {
        	ConfirmationPacket confirmation = (ConfirmationPacket)packet;
        	onStateChanged(owner, confirmation.value, confirmation.operation, confirmation.extraCode);
        	break;
        }
        case 32:
        {
        	// Order kept: clearPresentation, refreshAll, the optional message shown for 5000 ms, a count
        	// acknowledgement, then handleResponse.
        	owner.clearPresentation();
        	ResultPacket resultPacket = (ResultPacket)packet;
        	owner.refreshAll();
        	if (resultPacket.hasMessage()) {
                owner.showNotice(ResourceStore.getString((short) 164), resultPacket.getMessage(), 5000);
        	}
        	// Only a positive count is acknowledged, by sending it back in an IntPacket; zero or a
        	// negative count sends nothing.
        	if (resultPacket.getCount() > 0) {
        		messageQueue.send(new IntPacket(resultPacket.getCount()));
        	}
            handleResponse(resultPacket);
            break;
        }
        case 4095:
        {
            // Only when the owner has a state does the worker refresh it and answer with a
            // type-4095 SimplePacket; otherwise the packet is dropped silently. Run also skips
            // resetState for this type.
            if (owner.getState() != null) {
            	owner.refreshAll();
                messageQueue.send(new SimplePacket(4095));
            }
            break;
        }
        case 1:
        {
        	// Type 1 hands the whole packet to the owner and then marks the service active, as
        	// type 3 does.
        	owner.onConnectionConfirmed(packet);
        	BaseApplication.getInstance().getService().setActive(true);
            break;
        }
        case 2:
        {
        	owner.disconnectWithMessage(packet);
            break;
        }
        case 60:
        {     
        	// The owner's items are replaced before the hook runs, so an override of
        	// onServerNotice sees the new items.
        	ItemList o = (ItemList)packet;
        	owner.setItems(o.getItems());
        	//callback after changing items
        	onServerNotice(o);
            break;
        }
        case 4:
        {
            // Type 4 reconnects the owner and is one of the types for which run skips resetState.
            owner.connect();
            break;
        }
        case 6:
        {
        	MessagePacket o = (MessagePacket)packet;
        	// A null label becomes "" before it reaches any of the display calls below.
        	String label = o.getLabel() == null ? "" : o.getLabel();
			// A positive item height uses showSizedMessage. Otherwise a positive delay shows the value
			// for that many seconds, so 3 gives 3000 ms, and anything else uses showMessage.
			if (o.getItemHeight() <= 0) {
	            if (o.getDelaySeconds() > 0) {
	           	  owner.showNotice(label, o.getName(), o.getDelaySeconds()*1000);
	            }
	            else {
	                String name = o.getName();
	                o.isVisible();
	                owner.showMessage(label, name);
	            }
	        } else {
                String name = o.getName();
                o.getItemHeight();
                owner.showSizedMessage(label, name);
	        }
            // Only a positive ackId is sent back as a SettingPacket.
            if (o.getAckId() > 0) {
				messageQueue.send(new SettingPacket(o.getAckId()));
            }
            BaseApplication.getInstance().getSignalManager().playSound(owner, o.getFlags());
            break;
        }
        case 19:
        {
        	AttributePacket o = (AttributePacket)packet;
        	// The form is built with the owner's current state and pushed onto that same state. A
        	// null state throws here, and the error ends the current pass through run's outer
        	// catch after resetState has run.
        	RequestFormScreen s = new RequestFormScreen(owner,
                                                        owner.getState(),
                                                        o.requestId,
                                                        null,
                                                        o.complete,
                                                        o.attributes,
                                                        o.closed);
	        owner.getState().push(s);
            break;
        }
        case 20:
        {
            Topic top = (Topic)packet;
            ScreenState cur = owner.getTopPresentation();
            // Only the topmost presentation is checked. Example: when a TimedRequestImpl with id 7
            // is on top and a topic with id 7 arrives, the old one is removed and the new one
            // pushed, so it replaces rather than stacks.
            if (cur instanceof TimedRequestImpl) {
                TimedRequestImpl tts = (TimedRequestImpl)cur;
                if (tts.getId() == top.id) {
                    owner.removeModel(cur);
                }
            }
            TimedRequestImpl screen = new TimedRequestImpl(top.enabled,
                                                        top.id,
                                                        top.title,
                                                        top.entries,
                                                        top.tags,
                                                        top.defaultCommand,
                                                        top.extras,
                                                        top.strings,
                                                        top.subtitle,
                                                        top.timeoutSeconds,
                                                        top.mainRequestId,
                                                        top.mainRequestFlag,
                                                        top.extraRequestId,
                                                        top.extraRequestFlag,
                                                        top.visible,
                                                        top.locked,
                                                        top.kind);
        	// expanded is not a constructor argument, so it is copied from the packet's active
        	// flag after construction.
        	screen.expanded = top.active;
            owner.getState().push(screen);
            break;
        }
        case 64:
        {
        	ListScreenPacket listPacket = (ListScreenPacket)packet;
            ScreenState cur = owner.getTopPresentation();
            // Type 64 follows the same replace-then-push rule as type 20, but for ItemListScreen,
            // and passes null in the fifth constructor position.
            if (cur instanceof ItemListScreen) {
            	ItemListScreen tts = (ItemListScreen)cur;
                if (tts.getId() == listPacket.id) {
                    owner.removeModel(cur);
                }
            }
            ItemListScreen screen = new ItemListScreen(listPacket.enabled,
                    				                   listPacket.id,
                    				                   listPacket.title,
                    				                   listPacket.entries,
                    				                   null,
                    				                   listPacket.tags,
                    				                   listPacket.defaultCommand,
                    				                   listPacket.extras,
                    				                   listPacket.strings,
                    				                   listPacket.subtitle,
                                                       listPacket.timeoutSeconds,
                                                       listPacket.mainRequestId,
                                                       listPacket.mainRequestFlag,
                                                       listPacket.extraRequestId,
                                                       listPacket.extraRequestFlag,
                                                       listPacket.visible,
                                                       listPacket.locked,
                                                       listPacket.kind);
            screen.expanded = listPacket.active;
            owner.getState().push(screen);
            break;
        }
        case 66:
        {
            NameStatusPacket response = (NameStatusPacket)packet;
            // No title field: the name shows for delaySeconds seconds, as type 6 shows its delay.
            owner.showNotice("", response.getName(), response.delaySeconds * 1000);
            break;
        }
        default:
        	if (BuildFlags.isEnabled()) {

			}
            break;
        }
    }
}
