/*
 * Reports a list's expanded flag, model id and selected keys.
 */
package ru.calbeto.app.controller;

import java.util.List;

public interface ItemSource {

    boolean isExpanded();

    int  getModelId();

    List getSelectedKeys();
}
