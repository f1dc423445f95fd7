// Stand-in for Bangcle Everisk anti-cheat's report types.
package com.bangcle.everisk.core;

public enum Type {
    SPEED,
    MODIFY,
    GAME_PLUGIN,
    EMULATOR
}
