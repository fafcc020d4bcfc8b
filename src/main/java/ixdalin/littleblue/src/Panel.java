package ixdalin.littleblue.src;

/** The type of GameView.helpScreen, which is never assigned. */
public final class Panel {
}
