// A stand-in for FolioReader's Config (FolioReader-Android, which no registry serves), for this app's
// code to run here: the reader's settings, of which the app sets the directions a book may be scrolled.
package com.folioreader;

public class Config {

    public enum AllowedDirection {
        ONLY_HORIZONTAL, VERTICAL_AND_HORIZONTAL
    }

    private AllowedDirection allowedDirection = AllowedDirection.VERTICAL_AND_HORIZONTAL;

    public Config setAllowedDirection(AllowedDirection allowedDirection) {
        this.allowedDirection = allowedDirection;
        return this;
    }

    public AllowedDirection getAllowedDirection() {
        return allowedDirection;
    }
}
