/*
 * Empty class with no fields or methods.
 */
package ru.calbeto.app.controller;

public class Marker {
}
