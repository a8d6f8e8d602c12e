/*
 * Receives Passport outcomes: an Actions step with its player, or a failure.
 */
package com.evvodor.gpassport;

public interface StateListener {

    void onActionSucced(Actions action, GamePlayer player);

    void onActionFailured(Throwable e);
}
