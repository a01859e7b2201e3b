/*
 * Empty class with no fields or methods of its own.
 */
package de.calbeto.musicfolderplayer;

public class AppodealInterstitial  {

}
