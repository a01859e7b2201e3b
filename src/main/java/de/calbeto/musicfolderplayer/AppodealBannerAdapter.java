/*
 * Empty final class; it declares no fields or methods.
 */
package de.calbeto.musicfolderplayer;

public final class AppodealBannerAdapter  {

}
