/*
 * Final and memberless; its private constructor keeps other code from creating instances.
 */
package de.calbeto.musicfolderplayer;

public final class R$id {

    private R$id() {}
}
