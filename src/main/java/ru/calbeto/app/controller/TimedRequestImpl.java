/*
 * Concrete request screen state built with the full set of TimedRequest fields, including
 * closable, the request ids and the enabled and level-lock flags.
 */
package ru.calbeto.app.controller;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Concrete TimedRequest that passes every argument through unchanged and sets type to 2 after
 * construction.
 */
public final class TimedRequestImpl extends TimedRequest {
   public TimedRequestImpl(boolean closable, int id, String title, Vector items, Vector options, int limit, Vector actions, Hashtable extras, String name, int timeoutSeconds, short mainRequestId, int mainRequestFlag, short extraRequestId, int extraRequestFlag, boolean enabled, boolean levelLocked, byte kind) {
      super(closable, id, title, items, options, limit, actions, extras, name, timeoutSeconds, mainRequestId, mainRequestFlag, extraRequestId, extraRequestFlag, enabled, levelLocked, kind);
      // Runs after the whole constructor chain, so it replaces whatever type the ScreenState
      // constructor left.
      super.type = 2;
   }
}
