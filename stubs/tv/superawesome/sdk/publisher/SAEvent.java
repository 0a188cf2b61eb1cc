// Stand-in for the SuperAwesome SDK (ad service, not rebuilt): called members only.
package tv.superawesome.sdk.publisher;

public enum SAEvent {
    adLoaded, adEmpty, adFailedToLoad, adAlreadyLoaded, adShown, adFailedToShow, adClicked, adEnded, adClosed
}
