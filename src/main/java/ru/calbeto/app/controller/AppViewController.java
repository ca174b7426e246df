/*
 * Binds a screen state to an Android view and keeps its status indicators current. The constructor
 * registers the controller with the navigator and makes it the state's dismiss listener.
 * putIndicator maps indicator ids to view ids. onIndicatorChanged looks up that map: indicator 1
 * is redrawn through a task queued on the navigator, and indicator 2 gets its GPS icon set
 * directly. When the state attaches, onStateEvent detaches the controller by clearing the map and
 * unregistering it.
 */
package ru.calbeto.app.controller;

import android.view.View;
import android.widget.ImageView;

import java.util.Hashtable;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.Refreshable;
import ru.calbeto.app.StatusIcons;
import ru.calbeto.app.listener.PairListener;
import ru.calbeto.app.data.Controller;
import ru.calbeto.support.Logger;

/**
 * Базовый контроллер представления состояния.
 */
public class AppViewController implements Refreshable, PairListener, StateEventListener {

    public Controller navigator;

    /**
     * The constructor makes this controller the state's dismissListener, so ScreenState.onAttach
     * calls onStateEvent once for it.
     */
    protected ScreenState state;
    protected AppActivity activity;
    public AppViewController self;
    private ScreenStack stack;

    /**
     * Обрабатывает смену состояния индикатора.
     * @param indicator идентификатор индикатора
     * @param state новое состояние индикатора
     */
    @Override
    public final void onIndicatorChanged(int indicator, int state) {
        try {
            // Ids never registered through putIndicator are ignored, and so is every id once
            // detach has cleared the map.
            if (indicatorMap.containsKey(indicator)){
                // Values are the Integers autoboxed by putIndicator, so the unboxing cast holds
                // for every stored entry.
                int viewId = ((Integer) indicatorMap.get(indicator)).intValue();
                switch (indicator) {

                    case 1:
                        // IndicatorUpdateTask draws connectionFail for state 0 and connectionOk
                        // for any other value.
                        navigator.runOnScreen(new IndicatorUpdateTask(this, viewId, state));

                        activity.notifyChanged();

                        break;

                    case 2:
                        ImageView view = (ImageView) activity.findViewById(viewId);
                        if (view != null){
                            // Example: state 0 gives gpsOff, 1 gives gpsStarting, and 2 or any
                            // other value gives gpsStarted.
                            view.setImageDrawable(state == 0 ? StatusIcons.gpsOff : (state == 1 ? StatusIcons.gpsStarting : StatusIcons.gpsStarted));
                        }

                        break;
                }
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed here, including a ClassCastException when
            // the view is not an ImageView.
            Logger.logError("Ошибка в AppViewController.OnChangeIndicatorState: " + indicator + " " + state, e);
        }
    }

    public void onText(String txt) {
    }

    public boolean canHandle(int command) {
        return false;
    }

    public void onShow() {
    }

    public final void putIndicator(int id, int viewId) {
        // Registering an id again replaces its earlier view id.
        indicatorMap.put(id, viewId);
        if (1 == id){
            // Only the view for indicator 1 is made clickable; a click opens the activity's
            // options menu.
            android.view.View view = activity.findViewById(viewId);
            if (view != null){
                view.setClickable(true);
                view.setOnClickListener(new OpenMenuClickListener(this));
            }
        }
    }

    private boolean released = false;

    public final ScreenStack getStack() {
        return stack;
    }

    /**
     * Однократно отключает контроллер от навигационного контроллера.
     */
    @Override
    public void refresh() {
        // Once-only; detach removes the listener without this guard.
        if (!released){
            released = true;
            navigator.removeListener(this);
        }
    }

    public final ScreenState getState(){
        return state;
    }

    /**
     * Очищает индикаторы и отключает контроллер от навигационного контроллера.
     */
    public void detach(){

         if (indicatorMap != null) {
              // Clearing the map makes later onIndicatorChanged calls do nothing.
              indicatorMap.clear();
         }
        navigator.removeListener(this);
    }

    @Override
    public  void onStateEvent(Controller navigator, ScreenState state) {
        // ScreenState.onAttach calls this when the bound state attaches, and the controller then
        // detaches.
        BuildFlags.isEnabled();

        detach();
    }

    /**
     * Maps an indicator id to the id of the view that shows it.
     */
    protected Hashtable indicatorMap = new Hashtable();

    /**
        * Инициализация контроллера.
        * @param navigator контроллер
        */
    public AppViewController(AppActivity activity, Controller navigator, ScreenStack stack, View root, ScreenState state) {
        super();

        // A null root throws before any field is set or any listener is registered.
        if (root == null){
            throw sneakyThrow(new Exception("AppViewController: view == null"));
        }

        this.view = root;
        this.state = state;
        this.activity = activity;

        this.navigator = navigator;
        this.stack = stack;

        self = this;

        // The state must be non-null; a null state throws NullPointerException after the navigator
        // listener has already been added.
        this.navigator.addListener(this);
        this.state.dismissListener = this;
    }

    protected View view;

    // Бросает проверяемое исключение без объявления в сигнатуре
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast does not check anything, so the original Throwable
        // propagates unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
