/*
 * Feeds a list view with rows that are either live counters (ViewItem wrapping a TimeCounter) or
 * plain and checkable items inflated from layout ids. When built in mode 1, or with a counter of
 * kind 1, it registers itself with TaskScheduler. execute then advances the counters and, in mode
 * 1, calls decrementPosition(-1) on every item once more than a minute has passed. After either
 * step it asks the navigator to run an AdapterRefreshCallback, which calls notifyDataSetChanged.
 * The lock object serializes these runs with getView and the show and hide methods, which all walk
 * the same items list. refresh sets done, which isDone reports.
 */
package ru.calbeto.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.Refreshable;
import ru.calbeto.app.ScheduledTask;
import ru.calbeto.app.ScreenView;
import ru.calbeto.app.TaskScheduler;
import ru.calbeto.app.TimeCounter;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.controller.CheckableListItem;
import ru.calbeto.app.controller.ListItem;
import ru.calbeto.app.controller.ViewItem;
import ru.calbeto.app.views.CounterView;
import ru.calbeto.app.views.CounterVisibility;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.support.misc.TextSizer;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public class CounterListAdapter extends ArrayAdapter implements Refreshable, ScheduledTask, CounterVisibility {
	/**
	 * Bitmap ids looked up in ResourceStore for the row icon.
	 */
	private static final int ICON_SPECIAL_STATE = 21004;
	private static final int ICON_ERROR = 21005;
	
    private Object lock = new Object();
    private Activity activity;
    private Controller navigator;
    private View placeholder;
    /**
     * Also passed to the ArrayAdapter constructor; the execute, hide, show and getView paths read
     * it inside synchronized(lock).
     */
    private List items;
    /**
     * Resource ids used by getView. A value of 0 for title, image, time, altText or checkBox means
     * that child view is not looked up.
     */
    private int layout, image, title, time, altLayout, altText, checkBox;
    private int mode;
	/**
	 * Clock reading of the last minute step; execute compares it against getAdjustedTime.
	 */
	private long lastUpdateTime = 0;
	private boolean timerEnabled = false;
	private boolean hasTimers = false;
	/**
	 * Set by refresh and never cleared; isDone returns it.
	 */
	private boolean done = false;
	
	/**
	 * Maps a list position to the ItemViewHolder built for the plain or checkable row there, so
	 * each such row is inflated once and then reused; getView ignores convertView.
	 */
	private Hashtable viewCache = new Hashtable();

	public CounterListAdapter(Activity _activity, int layout, int image, int title, int time, int altLayout,
	int altText, int checkBox, List items, int mode, Controller navigator) {
		super(_activity, layout, items);
		this.navigator = navigator;
		this.mode = mode;
		this.items = items;
		activity = _activity;
        // Shared empty ViewStub that getView returns for any counter at level 3.
        placeholder = new ViewStub(activity);
		this.layout = layout;
		this.image = image;
		this.title = title;
		this.time = time;
		this.altLayout = altLayout;
		this.altText = altText;
		this.checkBox = checkBox;
		
		// В режиме 1 периодически обновляем поле времени
		if (mode == 1)
		{
			// Starts the minute clock now, so the first minute step happens about a minute after
			// construction.
			lastUpdateTime = BaseApplication.getInstance().getAdjustedTime();
			timerEnabled = true;
		}

		// определяем, необходимо ли проводить покадровое обновление на экране (для таймеров)
		if (this.items != null) {
			// Stops at the first ViewItem whose counter has kind 1. Every item must be a ListItem,
			// or the cast throws out of the constructor.
			Iterator i = this.items.iterator();
			while (i.hasNext()) {
				ListItem item = (ListItem)i.next();
				if (item instanceof ViewItem &&
						((ViewItem)item).getItem().getKind() == 1)
				{
					hasTimers = true;
					break;
				}
			}
		}
		
		// Добавляем задачу покадрового обновления
        if (timerEnabled || hasTimers)
        	TaskScheduler.getInstance().addTask(this);
	}
	
	/**
	 * No redraw happens here. The navigator receives a callback that later calls
	 * notifyDataSetChanged.
	 */
	private void scheduleRefresh() {
		// Обновляем представление, уведомив слушателя
		if (navigator != null)
			navigator.runOnScreen(new AdapterRefreshCallback(this));
	}
	
    /**
     * List changes are made under lock, but the redraw is only requested, through scheduleRefresh,
     * after lock is released.
     */
    @Override
    public final void execute() {
    	// Необходимо ли обновлять таймеры
    	if (hasTimers) {
    		try {
    			BuildFlags.isEnabled();
    			boolean update = false;
    			
				// Просматриваем список
    			synchronized (lock) {
        			Iterator i = items.iterator();
    				while (i.hasNext()) {
    	    			ListItem item = (ListItem)i.next();
    	    			if (item instanceof ViewItem) {
    	    				((ViewItem)item).getItem().advance();
    	    				// Set for any ViewItem, not only kind-1 counters, so a single counter
    	    				// in the list is enough to request a redraw.
    	    				update = true;
    	    			}
    	    		}
    			}
    			
    			if (update)
    				scheduleRefresh();
    		}
    		catch (Exception e) {
    			CameraHelper.logError("Ошибка в процессе обновления счётчиков", e);
    		}
    	}
    	
    	// Необходимо ли обновлять поле tag
    	if (timerEnabled) {
    		BuildFlags.isEnabled();
    		try {
    			boolean update = false;
    			if (mode == 1) {
    				// Обновим, если прошла минута
    				final long now = BaseApplication.getInstance().getAdjustedTime();
    				// Math.abs makes a backward clock jump of more than a minute trigger a step
    				// too; for example, lastUpdateTime 120000 and now 50000 give 70000.
    				if (Math.abs(now - lastUpdateTime) > 60000) {
    					lastUpdateTime = now;
    					
    					// Просматриваем список
    					synchronized (lock) {
    						Iterator i = items.iterator();
    							while (i.hasNext()) {
    								ListItem item = (ListItem)i.next();
    								// Applied to every item, counters included; setCounterText
    								// later shows getPosition(0) as minutes.
    								item.decrementPosition(-1);
    							}
    						
    						// The update is requested once the minute has passed, even when the
    						// list is empty.
    						update = true;
    					}
    				}
    			}
    			
    			if (update)
    				scheduleRefresh();
    		}
    		catch (Exception e) {
    			CameraHelper.logError("Ошибка в процессе обновления поля tag", e);
    		}
    	}
    }

    /**
     * index is an index into the whole list, with non-counter items counted. A non-counter at
     * that index changes nothing.
     */
    @Override
    public final void hideCounterAt(int index) {
		// Setting level 3 makes getView return the placeholder, and clearing the cached view makes
		// getView build a new one after showCounterAt. Example: with items [plain, counter], index
		// 1 hides the counter and index 0 does nothing.
		try {
	    	synchronized (lock) {
	    		boolean update = false;
	    		
		        // Скрываем счётчик в заданной позиции
	    		int position = 0;
	    		Iterator i = items.iterator();
				while (i.hasNext()) {
					ListItem item = (ListItem)i.next();
					if (item instanceof ViewItem && position == index) {
						((ViewItem)item).getItem().setLevel((byte) 3);
						((ViewItem)item).view = null;
						update = true;
						break;
					}
					// Counts every item, so index matches the adapter position that getView
					// receives.
					position++;
				}
				
				// Обновляем представление, уведомив слушателя
				if (update)
					scheduleRefresh();
	    	}
		}
		catch (Exception e) {
			CameraHelper.showErrorToast(BaseApplication.appName, "Ошибка при скрытии счётчика (2)", e);
		}
    }
    
    /**
     * Outside mode 1, the time field is cleared to an empty string. In mode 1, a position of 5 is
     * formatted as 300000 ms.
     */
    protected void setCounterText(int mode, ItemViewHolder viewHolder, ListItem item) {
        if (viewHolder.timeText != null) {
	        String elapsedTime = "";
	        
	        if (mode == 1)
				elapsedTime = TextFormat.formatDuration(item.getPosition(0) * 60000, true);
				
		    viewHolder.timeText.setText(elapsedTime);
        }
    }

    /**
     * Matches by object identity, so only the exact TimeCounter instance held in the list is
     * hidden; the first match ends the search.
     */
    @Override
    public final void hideCounter(TimeCounter counter) {
		try {
	    	synchronized (lock) {
	    		boolean update = false;
	    		
		        // Скрываем указанный счётчик
	    		Iterator i = items.iterator();
				while (i.hasNext()) {
					ListItem item = (ListItem)i.next();
					if (item instanceof ViewItem && ((ViewItem)item).getItem() == counter) {
						((ViewItem)item).getItem().setLevel((byte) 3);
						((ViewItem)item).view = null;
						update = true;
						break;
					}
				}
				
				// Обновляем представление, уведомив слушателя
				if (update)
					scheduleRefresh();
	    	}
		}
		catch (Exception e) {
			CameraHelper.showErrorToast(BaseApplication.appName, "Ошибка при скрытии счётчика (1)", e);
		}
    }
    
    @Override
    public final void showCounterAt(TimeCounter counter, int index) {
		// The passed counter is only used for its status. The list keeps its own counter, which
		// goes back to level 0, and sound 4 plays through the signal manager when the two statuses
		// differ.
		try {
	    	synchronized (lock) {
	    		boolean update = false;
	    		
		        // Показываем счётчик в заданной позиции
	    		int position = 0;
	    		Iterator i = items.iterator();
				while (i.hasNext()) {
					ListItem item = (ListItem)i.next();
					if (item instanceof ViewItem && position == index) {
						TimeCounter currentItem = ((ViewItem)item).getItem();

						currentItem.setLevel((byte) 0);
						
						if (currentItem.getStatus() != counter.getStatus())
							BaseApplication.getInstance().getSignalManager().playSound(navigator, 4, true);
						
						update = true;
						break;
					}
					position++;
				}
				
				// Обновляем представление, уведомив слушателя
				if (update)
					scheduleRefresh();
	    	}
		}
		catch (Exception e) {
			CameraHelper.showErrorToast(BaseApplication.appName, "Ошибка при отображении счётчика", e);
		}
    }

	@Override
	public final boolean isDone() {
		return done;
	}
    
	@Override
	public final int getInterval() {
		// Value reported to TaskScheduler through ScheduledTask; the minute check in execute does
		// not depend on it.
		return 5000;
	}

	@Override
	public final void refresh() {
		// Only marks the adapter done; it does not redraw or clear any list state.
		try {
			// Уничтожаем таймер
			done = true;
		}
		catch (Exception e) {
			CameraHelper.showErrorToast(BaseApplication.appName, "Ошибка при уничтожении адаптера списка", e);
		}
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder viewHolder = null;

		// The cache lookup happens outside lock and is used only for plain and checkable rows.
		if (viewCache.containsKey(position))
			viewHolder = (ItemViewHolder) viewCache.get(position);
		
		try {
			synchronized(lock) {
				ListItem item = (ListItem) items.get(position);
				
				// Это счётчик
				if (item instanceof ViewItem) {
		            FrameLayout counter;

                    TimeCounter timeCounter = ((ViewItem)item).getItem();
                    // Hidden counters collapse into the shared placeholder instead of their
                    // FrameLayout.
                    if (timeCounter.getCurrentLevel() == 3)
                    	return placeholder;

				    counter = (FrameLayout)((ViewItem)item).view;
					// A counter's FrameLayout is built once and stored on the ViewItem, with its
					// CounterView as the tag; the hide methods clear it to force a rebuild.
					if (counter == null) {
						// Создаём счётчик
					    counter = new FrameLayout(activity);
					    counter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
					    		AbsListView.LayoutParams.WRAP_CONTENT));
					    
					    CounterView cv = new CounterView(navigator, activity, counter);
					    cv.bind(navigator, timeCounter, this);
					    
						counter.setTag(cv);
						
						((ViewItem)item).view = counter;
					}
					return counter;
				}
				
				if (viewHolder == null) {
					// Подключаем шаблон
					final ScreenView client = navigator.getServiceClient();
					// Inflates with the client screen when it is an Activity, otherwise with the
					// adapter's own activity.
					Activity act = client != null && client instanceof Activity ? (Activity)client : activity;
					LayoutInflater inflater = act.getLayoutInflater();
					viewHolder = new ItemViewHolder(this);
					
					if (item instanceof CheckableListItem) {
						viewHolder.view = inflater.inflate(altLayout, null, true);
						if (altText != 0) {
							viewHolder.titleText = (TextView)viewHolder.view.findViewById(altText);
							TextSizer.applyTitleTextSize(viewHolder.titleText);
						}
						if (checkBox != 0) {
							viewHolder.checkBox = (CheckBox)viewHolder.view.findViewById(checkBox);
							viewHolder.checkBox.setTag(position);
						}
					}
					else {
						viewHolder.view = inflater.inflate(layout, null, true);
						if (title != 0) {
							viewHolder.titleText = (TextView)viewHolder.view.findViewById(title);
							TextSizer.applyTitleTextSize(viewHolder.titleText);
						}
						if (image != 0)
							viewHolder.icon = (ImageView)viewHolder.view.findViewById(image);
						if (time != 0) {
							viewHolder.timeText = (TextView)viewHolder.view.findViewById(time);
							TextSizer.applySmallTextSize(viewHolder.timeText);
						}
					}
					
					// Cached by position, so later calls for this position reuse this holder and
					// its inflated view.
					viewCache.put(position, viewHolder);
				}
				
		        // Устанавливаем текстовое описание
		        if (viewHolder.titleText != null)
		        	viewHolder.titleText.setText(item.toString());

		        if (viewHolder.icon != null) {
		        	// Rank 1 shows ICON_SPECIAL_STATE, rank 2 shows ICON_ERROR, and any other rank
		        	// asks ResourceStore for id 0.
		        	int rank = item.getRank();
					viewHolder.icon.setImageBitmap(ResourceStore.getBitmap((short)(
							rank == 1 ? ICON_SPECIAL_STATE
								: (rank == 2 ? ICON_ERROR : 0))));
		        }
		        
		        // Checkable rows show the item's checked flag; other rows get their time text from
		        // setCounterText.
		        if (item instanceof CheckableListItem) {
		        	if (viewHolder.checkBox != null)
		        		viewHolder.checkBox.setChecked(((CheckableListItem)item).checked);
		        }
		        else
		        	setCounterText(mode, viewHolder, item);
			}
		}
		catch (Exception e) {
			// Errors inside the lock are reported through CameraHelper instead of being thrown.
			CameraHelper.reportError("Ошибка при получении представления для элемента списка", e);
		}
		
		return viewHolder.view;
	}
}
