/*
 * Keeps a root state, given by getRoot in subclasses, plus a lock-guarded Vector of the states
 * pushed above it. push sets a state's parentStack and appends it unless it is the root. pop
 * attaches the state, releases it through refresh and removes it. Both then ask the navigator to
 * update the presentation. peek returns the last pushed state, or the root when none is pushed.
 */
package ru.calbeto.app.controller;

import java.util.Vector;

import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.Refreshable;
import ru.calbeto.app.data.Controller;

public abstract class  ScreenStack {

    protected Controller navigator;
    /**
     * Holds only the pushed states, never the root, and is always read or changed under lock.
     */
    private Vector states = new Vector();
    private Object lock = new Object();
    /**
     * Subclass constructors set this by casting an int to byte.
     */
    protected byte kind;


    public ScreenStack(Controller navigator) {
        this.navigator = navigator;
    }

    /**
         * Передаёт текст контроллеру корневого состояния.
         * @param command текст
         * @param ids список допустимых кодов
         */
        public final void sendCommand(String command, Vector ids) {
            // Text reaches only the root state's controller, and only when both the root and its
            // controller are non-null.
            if (isAllowed(ids)) {
                ScreenState root = getRoot();
                if (root != null) {
                    AppViewController controller = root.controller;
                    if (controller != null) {
                        controller.onText(command);
                    }
                }
            }
        }

    public void refreshAll(ScreenStack parent) {
        BuildFlags.isEnabled();
        synchronized (lock) {
             if(states != null){
                // The root is not in states, so subclasses such as ItemListEntry attach the root
                // themselves before calling this.
                for (Object state : states) {
                    ScreenState item = (ScreenState) state;
                    item.onAttach(navigator);
                     // Every ScreenState is Refreshable, so each pushed state is released here.
                     if (item instanceof Refreshable){
                         ((Refreshable) item).refresh();
                     }
                }
            }
        }
    }

    protected boolean isAllowed(Vector ids) {
        if (ids != null && ids.size() != 0) {
            // Example: a null or empty ids list allows the command, and so does [Byte 0]. [Integer
            // 0] does not, because Byte.equals matches only a Byte.
            return ids.contains(new Byte((byte) 0));
        } else {
            return true;
        }
    }

    public final void push(ScreenState detail) {
        if (detail != null) {
            detail.parentStack = this;
            synchronized (lock) {
                 // Pushing the root only sets its parentStack. Pushing the same non-root state
                 // twice adds it twice.
                 if (detail != getRoot()){
                    states.add(detail);
                    BuildFlags.isEnabled();
                }
             }

             // Runs outside the lock, even when the root was pushed and nothing was added.
             navigator.updatePresentation();
        } else {
            BuildFlags.isEnabled();
        }
    }

    public final byte getKind() {
        return kind;
    }

   /**
    * Убирает состояние из стека и освобождает его.
    * @param details состояние
    */
    public final void pop(ScreenState details) {
            if (details != null) {
                // Attaching first makes the state's listeners fire once, even for a state that was
                // never attached.
                details.onAttach(navigator);
                synchronized (lock) {
                    // Whether or not the state was on the stack, it is released and
                    // navigator.updatePresentation runs. Only its first occurrence is removed.
                    if (states.contains(details)){
                        int index = states.indexOf(details);

                        // For the top state the removal comes before the release; for a lower
                        // state the release comes first. Both happen under the lock.
                        if (index == states.size() - 1){
                            states.remove(details);
                            details.refresh();

                            navigator.updatePresentation();
                        } else {
                            details.refresh();
                            states.remove(details);
                            navigator.updatePresentation();
                        }

                        BuildFlags.isEnabled();
                    } else {

                        details.refresh();
                        navigator.updatePresentation();
                    }
                }
            }
        }

    /**
     * Возвращает верхнее состояние стека или корневое, если стек пуст.
     * @return состояние
     */
    public final ScreenState peek() {
            synchronized (lock) {
                if (states != null && states.size() != 0){
                    return (ScreenState) states.lastElement();
                } else {
                    return getRoot();
                }
            }
        }

    /**
     * May be null; sendCommand checks for this and peek passes it through.
     */
    public abstract ScreenState getRoot();
}
