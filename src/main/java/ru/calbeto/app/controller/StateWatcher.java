/*
 * A once-a-second TaskScheduler task bound to one CommandViewController, whose state alone drives
 * both its work and its end.
 */
package ru.calbeto.app.controller;

import ru.calbeto.app.ScheduledTask;
import ru.calbeto.app.TaskScheduler;

/**
 * Registers itself with TaskScheduler. Every second it asks the owner to re-request its pending
 * tables and records once they are stale. It is done once the owner has made a request or refresh
 * and nothing is pending any more.
 */
final class StateWatcher implements ScheduledTask {
    private CommandViewController owner;

    StateWatcher(CommandViewController owner) {
        this.owner = owner;
        // Scheduling happens in the constructor, so each new StateWatcher is scheduled at once.
        TaskScheduler.getInstance().addTask(this);
    }

    @Override
    public final void execute() {
        if (owner.isStale()) {
            owner.refreshPending();
        }
    }

    @Override
    public final boolean isDone() {
        // While lastUpdateTime is 0 the watcher stays active even with nothing pending.
        return owner.lastUpdateTime != 0 && !owner.hasAnyPending();
    }

    @Override
    public final int getInterval() {
        return 1000;
    }
}
